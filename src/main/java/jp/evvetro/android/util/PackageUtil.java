/*
 * Answers package, permission and device-state questions for the SDK, from package naming and
 * platform version parsing to the advertising identifier and radio states. Most methods fold
 * failures into a default value such as 0, false, an empty string or an error marker instead of
 * throwing, while getTargetSdkVersion lets lookup failures reach the caller. saveSdkVersion and
 * hasAppStateChanged both work against the pp_common_data preference group, and getLocationStates
 * leans on LocationUtil for the system location setting.
 */
package jp.evvetro.android.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

import jp.evvetro.android.events.AdvertisingIdInfo;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.storage.PreferenceUtils;

public final class PackageUtil {
    public static String getPackageNameOrSandbox(Context context) {
        // A null context yields an empty name; otherwise ".sandbox" is appended when the sandbox
        // flag is set, e.g. com.example.app becomes com.example.app.sandbox.
        String packageName = context != null ? context.getPackageName() : "";
        return context != null && SdkFlags.isSandbox(context) ? packageName + ".sandbox" : packageName;
    }

    public static boolean isAndroidAtLeast443() throws Exception {
        // Compares against the three-digit code from getAndroidVersionCode, so release 4.4.3 (443)
        // passes and 4.4.2 (442) does not.
        return getAndroidVersionCode() >= 443;
    }

    public static boolean hasPermission(Context context, String permission) {
        if (context == null) {
            return false;
        }
        // Checks the granted state for this app's own package, where 0 means PERMISSION_GRANTED; a
        // null context yields false.
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == 0;
    }

    public static int getAndroidVersionCode() {
        int versionCode = 0;
        String[] split = Build.VERSION.RELEASE.split("\\.");
        if (split == null || split.length == 0) {
            return 0;
        }
        // Release parts are joined and padded to three digits: "9" becomes 900, "4.4" becomes 440,
        // "4.4.3" becomes 443 and "10" becomes 1000. Four or more parts leave "0", and a
        // non-numeric part yields 0.
        try {
            int length = split.length;
            String str = "0";
            if (1 == length) {
                str = split[0] + "00";
            } else if (2 == split.length) {
                str = split[0] + split[1] + "0";
            } else if (3 == split.length) {
                str = split[0] + split[1] + split[2];
            }
            versionCode = Integer.valueOf(str).intValue();
            return versionCode;
        } catch (NumberFormatException e) {
            return versionCode;
        }
    }

