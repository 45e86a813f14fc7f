/*
 * Static helpers that read device and system state through Android services for the logging
 * service. They cover the SIM and the serving network's country code, airplane mode, screen state,
 * Doze, App Standby, background-data restriction and the pressure sensor, and they convert
 * timestamps to and from text. The class keeps no mutable state. DOMESTIC_NETWORK is shared by
 * checkStartService, which matches the SIM, and isDomesticNetwork, which matches the serving
 * network. Most failures come back as a neutral value (null, false, 0, 2 or -1) instead of an
 * exception. When a required manager is null, the two listener registration helpers stop
 * ServiceStateManagement through stopService.
 */
package com.android.alog;

import android.annotation.SuppressLint;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class UtilSystem {
    /**
     * Log tag passed to every DebugLog call in this class.
     */
    private static final String TAG = "UtilSystem";

    /**
     * MCC prefixes treated as domestic. checkStartService tests them with startsWith against the
     * SIM operator string, and isDomesticNetwork tests them with equals against the three-digit
     * network MCC, so each entry must stay exactly three digits.
     */
    private static final String[] DOMESTIC_NETWORK = {"440", "441"};
    /**
     * First digits of an MCC that isDomesticNetwork reports as 2 (reserved) rather than
     * international; for example "001" starts with "0" and gives 2.
     */
    private static final String[] RESERVE_NETWORK_INITIAL = {"0", "1", "8"};


    /**
     * check if SIM is used.
     *
     * @param context Application's context
     * @return SIM operator (M or later) or subscriber ID, null if unavailable
     */
    static String getSubscriberId(Context context) {
        DebugLog.debugLog(TAG, "start - getSubscriberId(Context)");

        // getSystemService can return null, for example on a device without telephony support, so
        // the result is checked before use.
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        if (null == telephonyManager) {
            DebugLog.debugLog(TAG, "end1 - getSubscriberId(Context)");
            return null;
        }

        // check if SIM is Exists
        if (TelephonyManager.SIM_STATE_READY != telephonyManager.getSimState()) {
            DebugLog.debugLog(TAG, "end2 - getSubscriberId(Context)");
            return null;
        }

        // get subscriber Id
        String ret = null;
        // On M and later the SIM operator string (MCC followed by MNC, e.g. "44010") is returned
        // instead of the IMSI. Both begin with the MCC, which is all checkStartService compares.
        if (UtilCommon.isAtLeastM()) {
            DebugLog.debugLog(TAG, "Use TelephonyManager.getSimOperator() ");
            ret = telephonyManager.getSimOperator();
        } else {
            DebugLog.debugLog(TAG, "Use TelephonyManager.getSubscriberId() ");
            try {
                // This older path needs the phone-state permission; without it a SecurityException
                // is caught and ret stays null.
                ret = telephonyManager.getSubscriberId();
            } catch (SecurityException e) {
                // permission not granted
                DebugLog.debugLog(TAG, "TelephonyManager.getSubscriberId() Permission Denied");
            }
        }

        DebugLog.debugLog(TAG, "end - getSubscriberId(Context)");
        return ret;
    }


    /**
     * Check if ALog service can start.
     *
     * @return boolean
     */
    @SuppressLint("HardwareIds")
    static boolean checkStartService(Context context) {
        DebugLog.debugLog(TAG, "start - checkStartService(Context)");

        // check if SIM is used
        String subscriberId;
        // A null here (no telephony, SIM not ready, or permission denied) means the service must
        // not start.
        subscriberId = UtilSystem.getSubscriberId(context);
        if (null == subscriberId) {
            return false;
        }

        boolean ret = false;

        // check if SIM electronics is in Domestic or not
        for (String network : DOMESTIC_NETWORK) {
            if (subscriberId.startsWith(network)) {
                ret = true;
            }
        }

        DebugLog.debugLog(TAG, "end - checkStartService(Context) ret=" + ret);
        return ret;
    }


    /**
     * get MCC(Mobile Country Code) of the current network operator.
     *
     * @return getMcc (There is an error, return value is null.)
     */
    private static String getMcc(Context context) {
        DebugLog.debugLog(TAG, "start - getMcc(Context)");

        // Reads the serving network, not the SIM, so while roaming this MCC can differ from the
        // one checked by checkStartService.
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        // in case error
        if (null == telephonyManager) {
            DebugLog.warningLog(TAG, "TelephonyManager is null.");
            DebugLog.debugLog(TAG, "end1 - getMcc(Context)");
            return null;
        }

        // get the MCC(Mobile Contry Code) and MNC(Mobile network Code).
        String strNetworkOperator = telephonyManager.getNetworkOperator();

        // mcc stays null when the operator string is shorter than three characters, for example an
        // empty string when no network is registered, and isDomesticNetwork then reports 2.
        String mcc = null;
        if (null == strNetworkOperator) {
            DebugLog.warningLog(TAG, "NetworkOperator is null. MCC is null");
        } else if (3 <= strNetworkOperator.length()) {
            //get the MCC(Mobile Country Code)
            mcc = strNetworkOperator.substring(0, 3);
        }

        DebugLog.debugLog(TAG, "end - getMcc(Context)");
        return mcc;
    }


    /**
     * get the version name of the given package.
     *
     * @return version name, null if not found
     */
    static String getApplicationVersion(Context context, String appPackageName) {
        DebugLog.debugLog(TAG, "start - getApplicationVersion(Context, String)");

        PackageManager packageManager = context.getPackageManager();
        if (null == packageManager) {
            return null;
        }

        // get App Version information
        PackageInfo packageInfo = null;
        String appVersion = null;
        try {
            // GET_ACTIVITIES loads more data than versionName needs, but only versionName is read.
            packageInfo = packageManager.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name is logged and appVersion stays null.
            e.printStackTrace();
        }

        DebugLog.debugLog(TAG, "end - getApplicationVersion(Context, String)");
        return appVersion;
    }


    /**
     * Check whether the current network is domestic, based on its MCC.
     *
     * @return 0:Domestic 1:International 2:Error or reserved MCC
     */
    static int isDomesticNetwork(Context context) {
        DebugLog.debugLog(TAG, "start - isDomesticNetwork(Context)");

        String mcc = getMcc(context);
        if (null == mcc) {
            // Is not valid.
            return 2;
        }


        // Safe because getMcc only returns strings of exactly three characters.
        String mccInitial = mcc.substring(0, 1);
        // check if MCC is Japan MCC.
        int ret = 2;
        // Exact matches are checked first, so a domestic MCC can never fall into the
        // reserved-initial branch. Examples: "440" gives 0, "001" gives 2, "310" gives 1.
        if (mcc.equals(DOMESTIC_NETWORK[0]) || mcc.equals(DOMESTIC_NETWORK[1])) {
            // in case Japan MCC, return domestic network.
            ret = 0;
        } else if (mccInitial.equals(RESERVE_NETWORK_INITIAL[0]) ||
                mccInitial.equals(RESERVE_NETWORK_INITIAL[1]) ||
                mccInitial.equals(RESERVE_NETWORK_INITIAL[2])) {
            // in case reserve network
            ret = 2;
        } else {
            // except for Japan MCC, return International Network.
            ret = 1;
        }

        DebugLog.debugLog(TAG, "end - isDomesticNetwork(Context)");
        return ret;
    }


    /**
     * Generate a random UUID.
     *
     * @return UUID, different on every call
     */
    static UUID getUuid() {
        DebugLog.debugLog(TAG, "start - getUuid()");
        // Random (version 4) UUID; it is not derived from any device identifier, so two calls give
        // unrelated values.
        UUID uuid = UUID.randomUUID();

        DebugLog.debugLog(TAG, "end - getUuid()");
        return uuid;
    }

    /**
     * Check if AirPlane mode is on or not.
     *
     * @param context Context
     * @return true:ON false:OFF
     */
    @SuppressWarnings("deprecation")
    static boolean checkAirPlaneModeOn(Context context) {
        DebugLog.debugLog(TAG, "start - checkAirPlaneModeOn(Context)");
        boolean setflg = false;

        // Below API 17 the flag is read from Settings.System. The constant is a compile-time
        // string, so referencing Settings.Global here does not load that class at run time.
        if (Build.VERSION_CODES.JELLY_BEAN_MR1 > Build.VERSION.SDK_INT) {
            try {
                // The two-argument getInt throws SettingNotFoundException when the key is missing;
                // that is treated as airplane mode off.
                if (Settings.System.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON)
                        == 1) {
                    setflg = true;
                }
            } catch (Settings.SettingNotFoundException e) {
                DebugLog.errorLog(TAG, "SettingNotFoundException", e);
                DebugLog.debugLog(TAG, "end1 - checkAirPlaneModeOn(Context)");
                return false;
            }
            DebugLog.debugLog(TAG, "end2 - checkAirPlaneModeOn(Context)");
            return setflg;
        } else {
            // Settings.Global.getInt is called via reflection
            Class<?> settingsGlobal;
            Method method;
            ContentResolver contentResolver = context.getContentResolver();
            try {
                // Settings.Global is looked up by name and its getInt(ContentResolver, String) is
                // invoked statically, which is why the receiver passed to invoke is null.
                settingsGlobal = Class.forName("android.provider.Settings$Global");
                method = settingsGlobal.getMethod("getInt", ContentResolver.class, String.class);

                // Invoke getInt Method
                final Object val = method.invoke(null,
                        contentResolver,
                        Settings.Global.AIRPLANE_MODE_ON);

                // The boxed Integer returned by invoke is unboxed here; 1 means on and any other
                // value means off.
                if ((Integer) val == 1) {
                    setflg = true;
                }
            } catch (ClassNotFoundException e) {
                DebugLog.errorLog(TAG, "ClassNotFoundException", e);
                DebugLog.debugLog(TAG, "end3 - checkAirPlaneModeOn(Context)");
                return false;
            } catch (NoClassDefFoundError e) {
                DebugLog.errorLog(TAG, "NoClassDefFoundError", e);
                DebugLog.debugLog(TAG, "end4 - checkAirPlaneModeOn(Context)");
                return false;
            } catch (NoSuchMethodException e) {
                DebugLog.errorLog(TAG, "NoSuchMethodException1", e);
                DebugLog.debugLog(TAG, "end5 - checkAirPlaneModeOn(Context)");
                return false;
            } catch (IllegalArgumentException e) {
                DebugLog.errorLog(TAG, "IllegalArgumentException", e);
                DebugLog.debugLog(TAG, "end6 - checkAirPlaneModeOn(Context)");
                return false;
            } catch (IllegalAccessException e) {
                DebugLog.errorLog(TAG, "IllegalAccessException", e);
                DebugLog.debugLog(TAG, "end7 - checkAirPlaneModeOn(Context)");
                return false;
            } catch (InvocationTargetException e) {
                DebugLog.errorLog(TAG, "InvocationTargetException", e);
                DebugLog.debugLog(TAG, "end8 - checkAirPlaneModeOn(Context)");
                return false;
            }
        }

        DebugLog.debugLog(TAG, "end - checkAirPlaneModeOn(Context)");
        return setflg;
    }


    /**
     * Register the PhoneStateListener.
     *
     * @param listener PhoneStateListener to be registered
     * @param events   Content of acquisition
     */
    @SuppressWarnings("deprecation")
    static void registerPhoneStateListener(
            Context context, PhoneStateListener listener, int events) {
        DebugLog.debugLog(TAG, "start - registerPhoneStateListener(PhoneStateListener, int)");

        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        // In case error, stop the service
        if (null == telephonyManager) {
            // Without a TelephonyManager the listener cannot be registered, so the whole service
            // is stopped rather than run without phone-state updates.
            stopService(context);
            DebugLog.debugLog(TAG, "end1 - " +
                    "registerPhoneStateListener(Context, PhoneStateListener, int)");
            return;
        }

        // Register the Listener
        telephonyManager.listen(listener, events);

        DebugLog.debugLog(TAG, "end - registerPhoneStateListener(Context, PhoneStateListener, int)");
    }


    /**
     * Get information of Mock location.
     *
     * @return true:used, false:not used
     */
    @SuppressWarnings("JavaDoc")
    static boolean getMockLocationSetting(Context context) {
        DebugLog.debugLog(TAG, "start - getMockLocationSetting(Context)");

        // get the settings information of Mock location
        if (!UtilCommon.isAtLeastM()) {
            try {
                // Only the value 1 counts as enabled; 0, any other value, or a missing key all
                // fall through to return false.
                if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) == 1) {
                    DebugLog.debugLog(TAG, "end1 - getMockLocationSetting(Context)");
                    return true;
                }
            } catch (Settings.SettingNotFoundException e) {
                DebugLog.errorLog(TAG, "InvocationTargetException");
                DebugLog.debugLog(TAG, "end1 - getMockLocationSetting(Context)");
            }
        }

        // Return flag
        DebugLog.debugLog(TAG, "end - getMockLocationSetting(Context)");
        return false;
    }


    /**
     * Register the pressure sensor listener.
     *
     * @param listener event listener
     * @return true if the pressure sensor exists
     */
    static boolean addSensorManagerListener(
            Context context, SensorManager sensorManager, SensorEventListener listener, int startCounter) {
        DebugLog.debugLog(TAG, "start - addSensorManagerListener(Context, SensorEventListener)");

        // In case error, stop the service
        if (null == sensorManager) {
            // A null SensorManager stops the whole service, the same as a missing TelephonyManager
            // in registerPhoneStateListener.
            stopService(context);
            DebugLog.debugLog(TAG, "end1 - addSensorManagerListener(Context, SensorEventListener)");
            return false;
        }

        // Get sensor
        Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        // Add the listener
        sensorManager.registerListener(listener, mSensor, startCounter);

        DebugLog.debugLog(TAG, "end - addSensorManagerListener(Context, SensorEventListener)");
        // The result reports only whether a pressure sensor exists, not whether registerListener
        // succeeded.
        return null != mSensor;
    }


    /**
     * Get screen lighting/screen locking status.
     *
     * @param powerManager Power Manager
     * @return 1:interactive, 0:not interactive, -1:reflection error
     */
    private static int getIsInteractive(PowerManager powerManager) {
        // Tri-state result so that isInteractive can tell a reflection failure (-1) apart from a
        // real "not interactive" answer (0).
        DebugLog.debugLog(TAG, "start - getIsInteractive(PowerManager)");

        boolean mInteractive;

        // Use reflection
        try {
            // PowerManager.isInteractive is found by name on the runtime class and invoked with no
            // arguments; the returned Boolean is unboxed on the next line.
            Method isInteractive = powerManager.getClass().getMethod("isInteractive");
            mInteractive = (boolean) isInteractive.invoke(powerManager);
        } catch (NoSuchMethodException e) {
            DebugLog.errorLog(TAG, "NoSuchMethodException", e);
            DebugLog.debugLog(TAG, "end1 - getIsInteractive(PowerManager)");
            return -1;
        } catch (IllegalArgumentException e) {
            DebugLog.errorLog(TAG, "IllegalArgumentException", e);
            DebugLog.debugLog(TAG, "end2 - getIsInteractive(PowerManager)");
            return -1;
        } catch (IllegalAccessException e) {
            DebugLog.errorLog(TAG, "IllegalAccessException", e);
            DebugLog.debugLog(TAG, "end3 - getIsInteractive(PowerManager)");
            return -1;
        } catch (InvocationTargetException e) {
            DebugLog.errorLog(TAG, "InvocationTargetException", e);
            DebugLog.debugLog(TAG, "end4 - getIsInteractive(PowerManager)");
            return -1;
        }

        DebugLog.debugLog(TAG, "end - getIsInteractive(PowerManager)");
        return mInteractive ? 1 : 0;
    }


    /**
     * get Date Type String
     *
     * @param time Sensor detect time(mSec) form 1970/01/01 00:00:00
     */
    static String getDateTime(long time) {
        DebugLog.debugLog(TAG, "start - getDateTime(long)");

        // time is epoch milliseconds. The output uses the device's default time zone, because
        // SimpleDateFormat picks it up when no zone is set.
        Date date = new Date(time);
        // Produces a fixed 17-character digit string with no separators, the same pattern that
        // getStringTime parses. A new formatter is created on each call, so calls do not share a
        // SimpleDateFormat across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.JAPAN);
        String strReturn = sdf.format(date);

        DebugLog.debugLog(TAG, "end - getDateTime(long) ret=" + strReturn);
        return strReturn;
    }

    /**
     * get Date Type String
     *
     * @param time Sensor detect time(mSec) form 1970/01/01 00:00:00
     */
    static String getDateTime2(long time) {
        Date date = new Date(time);
        // Same instant and zone as getDateTime, but with separators for human-readable output (23
        // characters, e.g. "yyyy-MM-dd HH:mm:ss.SSS"); this format is not accepted by
        // getStringTime.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.JAPAN);
        return sdf.format(date);
    }

    /**
     * Convert String to Time.
     *
     * @param sDate Data
     * @return Data
     */
    public static long getStringTime(String sDate) {
        DebugLog.debugLog(TAG, "start - getStringTime(String)");

        // Stays 0 if parsing fails, so callers cannot tell a parse error from the epoch itself.
        long retTime = 0;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.JAPAN);
        try {
            // pad with "0" up to the 17 characters of the format
            if (17 > sDate.length()) {
                int padCount = 17 - sDate.length();
                for (int i = 0; i < padCount; i++) {
                    sDate = sDate + "0";
                }
            }
            // Parsed in the default time zone, matching getDateTime, so a string written by
            // getDateTime maps back to the same millisecond value on the same device.
            Date recDate = sdf.parse(sDate);
            Calendar calendar = Calendar.getInstance();
            // The Calendar round trip returns the same millisecond value as recDate.getTime().
            calendar.setTime(recDate);
            retTime = calendar.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DebugLog.debugLog(TAG, "end1 - getStringTime(String) retTime = " + retTime);
        return retTime;
    }

    /**
     * Stop ALog service.
     */
    private static void stopService(Context context) {
        DebugLog.debugLog(TAG, "start - stopService(Context)");

        // stop the service
        Intent intent = new Intent(context, ServiceStateManagement.class);
        context.stopService(intent);

        DebugLog.debugLog(TAG, "end1 - stopService(Context)");
    }


    /**
     * Check if the model is one for which the intent is disabled.
     *
     * @return true:SH false:other
     */
    @SuppressLint("DefaultLocale")
    static boolean isIntentDisableModel() {
        DebugLog.debugLog(TAG, "start - isIntentDisableModel()");

        // Build.MODEL is checked for null before the string tests below.
        String modelInfo = Build.MODEL;
        DebugLog.debugLog(TAG, "isIntentDisableModel model:" + modelInfo);

        if (null == modelInfo) {
            DebugLog.debugLog(TAG, "end1 - isIntentDisableModel() return false");
            return false;
        }

        // check if model begins with SH or ends with SH.
        if (modelInfo.startsWith("SH") || modelInfo.endsWith("SH")) {
            DebugLog.debugLog(TAG, "end - isIntentDisableModel() return true");
            return true;
        }

        DebugLog.debugLog(TAG, "end2 - isIntentDisableModel() return false");
        return false;
    }

    /**
     * Get screen Lighting/screen locking status.
     *
     * @param mContext Context
     * @return true: Lighting, false: lock
     */
    @SuppressLint("HardwareIds")
    static boolean isInteractive(Context mContext) {
        DebugLog.debugLog(TAG, "start - isInteractive()");

        // The result is used without a null check on both branches.
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        boolean interactive = false;

        // Below Lollipop the deprecated isScreenOn is used; from Lollipop on, the reflective
        // helper is used.
        if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
            //noinspection deprecation
            interactive = powerManager.isScreenOn();
        } else {
            switch (UtilSystem.getIsInteractive(powerManager)) {
                // A reflection failure leaves interactive at its initial false, so the caller sees
                // the same result as a locked screen.
                case -1:
                    DebugLog.debugLog(TAG, "end1 isInteractive() refrection error -PowerManager");
                    break;
                case 0:
                    interactive = false;
                    break;
                case 1:
                    interactive = true;
                    break;
                default:
                    break;
            }
        }

        DebugLog.debugLog(TAG, "end - isInteractive()");
        return interactive;
    }


    /**
     * Check if this app is in App Standby status or not.
     *
     * @param context Context
     * @return Status
     */
    static boolean isAppStandby(Context context) {
        DebugLog.debugLog(TAG, "start - isAppStandby(Context context)");

        // App Standby does not exist before M, so older versions always report not idle.
        if (!UtilCommon.isAtLeastM()) {
            DebugLog.debugLog(TAG, "end api level samll - isAppStandby(Context context)");
            return false;
        }

        boolean isAppIdle;
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Checks this app's own package, so the answer is about the caller and not about any other
        // app.
        isAppIdle = usageStatsManager.isAppInactive(context.getPackageName());

        DebugLog.debugLog(TAG, "end - isAppStandby(Context context) ret = " + isAppIdle);
        return isAppIdle;
    }

    /**
     * Check if the device is in Doze Mode or not.
     *
     * @param context Context
     * @return Status
     */
    static boolean isDozeMode(Context context) {
        DebugLog.debugLog(TAG, "start - isDozeMode(Context context)");

        // Doze only exists from M on; before that the device is reported as never idle.
        if (!UtilCommon.isAtLeastM()) {
            DebugLog.debugLog(TAG, "end api level samll - isDozeMode(Context context)");
            return false;
        }

        boolean isIdleMode ;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Doze Mode is compatible in later M version
        try {
            // isDeviceIdleMode is invoked by name through reflection. Any reflection failure below
            // returns false, the same answer as "not in Doze".
            Method isInteractive = powerManager.getClass().getMethod("isDeviceIdleMode");
            isIdleMode = (boolean) isInteractive.invoke(powerManager);
        } catch (NoSuchMethodException e) {
            DebugLog.errorLog(TAG, "NoSuchMethodException", e);
            DebugLog.debugLog(TAG, "end1 - isDozeMode(Context)");
            return false;
        } catch (IllegalArgumentException e) {
            DebugLog.errorLog(TAG, "IllegalArgumentException", e);
            DebugLog.debugLog(TAG, "end2 - isDozeMode(Context)");
            return false;
        } catch (IllegalAccessException e) {
            DebugLog.errorLog(TAG, "IllegalAccessException", e);
            DebugLog.debugLog(TAG, "end3 - isDozeMode(Context)");
            return false;
        } catch (InvocationTargetException e) {
            DebugLog.errorLog(TAG, "InvocationTargetException", e);
            DebugLog.debugLog(TAG, "end4 - isDozeMode(Context)");
            return false;
        }

        DebugLog.debugLog(TAG, "end - isDozeMode(Context context) ret = " + isIdleMode);
        return isIdleMode;
    }

    /**
     * Check if background data is restricted for this app or not.
     *
     * @param context Context
     * @return Status
     */
    public static boolean isRestrictBackgroundStatus(Context context) {
        DebugLog.debugLog(TAG, "start - isRestrictBackgroundStatus(Context context)");

        // Background data restriction status is only queried from N on; older versions report
        // false.
        if (!UtilCommon.isAtLeastN()) {
            DebugLog.debugLog(TAG, "end - API level is small - isRestrictBackgroundStatus(Context context)");
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int restrictBackgroundStatus;
        // getRestrictBackgroundStatus is called via reflection
        try {
            // getRestrictBackgroundStatus is invoked reflectively and its Integer result is
            // unboxed to int. Every failure path returns false, the same as "not restricted".
            Method isInteractive = connectivityManager.getClass().getMethod("getRestrictBackgroundStatus");
            restrictBackgroundStatus = (int) isInteractive.invoke(connectivityManager);
        } catch (NoSuchMethodException e) {
            DebugLog.errorLog(TAG, "NoSuchMethodException", e);
            DebugLog.debugLog(TAG, "end1 - isRestrictBackgroundStatus(Context)");
            return false;
        } catch (IllegalArgumentException e) {
            DebugLog.errorLog(TAG, "IllegalArgumentException", e);
            DebugLog.debugLog(TAG, "end2 - isRestrictBackgroundStatus(Context)");
            return false;
        } catch (IllegalAccessException e) {
            DebugLog.errorLog(TAG, "IllegalAccessException", e);
            DebugLog.debugLog(TAG, "end3 - isRestrictBackgroundStatus(Context)");
            return false;
        } catch (InvocationTargetException e) {
            DebugLog.errorLog(TAG, "InvocationTargetException", e);
            DebugLog.debugLog(TAG, "end4 - isRestrictBackgroundStatus(Context)");
            return false;
        }

        DebugLog.debugLog(TAG, "getRestrictBackgroundStatus = " + restrictBackgroundStatus);
        boolean isRestrict = false;

        // Only ENABLED means restricted. DISABLED, WHITELISTED (this app exempt from the
        // restriction) and any unknown value all return false.
        switch (restrictBackgroundStatus) {
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                break;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                break;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                isRestrict = true;
                break;
            default:
                break;
        }

        DebugLog.debugLog(TAG, "end - isRestrictBackgroundStatus(Context context)");
        return isRestrict;
    }

    /**
     * Check if the device has a pressure sensor or not.
     *
     * @param context Context
     * @return result
     */
    public static boolean isPressureSensorSupport(Context context) {
        DebugLog.debugLog(TAG, "start - isRestrictBackgroundStatus(Context context)");

        // Unlike addSensorManagerListener, this does not check the SensorManager for null.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_PRESSURE);
        // Returns true when at least one pressure sensor of any vendor is listed, not only the
        // default one used by addSensorManagerListener.
        return !deviceSensors.isEmpty();
    }
}
