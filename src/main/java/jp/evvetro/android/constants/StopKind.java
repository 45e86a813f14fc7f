package jp.evvetro.android.constants;

/**
 * The remote stops of the app config; StopFlagController compares the names.
 */
public enum StopKind {
    PPSDK_STOP,
    BEACON_STOP,
    GEOAREA_STOP,
    WIFI_STOP,
    TIME_NOTIFICATION_STOP,
    ERROR_LOG_STOP
}