    /**
     * Returns the application icon resource id, or 0 for a null context or any lookup failure.
     */
    public static int getAppIconResId(Context context) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                return packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.icon;
            } catch (PackageManager.NameNotFoundException e) {
                e.getMessage();
                return 0;
            } catch (Exception e) {
                e.getMessage();
                return 0;
            }
        }
        return 0;
    }

    public static boolean hasManifestPermission(Context context, String permission) {
        try {
            // The flag asks for requestedPermissions to be filled in; a match must be exact, and a
            // missing list or any error yields false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 4096);
            String[] requestedPermissions = null;
            if (packageInfo != null) {
                requestedPermissions = packageInfo.requestedPermissions;
            }
            if (requestedPermissions != null && requestedPermissions.length > 0) {
                for (String requested : requestedPermissions) {
                    if (requested.equals(permission)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            new StringBuilder("[PPPackageUtil][isContainManifestPermission] error : ").append(e.getMessage());
            return false;
        }
    }

    public static AdvertisingIdInfo getAdvertisingInfo(Context context) {
        String limitAdTracking;
        String advertisingId = "";
        try {
            // Play services is reached by reflection, so its absence shows up as a caught
            // exception. On any failure the id stays empty and limitAdTracking becomes "error_"
            // plus the exception's simple name, e.g. "error_ClassNotFoundException"; on success it
            // is "true" or "false".
            Class<?> cls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method method = cls.getMethod("getAdvertisingIdInfo", Context.class);
            Context applicationContext = context.getApplicationContext();
            Object invoke = method.invoke(null, applicationContext);
            Class<?> infoClass = invoke.getClass();
            Method getIdMethod = infoClass.getMethod("getId", new Class[0]);
            advertisingId = (String) getIdMethod.invoke(invoke, new Object[0]);
            Method limitAdTrackingMethod = infoClass.getMethod("isLimitAdTrackingEnabled", new Class[0]);
            limitAdTracking = String.valueOf(((Boolean) limitAdTrackingMethod.invoke(invoke, new Object[0])).booleanValue());
        } catch (Exception e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
            e.getClass().getSimpleName();
            e.toString();
            limitAdTracking = "error_" + e.getClass().getSimpleName();
        }
        AdvertisingIdInfo advertisingIdInfo = new AdvertisingIdInfo();
        advertisingIdInfo.setAdvertisingId(advertisingId);
        advertisingIdInfo.setLimitAdTracking(limitAdTracking);
        return advertisingIdInfo;
    }

    /**
     * Returns {location, bluetooth, wifi}. Bluetooth is read only with both Bluetooth permissions,
     * and Wi-Fi only with both Wi-Fi state permissions; otherwise, or on any exception, each is
     * false.
     */
    public static boolean[] getLocationStates(Context context) {
        boolean bluetoothEnabled;
        boolean wifiEnabled;
        boolean wifiState;
        boolean isLocationEnabled = LocationUtil.isLocationEnabled(context);
        if (hasPermission(context, "android.permission.BLUETOOTH_ADMIN") && hasPermission(context, "android.permission.BLUETOOTH")) {
            try {
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothEnabled = defaultAdapter != null ? defaultAdapter.isEnabled() : false;
            } catch (Exception e) {
                bluetoothEnabled = false;
            }
        } else {
            bluetoothEnabled = false;
        }
        if (hasPermission(context, "android.permission.ACCESS_WIFI_STATE") && hasPermission(context, "android.permission.CHANGE_WIFI_STATE")) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
            if (wifiManager != null) {
                try {
                    wifiState = wifiManager.isWifiEnabled();
                } catch (Exception e) {
                    wifiState = false;
                }
            } else {
                wifiState = false;
            }
            wifiEnabled = wifiState;
        } else {
            wifiEnabled = false;
        }
        // From API 23, a missing location permission or disabled location clears all three flags.
        // Below 23 only the location flag is cleared, and only when neither coarse nor fine
        // permission is held.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean hasLocationPermission = false;
            try {
                hasLocationPermission = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0;
                // From API 29 on, the background location permission alone decides
                if (Build.VERSION.SDK_INT >= 29) {
                    hasLocationPermission = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0;
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
            if (!hasLocationPermission || !isLocationEnabled) {
                isLocationEnabled = false;
                wifiEnabled = false;
                bluetoothEnabled = false;
            } else if (!wifiEnabled) {
                wifiEnabled = false;
            }
        } else {
            if (!hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION") && !hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                isLocationEnabled = false;
            }
            if (!wifiEnabled) {
                wifiEnabled = false;
            }
        }
        return new boolean[]{isLocationEnabled, bluetoothEnabled, wifiEnabled};
    }

    public static void saveSdkVersion(Context context) {
        String sdkVersion = ApiKeyHolder.getSdkVersion();
        String savedVersion = PreferenceUtils.getString2(context, "pp_common_data", "jp.evvetro.ppsdkversion");
        // The preference is written only when it is empty or differs from the current SDK version,
        // so repeated calls with the same version do not write.
        if (TextUtils.isEmpty(savedVersion) || !sdkVersion.equals(savedVersion)) {
            PreferenceUtils.putString(context, "pp_common_data", "jp.evvetro.ppsdkversion", sdkVersion);
        }
    }

    public static int getTargetSdkVersion(final Context context) throws Exception {
        // Lookup failures reach the caller.
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).targetSdkVersion;
    }

    /**
     * True when no target SDK has been saved (stored 0), or when the saved target SDK or saved
     * background-location manifest flag no longer matches the app. Below API 23 or on any error it
     * is false. Example: saved 28 with current 29 gives true.
     */
    public static boolean hasAppStateChanged(final Context context) {
        try {
            if (Build.VERSION.SDK_INT < 23) {
                return false;
            }
            int savedTargetSdk = PreferenceUtils.getInt2(context, "pp_common_data", "app_target_sdk_version", 0);
            if (savedTargetSdk == 0) {
                return true;
            }
            boolean savedBackgroundFlag = PreferenceUtils.getBoolean2(context, "pp_common_data", "background_permission_manifest_exist_flag");
            return (savedTargetSdk == getTargetSdkVersion(context) && savedBackgroundFlag == hasManifestPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION")) ? false : true;
        } catch (Exception e) {
            new StringBuilder("[PPPackageUtil][isChangedAppState] error : ").append(e.getMessage());
            return false;
        }
    }
}
