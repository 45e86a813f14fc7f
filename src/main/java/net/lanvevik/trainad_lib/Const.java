/*
 * Holds shared constants for the library: the log tag, scan result strings, log and holiday file
 * names, broadcast actions, and intent and preference keys.
 */
package net.lanvevik.trainad_lib;

/**
 * 定数設定
 * constant definition file
 */
class Const {

    /**
     * Also used as the notification channel name for incoming push messages.
     */
    static final String TAG = "Taptrack";
    static public final String STR_SCAN_SUCCESS = "SUCCESS";
    static public final String STR_SCAN_FAILED = "FAILED";
    static public final String STR_GPS_ACCURACY = "GPS_Accuracy";
    static final int MAX_LOG_GENERATION = 10;
    /**
     * Sent to the server as SDKversion by TapLocatorManager.setupAlarm.
     */
    static final String VER = "1.0.6";
    static final String DUMP_FILE_NAME = "taptrack.log";
    static final String HOLIDAY_FILE_NAME = "taptrack-holiday.properties";
    /**
     * Fallback charset when an HTTP reply carries no content encoding.
     */
    static final String UTF8 = "UTF-8";
    /**
     * Defaults for TapLocatorManager's btitle and bexplain fields until the setters replace them.
     */
    static final String TAG2 = "アンケートモニター(GEO)";
    static final String TAG3 = " ";
    /** 位置情報が更新されたことを通知するactionの定義 */
    static final String ACTION_LOCATION_UPDATED= "net.lanvevik.taptrack.ACTION_LOCATION_UPDATED";
    /** Wi-Fiスキャンに失敗した場合にブロードキャストされるaction */
    static final String ACTION_WIFI_SCAN_FAILED = "net.lanvevik.taptrack.ACTION_SCAN_WIFI_FAILED";
    static final String EXTRA_KEY_GEOHASH = "geohash";
    static final String PREF_KEY_CUMULATIVE_LOG_COUNT = "CUMULATIVE_LOG_COUNT";
    /** 保存するログ件数の上限を渡すためのキー */
    static final String EXTRA_KEY_STORE_LOG_LIMIT = "STORE_LOG_LIMIT";
}
