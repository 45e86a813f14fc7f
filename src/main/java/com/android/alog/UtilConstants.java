/*
 * Shared constants for the package. They cover network, connection and cellular type codes,
 * download timeouts and result/error codes, and provider keys. They also hold API level numbers,
 * location keys, log column names joined into the comma-separated COLUMN_HEADER, broadcast action
 * names and debug switches. Fields not marked final, such as LOG_VERSION, SDK_VERSION,
 * LOCATION_GET_SHORT and the debug flags, can be reassigned at run time. ThreadLocation, for one,
 * reads LOCATION_GET_SHORT and mDebugLocationPressureSave afresh on every pressure reading.
 * DEBUG_EXTERNAL_DIRECTORY is worked out once, when the class is first loaded.
 */
package com.android.alog;

import android.os.Environment;

/**
 * 定数
 * ネットワークタイプ（基地局＋無線関係）.
 */
class UtilConstants {

    /**ネットワークタイプの接続なし ■Location Type */
    public static final int NETWORK_TYPE_NONE = -1;

    /**ネットワークタイプの接続なし ■ERR Type */
    public static final int CONNECTION_TYPE_NONE = -1;
    /** 接続タイプ 通常 */
    public static final int CONNECTION_TYPE_NORMAL = 2000;
    /** 接続タイプ 無線 */
    public static final int CONNECTION_TYPE_RADIO = 2100;

    /**ネットワークタイプの接続なし */
    public static final int CELLULAR_TYPE_NONE = -1;

    /**ネットワークタイプの不明時 */
    public static final int NETWORK_TYPE_OTHER = 2;

    /**ネットワークタイプのWifi */
    public static final int NETWORK_TYPE_WIFI = 1;

    /**ネットワークタイプのキャリア回線 */
    public static final int NETWORK_TYPE_CELLULAR = 0;

    /** ログバージョン */
    public static int LOG_VERSION = 2;

    /** ログ出力先フォルダ */
    public static String LOG_SEND_FOLDER = "storeV2";

    /** data provider sdk_version */
    public static String SDK_VERSION = "03.01.03";

    /** ダウンロード接続timeout(ms) */
    public static final int DOWNLOAD_CONNECTION_TIME = 5 * 1000;
    /** ダウンロード入力Stream取得timeout(ms) */
    public static final int DOWNLOAD_READ_TIME = 20 * 1000;

    /** セパレータ */
    public static final String SEPARATOR = ",";

    /** 結果コード 0 */
    public static final int RESULT_CODE_DL_OK = 0;
    /** 結果コード 1 */
    public static final int RESULT_CODE_DL_NG = 1;
    /** 結果コード 2 */
    public static final int RESULT_CODE_CONNECTION_NG = 2;
    /** エラーコード 0 */
    public static final int ERROR_CODE_CONTENTS_DL_OK = 0;
    /** エラーコード 1 */
    public static final int ERROR_CODE_CONNECTION_NG = 1;
    /** エラーコード 2 */
    public static final int ERROR_CODE_CONTENTS_DL_NG = 2;
    /** エラーコード 3 */
    public static final int ERROR_CODE_IO_EXCEPTION = 3;
    /** エラーコード -1 */
    public static final int ERROR_CODE_ABORT = -1;

    /** ログ収集間隔 */
    public static final int LOG_COLLECTION_SPAN = 1000;

    /** Provider */
    public static final String PROVIDER_GET_PREFERENCES = "preference";
    /**
     * Final String fields with constant values are compile-time constants, so their text is copied
     * into each class that uses them; changing one means rebuilding those classes too.
     */
    public static final String PROVIDER_DATA_READ       = "read_data";
    /**
     * Also a compile-time constant, with the same rebuild rule as the keys above.
     */
    public static final String PROVIDER_CATEGORY_DEBUG  = "debug";
    /**
     * Not final, unlike the provider keys above, so it can be reassigned at run time and is read
     * from this field on each use rather than copied into callers.
     */
    public static String PROVIDER_CATEGORY_AGREEMENT_SETTING = "agreement_setting";
    /**
     * The get, on and off values are three distinct strings, all reassignable at run time like the
     * category above.
     */
    public static String PROVIDER_AGREEMENT_GET = "get";
    public static String PROVIDER_AGREEMENT_ON  = "on";
    public static String PROVIDER_AGREEMENT_OFF = "off";

