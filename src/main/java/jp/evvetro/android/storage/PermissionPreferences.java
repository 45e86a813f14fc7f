package jp.evvetro.android.storage;

import android.content.Context;

/**
 * 保存されているパーミッション情報に対するアクセスを集中させるクラス.
 */
public final class PermissionPreferences {

    /**
     * ＰＰサービスが有効かをチェックする.
     *
     * @param context コンテキスト
     * @return PP_SERVICE 実施中
     */
    public static boolean isServiceStarted(final Context context) {
        // Every flag in this class reads as false when unset or when the context is null.
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_service_start_flag");
    }

    /**
     * ＰＰサービスの有効フラグを設定.
     *
     * @param context コンテキスト
     * @param isStart true or false
     */
    public static void setServiceStartFlag(final Context context, final boolean isStart) {
        PreferenceUtils.putBoolean(context, "pp_permission_data",
                "pp_service_start_flag", isStart);
    }

    /**
     * PPSDK のリモート停止フラグを取得する.
     *
     * @param context コンテキスト
     * @return リモート停止時 true
     */
    public static boolean isRemoteStopPpsdk(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_remote_stop_ppsdk_flag");
    }

    /**
     * ビーコンの起動フラグをクリアする.
     *
     * @param context コンテキスト
     */
    public static void clearBeaconStartFlag(final Context context) {
        // The clear methods store false rather than removing the key. Either way, reading it
        // returns false.
        PreferenceUtils.putBoolean(context, "pp_permission_data",
                "pp_beacon_start_flag", false);
    }

    /**
     * PPSDK のリモート停止フラグを設定する.
     *
     * @param context コンテキスト
     * @param isRC true or false
     */
    public static void setRemoteStopPpsdkFlag(final Context context, final boolean isRC) {
        PreferenceUtils.putBoolean(context, "pp_permission_data",
                "pp_remote_stop_ppsdk_flag", isRC);
    }

    /**
     * PPSDK の起動許可フラグを設定する.
     *
     * @param context コンテキスト
     * @param start true or false
     */
    public static void setStartPermissionsPpsdkFlag(final Context context, final boolean start) {
        PreferenceUtils.putBoolean(context, "pp_permission_data",
                "pp_start_permissions_ppsdk_flag", start);
    }

    /**
     * PPSDK の起動許可フラグを取得する.
     *
     * @param context コンテキスト
     * @return true false
     */
    public static boolean isStartPermissionsPpsdk(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_start_permissions_ppsdk_flag");
    }

    /**
     * ビーコンの起動フラグを取得する.
     *
     * @param context コンテキスト
     * @return true false
     */
    public static boolean isBeaconStarted(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_beacon_start_flag");
    }

    /**
     * ビーコンの起動許可フラグを設定する.
     *
     * @param context コンテキスト
     * @param isBC true false
     */
    public static void setStartPermissionsBeaconFlag(final Context context, final boolean isBC) {
        PreferenceUtils.putBoolean(context, "pp_permission_data",
                "pp_start_permissions_beacon_flag", isBC);
    }

    /**
     * Beacon start permission. False when unset.
     */
    public static boolean isStartPermissionsBeacon(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_start_permissions_beacon_flag");
    }

    /**
     * ビーコンのリモート停止フラグを取得する.
     *
     * @param context コンテキスト
     * @return リモート停止時 true
     */
    public static boolean isRemoteStopBeacon(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_remote_stop_beacon_flag");
    }

    /**
     * ジオエリアの起動フラグを取得する.
     *
     * @param context コンテキスト
     * @return true false
     */
    public static boolean isGeoareaStarted(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_geoarea_start_flag");
    }

    /**
     * ジオエリアの起動フラグをクリアする.
     *
     * @param context コンテキスト
     */
    public static void clearGeoareaStartFlag(final Context context) {
        PreferenceUtils.putBoolean(context, "pp_permission_data",
                "pp_geoarea_start_flag", false);
    }

    /**
     * ジオエリアの起動許可フラグを設定する.
     *
     * @param context コンテキスト
     * @param isGA true false
     */
    public static void setStartPermissionsGeoareaFlag(final Context context, final boolean isGA) {
        PreferenceUtils.putBoolean(context, "pp_permission_data",
                "pp_start_permissions_geoarea_flag", isGA);
    }

    /**
     * Geo-area start permission. False when unset.
     */
    public static boolean isStartPermissionsGeoarea(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_start_permissions_geoarea_flag");
    }

    /**
     * Geo-area remote stop flag. False when unset.
     */
    public static boolean isRemoteStopGeoarea(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_remote_stop_geoarea_flag");
    }

    /**
     * WiFi の起動フラグを取得する.
     *
     * @param context コンテキスト
     * @return true false
     */
    public static boolean isWifiStarted(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_wifi_start_flag");
    }

    /**
     * WiFi の起動フラグをクリアする.
     *
     * @param context コンテキスト
     */
    public static void clearWifiStartFlag(final Context context) {
        PreferenceUtils.putBoolean(context, "pp_permission_data",
                "pp_wifi_start_flag", false);
    }

    /**
     * WiFi の起動許可フラグを設定する.
     *
     * @param context コンテキスト
     * @param isWifi true false
     */
    public static void setStartPermissionsWifiFlag(final Context context, final boolean isWifi) {
        PreferenceUtils.putBoolean(context, "pp_permission_data",
                "pp_start_permissions_wifi_flag", isWifi);
    }

    /**
     * Wi-Fi start permission. False when unset.
     */
    public static boolean isStartPermissionsWifi(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_start_permissions_wifi_flag");
    }

    /**
     * Wi-Fi remote stop flag. False when unset.
     */
    public static boolean isRemoteStopWifi(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_remote_stop_wifi_flag");
    }

    /**
     * Time push remote stop flag. False when unset.
     */
    public static boolean isRemoteStopTimePush(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data",
                "pp_remote_stop_time_push_flag");
    }

    /**
     * エラーログフラグを取得する.
     *
     * @param context コンテキスト
     * @return true false
     */
    public static boolean isErrorLogStopped(final Context context) {
        return PreferenceUtils.getBoolean2(context, "pp_permission_data", "pp_error_log");
    }
}
