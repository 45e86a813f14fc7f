/*
 * Collects the SDK's fixed strings: broadcast action suffixes, extra and JSON key names, response
 * fields, notification keys and check-in type values. The action suffixes all start with a dot
 * because the receiver prefixes them with the app's package name to form full action strings.
 * Several key values match literals used elsewhere, such as error_message, has_coupon, checkin_id,
 * shop_id, shop_name and point.
 */
package jp.selneza.gci_sdk.checkin;

/**
 * Only static final strings; nothing here holds state.
 */
public class GCIConstant {

    //Version
    public final static String SDK_VERSION = "4.0.0";

    //UUID
    public final static String UUID_STRING = "00000000-c892-1001-b000-001c4d224779";

    // アクション名
    public final static String ACTION_NAME_CAPTURED_BEACON = ".CAPTURED_BEACON";
    /**
     * Distance event that the receiver turns into a notification with type 2.
     */
    public final static String ACTION_NAME_GET_CHECKIN_RIGHTS = ".GET_CHECKIN_RIGHTS";
    /**
     * Geofence entry; the receiver posts a notification with type 5.
     */
    public final static String ACTION_NAME_GEOFENCE_MESSAGE = ".GEOFENCE_MESSAGE";
    /**
     * This action and both failure actions end in a toast of the error_message extra.
     */
    public final static String ACTION_NAME_GCI_ERROR = ".GCI_ERROR";
    /**
     * The success actions start StartupActivity, with type 3 for NFC and type 4 for QR.
     */
    public final static String ACTION_NAME_GCI_NFC_CHECKIN_SUCCESS = ".GCI_NFC_CHECKIN_SUCCESS";
    public final static String ACTION_NAME_GCI_NFC_CHECKIN_FAILURE = ".GCI_NFC_CHECKIN_FAILURE";
    public final static String ACTION_NAME_GCI_QR_CODE_CHECKIN_SUCCESS = ".GCI_QR_CODE_CHECKIN_SUCCESS";
    public final static String ACTION_NAME_GCI_QR_CODE_CHECKIN_FAILURE = ".GCI_QR_CODE_CHECKIN_FAILURE";

    // キー名
    public static final String KEY_ERROR_MESSAGE = "error_message";
    public static final String KEY_BEACON_RUNNING_FLAG = "run";

    /* ---------------------------- 共通 ---------------------------- */

    public static final String GIP = "gip";
    public static final String GCI = "gci";
    public static final String PIP = "pip";
    public static final String GCP_TOKEN = "gcp_token";
    public static final String METHOD = "method";

    public static final String SERVICE_ID = "service_id";
    public static final String CUID = "cuid";
    public static final String HASHED_CUID = "hashed_cuid";
    public static final String IDM = "IDm";

    public static final String USER_ID = "user_id";

    public static final String AUTH_TOKEN = "auth_token";
    public static final String LAT  = "lat";
    public static final String LON  = "lon";
    public static final String UUID  = "uuid";
    public static final String MAJOR  = "major";
    public static final String MINOR  = "minor";

    public static final String TYPE = "type";
    /**
     * Same name as the point extra the receiver reads for the displayed point value.
     */
    public static final String POINT = "point";
    public static final String APPROVAL = "approval";
    public static final String RESPONSE = "response";

    public static final String QR_SHOP_CODE = "qr_shop_code";

    /* ---------------------------- レスポンス ---------------------------- */

    public static final String RESPONSE_CODE = "response_code";
    public static final String BEACON_NOTIFY_TIME = "beacon_notify_time";
    public static final String API_PARAM = "api_param";
    public static final String API_PARAM_SDK_VERSION = "sdk_version";
    public static final String API_RESPONSE = "api_response";
    public static final String BEACON_RESPONSE = "beacon_response";
    public static final String API_SUCCESS = "api_success";

    public static final String SHOP = "shop";
    public static final String BEACONS = "beacons";
    public static final String BEACON = "beacon";
    public static final String BEACON_ID = "beacon_id";
    public static final String PROXIMITY = "proximity";
    /**
     * shop_id and shop_name are the extras the receiver copies into its Bundle as shopId and
     * shopName.
     */
    public static final String SHOP_ID = "shop_id";
    public static final String SHOP_NAME = "shop_name";
    public static final String DAILY_BUDGET = "daily_budget";
    public static final String CHECKIN_TOKEN = "checkin_token";
    public static final String ONETIME_TOKEN = "onetime_token";
    /**
     * Same key that CheckinDataSet reads with optInt and that the receiver reads as an int extra.
     */
    public static final String CHECKIN_ID = "checkin_id";

    // プッシュ通知
    public final static String PUSH_MESSAGE = "message";
    public static final String SHOP_RESPONSE_PUSH_MESSAGE = "push_msg";
    public static final String SHOP_RESPONSE_GEOPUSH_MESSAGE = "geopush_msg";
    public static final String SHOP_RESPONSE_IS_GEOPUSH = "is_geopush";
    public final static String TYPE_LOCATION_GEOPUSH = "loc_geo_push";
    public final static String TYPE_BEACON_GEOPUSH = "beacon_geo_push";

    // スパチェ
    public static final String RECEIVING_PATTERN = "receiving_pattern";
    /**
     * Equals the value of TYPE_CHECKIN.
     */
    public static final String RECEIVING_PATTERN_CHECKIN = "checkin";
    public static final String REQUEST_LOCATION_PERMISSION = "request_location_permission";
    public static final String FIRST_REQUEST_LOCATION_PERMISSION = "first_request_location_permission";
    public static final String CHECKIN_THRESHOLD = "android_checkin_threshold";
    /**
     * CheckinDataSet reads this key as an int, where only 1 means true, while the receiver reads
     * it as a boolean extra.
     */
    public static final String HAS_COUPON = "has_coupon";

    public static final String MID = "mid";
    public static final String MEDIUM_ID = "medium_id";
    public static final String DEVICE_ID = "device_id";
    public static final String SOCIAL_USER_ID = "social_user_id";
    /**
     * Platform broadcast action sent when the Bluetooth adapter state changes.
     */
    public static final String STATE_CHANGE = "android.bluetooth.adapter.action.STATE_CHANGED";
    /**
     * Platform broadcast action sent once the device finishes booting.
     */
    public static final String ACTION_OS_BOOT = "android.intent.action.BOOT_COMPLETED";

    //NFCタグIDヘッダ
    public static final String NFC_UUID ="nfc_uuid";

    //チェックインタイプ
    public static final String TYPE_CHECKIN ="checkin";
    /**
     * Type values for QR and NFC check-in, alongside TYPE_CHECKIN.
     */
    public static final String TYPE_QRCODE_CHECKIN ="qr_checkin";
    public static final String TYPE_NFC_CHECKIN ="nfc_checkin";

    public static final String METHOD_TYPE = "method_type";
}