    /**
     * AGREEMENT_SETTING_OK is 0 and AGREEMENT_SETTING_NG is 1; both are reassignable ints.
     */
    public static int AGREEMENT_SETTING_OK = 0;
    public static int AGREEMENT_SETTING_NG = 1;


    /** Version L(5.x系) **/
    public static final int VERSION_CODE_L        = 21;
    /**
     * 21 and 22 are the API levels that Build.VERSION_CODES names LOLLIPOP and LOLLIPOP_MR1, held
     * here as plain ints.
     */
    public static final int VERSION_CODE_L_MR1    = 22;
    /** Version M(6.0) **/
    public static final int VERSION_CODE_M        = 23;
    /** Version N(7.0) **/
    public static final int VERSION_CODE_N        = 24;
    /**
     * API level 11 as a plain int; comparisons with Build.VERSION.SDK_INT depend only on this
     * number.
     */
    public static final int VERSION_CODE_H        = 11;
    /**
     * 17 is the same level that UtilCommon.checkApiLevel() uses as its lower bound, though that
     * method reads Build.VERSION_CODES.JELLY_BEAN_MR1 rather than this field.
     */
    public static final int VERSION_CODE_JB_MR1   = 17;
    /**
     * 18, one level above the constant before it.
     */
    public static final int VERSION_CODE_JB_MR2   = 18;

    /** 緯度 */
    public static final String KEY_LAT = "lat";
    /** 経度 */
    public static final String KEY_LON = "lon";
    /** 測位方式 */
    public static final String KEY_PRV = "prv";
    /** 精度 */
    public static final String KEY_ACCH = "accH";
    /** GPS受信日時 */
    public static final String KEY_GPS_TIME = "gTime";
    /** GPS捕捉衛星数 */
    public static final String KEY_GPS_CNT = "gCnt";
    /** GPS捕捉衛星信頼度 */
    public static final String KEY_GPS_SNRS = "gSnrs";
    /** GPS設定状態 */
    public static final String KEY_GPS_SETTING = "gSet";
    /** 高度 */
    public static final String KEY_HIGH = "high";
    /** 速度 */
    public static final String KEY_SPD = "spd";
    /** 方位 */
    public static final String KEY_DIRECT = "direct";

    /** 位置情報id */
    public static final String KEY_LOCATION_TYPE = "locationType";
    /** 位置情報経過時間(ms) */
    public static final String KEY_TIME_STAMP = "timestamp";

    /** 位置情報タイプ */
    public static final int LOCATION_TYPE_AUTO_CERTAIN_INTERVAL = 1;
    /**
     * Location type codes run 1 to 3, while the log type codes below give AUTO_LOCATION_CHANGE the
     * value 1 and AUTO_GEO_AREA the value 4. A value from one family cannot be used as the other
     * without mapping by name.
     */
    public static final int LOCATION_TYPE_AUTO_GEO_AREA = 2;
    /**
     * 3 here, yet 1 for TYPE_AUTO_LOCATION_CHANGE.
     */
    public static final int LOCATION_TYPE_AUTO_LOCATION_CHANGE = 3;

    /** log type */
    public static final int TYPE_AUTO_CERTAIN_INTERVAL = 0;
    /**
     * TYPE_AUTO_CERTAIN_INTERVAL is 0 while its location type counterpart is 1, so the two
     * families are offset.
     */
    public static final int TYPE_AUTO_LOCATION_CHANGE = 1;
    /**
     * 4 here, against 2 for LOCATION_TYPE_AUTO_GEO_AREA.
     */
    public static final int TYPE_AUTO_GEO_AREA = 4;
    /**
     * The screen-off and screen-on GPS types take 10 and 15, leaving gaps after 4 in the log type
     * numbers.
     */
    public static final int TYPE_GPS_SCREEN_OFF = 10;
    public static final int TYPE_GPS_SCREEN_ON = 15;

    /** GPS */
    public static final String GPS_MODE = "GPS";
    /** Network */
    public static final String NETWORK_MODE = "Network";

    /** WIFIRMODE */
    public static final String WIFI_MODE = "Wi-Fi";

