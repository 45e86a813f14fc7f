/*
 * Builds the query for an "ibeacon_act" log. It sends the act value "USER", the OS release and
 * device model, an optional custom id, and the advertising id with its limit-tracking flag. It
 * also sends four permission flags: notification, Bluetooth and Wi-Fi are "1" or "0", while
 * location uses the graded codes from getLocationPermissionState. Every value is read when
 * appendParams runs, so it reflects device state at that moment rather than at construction.
 */
package jp.evvetro.android.events;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import jp.evvetro.android.storage.SettingsPrefs;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.util.PushTokenUtil;

/**
 * IBeaconAct Request Class
 */
public final class IBeaconActRequest extends BaseRequest {

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public IBeaconActRequest(final Context context) {
        // Only the context is stored, because appendParams reads all the other values itself.
        super(context);
    }

    @Override
    protected final String getLogType() {
        return "ibeacon_act";
    }

    @Override
    protected final void appendParams() {

        // tccm
        String tccmString = getTccm();
        uriBuilder.appendQueryParameter("cp_tccm", tccmString);

        // act
        uriBuilder.appendQueryParameter("cp_act", "USER");

        // os
        String os = Build.VERSION.RELEASE;
        uriBuilder.appendQueryParameter("cp_os", os);

        // terminal
        String terminal = Build.MODEL;
        uriBuilder.appendQueryParameter("cp_ter", terminal);

        // custom_id
        String customId = SettingsPrefs.getCustomId(context);
        // TextUtils.isEmpty counts null as empty, so ex_id is sent only for a non-empty custom id.
        if (!TextUtils.isEmpty(customId)) {
            uriBuilder.appendQueryParameter("ex_id", customId);
        }

        // adid
        AdvertisingIdInfo advertisingIdInfo = PackageUtil.getAdvertisingInfo(context);
        uriBuilder.appendQueryParameter("adid", advertisingIdInfo.getAdvertisingId());
        uriBuilder.appendQueryParameter("ad_tracking_limit", advertisingIdInfo.isLimitAdTrackingEnabled());

        // 通知とQUPの権限設定をAPI(LOC,BL,WF)へ送信します。
        boolean notEnable = PushTokenUtil.isPostNotificationAllowed(context);
        String notificationPermission;
        // A true value from isPostNotificationAllowed means notifications may be posted, and it
        // maps to "1".
        if (notEnable) {
            notificationPermission = "1";
        } else {
            notificationPermission = "0";
        }

        String locationPermission = getLocationPermissionState(context);
        String blPermission;
        // getLocationStates returns a boolean array: index 1 drives the Bluetooth flag and index 2
        // the Wi-Fi flag. The array is fetched again for each flag.
        if (PackageUtil.getLocationStates(context)[1]) {
            blPermission = "1";
        } else {
            blPermission = "0";
        }
        String wfPermission;
        if (PackageUtil.getLocationStates(context)[2]) {
            wfPermission = "1";
        } else {
            wfPermission = "0";
        }
        uriBuilder.appendQueryParameter("cp_rmt_pm", notificationPermission);
        uriBuilder.appendQueryParameter("cp_loc_pm", locationPermission);
        uriBuilder.appendQueryParameter("cp_bl_pm", blPermission);
        uriBuilder.appendQueryParameter("cp_wf_pm", wfPermission);
        StringBuilder permissionSb = new StringBuilder();
        permissionSb.append("[UserStatisticsLogEntity][appendPushAndQup]PushPermission：");
        permissionSb.append(notificationPermission);
        permissionSb.append(" LocationPremission：");
        permissionSb.append(locationPermission);
        permissionSb.append(" BluetoothPermission：");
        permissionSb.append(blPermission);
        permissionSb.append(" WiFiPermission：");
        permissionSb.append(wfPermission);
    }

    /**
     * 位置情報の権限設定の状態を返す
     *
     * @param context Context
     * @return 0：権限なし・取得できない 2:GPS offまたは権限なし(6.0以上)、GPS offで権限宣言あり(6.0未満)
     *         3:GPS onで許可 4:GPS onでバックグラウンドの許可なし(10以上)
     */
    private static String getLocationPermissionState(final Context context) {
        // "3" is the default success code. Only the API 29+ branch can change it to "4", so the
        // pre-6.0 path can return "3" but never "4".
        String grantedState = "3";
        // A null context yields "0" before any system call is made.
        if (null == context) {
            return "0";
        }

        String declaredState;
        try {
            // On API 23 and above, the method returns "3" or "4" only when location services are
            // on and fine location is granted. Otherwise it returns "2". For example, on API 30
            // with location on, fine location granted and background location denied, the result
            // is "4".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0以上
                // GPS onかつ位置情報の権限あり
                if (LocationUtil.isLocationEnabled(context)
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    //10以上はバックグラウンドの許可を判定
                    if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        grantedState = "4";
                    }
                    return grantedState;
                }
                return "2";
            }
            //6.0未満は権限の宣言を確認する
            declaredState = "0";
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                // requestedPermissions is null when the app requests no permissions. The loop then
                // throws, and the outer catch returns "0".
                for (String permission : pi.requestedPermissions) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                            || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                        declaredState = "2";
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException ne) {
                //何もしない
            }
        } catch (Exception e) {
            // Any other failure in either branch reports "0", meaning the state cannot be read.
            return "0";
        }

        boolean locationEnabled;
        try {
            //権限の宣言がない時は「権限なし」
            if ("0".equals(declaredState)) {
                return declaredState;
            }
            locationEnabled = LocationUtil.isLocationEnabled(context);
        } catch (Exception e) {
            // If reading the location setting fails, the declared state "2" is returned.
            return declaredState;
        }
        // On the pre-6.0 path, "3" means declared and location on; no runtime grant is checked
        // there.
        if (locationEnabled) {
            //GPS on
            return grantedState;
        }
        return "2";
    }
}