    /** Call */
    /** Call State OFFHOOK */
    public static final int PHONE_ACTIVITY_CALLING = 0;
    /** Call State RINGING */
    public static final int PHONE_ACTIVITY_RINGING = 1;
    /** Call State IDLE */
    public static final int PHONE_ACTIVITY_IDLE = 3;
    /** 回線世代マッピング */
    public static final int CELLULAR_HANDDOWN_MAPPING_4G = 0;
    /**
     * Codes rise as the generation gets older: 4G is 0, 3G is 1, 2G is 2, and unknown comes last
     * at 3.
     */
    public static final int CELLULAR_HANDDOWN_MAPPING_3G = 1;
    public static final int CELLULAR_HANDDOWN_MAPPING_2G = 2;
    public static final int CELLULAR_HANDDOWN_MAPPING_UNKNOWN = 3;

    /** 回線IFマッピング */
    public static final int CELLULAR_IF_MAPPING_LTE = 0;
    /**
     * Interface codes run 0 to 4 with unknown last, so any value above 3 is not a known interface.
     */
    public static final int CELLULAR_IF_MAPPING_CDMA = 1;
    public static final int CELLULAR_IF_MAPPING_WCDMA = 2;
    public static final int CELLULAR_IF_MAPPING_GSM = 3;
    public static final int CELLULAR_IF_MAPPING_UNKNOWN = 4;

    //LogData列定数
    /** Log 緯度 */
    public static final String COLUMN_POS_LATITUDE          = KEY_LAT;
    /** Log 経度 */
    public static final String COLUMN_POS_LONGITUDE         = KEY_LON;
    /** Log スピード */
    public static final String COLUMN_POS_SPEED             = KEY_SPD;
    /** Log 高度 */
    public static final String COLUMN_POS_ALTITUDE          = KEY_HIGH;
    /** Log 方位 */
    public static final String COLUMN_POS_DIRECTION         = KEY_DIRECT;
    /** Log 気圧 */
    public static final String COLUMN_POS_PRESSURE          = "press";
    /** Log 水平精度 */
    public static final String COLUMN_POS_H_ACCURACY        = KEY_ACCH;
    /** Log 垂直精度 */
    public static final String COLUMN_POS_V_ACCURACY        = "accV";
    /** Log 測位方式 */
    public static final String COLUMN_POS_MEASURE_MODE      = KEY_PRV;
    /** Log GPS設定 */
    public static final String COLUMN_POS_GPS_SETTING       = KEY_GPS_SETTING;
    /** Log GPS捕捉数 */
    public static final String COLUMN_POS_GPS_COUNT         = KEY_GPS_CNT;
    /** Log GPS捕捉信頼度 */
    public static final String COLUMN_POS_GPS_STRENGTH      = KEY_GPS_SNRS;
    /** Log GPS取得時刻 */
    public static final String COLUMN_POS_GPS_TIME          = KEY_GPS_TIME;
    /** Log 結果 */
    public static final String COLUMN_COM_RESULT            = "cSts";
    /** Log 接続時間 */
    public static final String COLUMN_COM_CONNECT_TIME      = "cCTime";
    /** Log TotalTime */
    public static final String COLUMN_COM_TIME              = "cTTime";
    /** Log DLSize */
    public static final String COLUMN_COM_DLSIZE            = "dSize";
    /** Log エラーコード */
    public static final String COLUMN_COM_ERRCODE           = "errTyp";
    /** Log 開始ネットワーク */
    public static final String COLUMN_SYS_START_SYSTEM      = "nwTypS";
    /** Log 終了ネットワーク */
    public static final String COLUMN_SYS_END_SYSTEM        = "nwTypE";
    /** Log 開始IF */
    public static final String COLUMN_SYS_START_CELLULAR    = "cIfS";
    /** Log 終了IF */
    public static final String COLUMN_SYS_END_CELLULAR      = "cIfE";
    /** Log RSRP */
    public static final String COLUMN_AREA_RSRP             = "rsrp";
    /** Log RSRQ */
    public static final String COLUMN_AREA_RSRQ             = "rsrq";
    /** Log SINR */
    public static final String COLUMN_AREA_SINR             = "sinr";
    /** Log eNodeB */
    public static final String COLUMN_AREA_ENB_ID           = "enbid";
    /** Log セクタナンバー */
    public static final String COLUMN_AREA_SECTOR_ID        = "sid";

    /** Log PCI */
    public static final String COLUMN_AREA_PCI              = "pci";
    /** Log TAC */
    public static final String COLUMN_AREA_TAC              = "tCode";
    /** Log アンテナピクト */
    public static final String COLUMN_AREA_ANT_PICT         = "Anpic";
    /** Log LTEコネクテッドモード */
    public static final String COLUMN_AREA_RADIO_LINK       = "cAtv";
    /** Log 接続中 SSID */
    public static final String COLUMN_AREA_SSID             = "wSsid";
    /** Log 接続中 BSSID */
    public static final String COLUMN_AREA_BSSID            = "wBssid";
    /** Log 開始APN */
    public static final String COLUMN_TERM_APN              = "apn";
    /** Log MCCMNC */
    public static final String COLUMN_TERM_MCCMNC           = "opr";
    /** Log Model */
    public static final String COLUMN_TERM_MODEL_NAME       = "model";
    /** Log Service */
    public static final String COLUMN_TERM_APP_NAME         = "service";
    /** Log Service */
    public static final String COLUMN_TERM_APP_VERSION      = "serviceV";
    /** Log sdkVersion */
    public static final String COLUMN_TERM_SDK_VERSION      = "sdkV";
    /** Log OS */
    public static final String COLUMN_TERM_OS_NAME          = "os";
    /** Log Version */
    public static final String COLUMN_TERM_OS_VERSION       = "osV";
    /** Log 開始時刻 */
    public static final String COLUMN_ETC_START_TIME        = "dateMinutes";
    /** Log 開始時電話状態 */
    public static final String COLUMN_ETC_PHONE_STATE       = "tState";
    /** Log LogVersion */
    public static final String COLUMN_LOG_VERSION           = "logV";

    /**
     * These two columns are appended last in COLUMN_HEADER, after tState. Rows written under this
     * header must put pressTrend and then logType at the end.
     */
    public static final String COLUMN_V2_PRESSURE_TREND     = "pressTrend";
    /**
     * Shares its text with the log type codes above only by name; the column holds whichever TYPE_
     * value a row carries.
     */
    public static final String COLUMN_V2_LOG_TYPE           = "logType";

    // 表示用ヘッダ
    public static final String COLUMN_HEADER                = COLUMN_LOG_VERSION
                                                        + SEPARATOR + COLUMN_TERM_OS_NAME
                                                        + SEPARATOR + COLUMN_TERM_OS_VERSION
                                                        + SEPARATOR + COLUMN_TERM_MODEL_NAME
                                                        + SEPARATOR + COLUMN_TERM_APN
                                                        + SEPARATOR + COLUMN_TERM_APP_NAME
                                                        + SEPARATOR + COLUMN_TERM_APP_VERSION
                                                        + SEPARATOR + COLUMN_TERM_SDK_VERSION
                                                        + SEPARATOR + COLUMN_TERM_MCCMNC
                                                        + SEPARATOR + COLUMN_AREA_RSRP
                                                        + SEPARATOR + COLUMN_AREA_RSRQ
                                                        + SEPARATOR + COLUMN_AREA_SINR
                                                        + SEPARATOR + COLUMN_AREA_ENB_ID
                                                        + SEPARATOR + COLUMN_AREA_SECTOR_ID
                                                        + SEPARATOR + COLUMN_AREA_PCI
                                                        + SEPARATOR + COLUMN_AREA_TAC
                                                        + SEPARATOR + COLUMN_AREA_ANT_PICT
                                                        + SEPARATOR + COLUMN_AREA_RADIO_LINK
                                                        + SEPARATOR + COLUMN_AREA_SSID
                                                        + SEPARATOR + COLUMN_AREA_BSSID
                                                        + SEPARATOR + COLUMN_SYS_START_SYSTEM
                                                        + SEPARATOR + COLUMN_SYS_END_SYSTEM
                                                        + SEPARATOR + COLUMN_SYS_START_CELLULAR
                                                        + SEPARATOR + COLUMN_SYS_END_CELLULAR
                                                        + SEPARATOR + COLUMN_POS_LATITUDE
                                                        + SEPARATOR + COLUMN_POS_LONGITUDE
                                                        + SEPARATOR + COLUMN_POS_SPEED
                                                        + SEPARATOR + COLUMN_POS_ALTITUDE
                                                        + SEPARATOR + COLUMN_POS_DIRECTION
                                                        + SEPARATOR + COLUMN_POS_PRESSURE
                                                        + SEPARATOR + COLUMN_POS_H_ACCURACY
                                                        + SEPARATOR + COLUMN_POS_V_ACCURACY
                                                        + SEPARATOR + COLUMN_POS_MEASURE_MODE
                                                        + SEPARATOR + COLUMN_POS_GPS_SETTING
                                                        + SEPARATOR + COLUMN_POS_GPS_COUNT
                                                        + SEPARATOR + COLUMN_POS_GPS_STRENGTH
                                                        + SEPARATOR + COLUMN_POS_GPS_TIME
                                                        + SEPARATOR + COLUMN_COM_RESULT
                                                        + SEPARATOR + COLUMN_COM_CONNECT_TIME
                                                        + SEPARATOR + COLUMN_COM_TIME
                                                        + SEPARATOR + COLUMN_COM_DLSIZE
                                                        + SEPARATOR + COLUMN_COM_ERRCODE
                                                        + SEPARATOR + COLUMN_ETC_START_TIME
                                                        + SEPARATOR + COLUMN_ETC_PHONE_STATE
                                                        + SEPARATOR + COLUMN_V2_PRESSURE_TREND
                                                        + SEPARATOR + COLUMN_V2_LOG_TYPE
                                                        + "\n";

    /** debug用フラグ */
    public static boolean DEBUG_FLAG_FILEOUTPUT = false;
    /**
     * Defaults to false like DEBUG_FLAG_FILEOUTPUT; both can be switched at run time because
     * neither is final.
     */
    public static boolean DEBUG_FLAG_UNENCODE = false;

    /**
     * The enable and disable action names share the prefix com.android.alog. and must match the
     * receiving intent filter character for character.
     */
    public static final String ACTION_ENABLE = "com.android.alog.ENABLE";
    public static final String ACTION_DISABLE = "com.android.alog.DISABLE";

    /**
     * Log collection and log sending have separate action strings with the same prefix, so an
     * intent filter must list each one it needs.
     */
    public static final String ACTION_LOG_COLLECT = "com.android.alog.LOG_COLLECT";
    public static final String ACTION_LOG_SEND = "com.android.alog.LOG_SEND";

    /**
     * ローミング判定.
     * 0：国内 / 1：ローミング / 2：不明
     */
    public static final int ROAMING_CHECK_DOMESTIC = 0;
    /**
     * Unknown takes 2, after the two known cases, rather than the -1 used by the network and
     * connection "none" constants.
     */
    public static final int ROAMING_CHECK_ROAMING = 1;
    public static final int ROAMING_CHECK_UNKNOWN = 2;

    /** Location 取得ショート */
    public static boolean LOCATION_GET_SHORT = true;

    /** ログ送信ON */
    public static boolean LOG_SEND_FUNCTION = true;

    // 位置情報ブロードキャスト
    public static final String BROADCAST_PP_LOCATION_ACTION = "jp.evvetro.location.android.PP_LOCATION_ACTION";
    /**
     * The extra key pairs with the location broadcast action above; sender and receiver must use
     * both strings exactly.
     */
    public static final String EXTRA_PP_LOCATION_DATA = "pp_location_data";

    /** 外部ディレクトリ */
    public static final String DEBUG_EXTERNAL_DIRECTORY = Environment.getExternalStorageDirectory() + "/alog_directory";

    /** debug flag */
    /** ログUpload */
    public static boolean mDebugOutputSendLog = false;
    /** ログUpload */
    public static boolean mDebugSendLog = false;
    /** GetProvider */
    public static boolean mDebugGetProvider = false;
    /** デバッグ時気圧値セーブ */
    public static boolean mDebugLocationPressureSave = false;
    /** SDカードからのファイル読み込みフラグ */
    public static boolean mDebugDownloadFileFromSD = false;
}
