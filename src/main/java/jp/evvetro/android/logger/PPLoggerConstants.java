/*
 * Public constants for the logger: the version tag, keys and allowed values for user data, the
 * interval setting keys, and the Japanese texts and page locations for the opt-in and settings
 * screens. Every member is a compile-time String constant, and the class has no behaviour.
 */
package jp.evvetro.android.logger;

/**
 * ロガーの公開定数
 *
 */
public class PPLoggerConstants {
	public static final String KEY_LOGGER_VERSION = "logger"; // 格納する際にタグ名
	public static final String LOGGER_VERSION = "1.120"; // 格納時のバージョン名

	public static final String USERDATA_KEY_SEX = "sex"; // 格納する際にタグ名
	/**
	 * Allowed sex values are the single letters M and F.
	 */
	public static final String USERDATA_SEX_M = "M";
	public static final String USERDATA_SEX_F = "F";

	/**
	 * Birthday key; no format for its value is fixed here.
	 */
	public static final String USERDATA_KEY_BIRTHDAY = "birth"; // 格納する際にタグ名

	/**
	 * Prefecture key. The values below are the full Japanese names of the 47 prefectures, each
	 * with its 都, 道, 府 or 県 suffix.
	 */
	public static final String USERDATA_KEY_PREFECTURE = "pref"; // 格納する際にタグ名
	public static final String USERDATA_PREFECTURE_HOKKAIDO = "北海道";
	public static final String USERDATA_PREFECTURE_AOMORI = "青森県";
	public static final String USERDATA_PREFECTURE_IWATE = "岩手県";
	public static final String USERDATA_PREFECTURE_AKITA = "秋田県";
	public static final String USERDATA_PREFECTURE_MIYAGI = "宮城県";
	public static final String USERDATA_PREFECTURE_YAMAGATA = "山形県";
	public static final String USERDATA_PREFECTURE_FUKUSHIMA = "福島県";
	public static final String USERDATA_PREFECTURE_IBARAKI = "茨城県";
	public static final String USERDATA_PREFECTURE_TOCHIGI = "栃木県";
	public static final String USERDATA_PREFECTURE_GUNMA = "群馬県";
	public static final String USERDATA_PREFECTURE_SAITAMA = "埼玉県";
	public static final String USERDATA_PREFECTURE_CHIBA = "千葉県";
	public static final String USERDATA_PREFECTURE_TOKYO = "東京都";
	public static final String USERDATA_PREFECTURE_KANAGAWA = "神奈川県";
	public static final String USERDATA_PREFECTURE_NIIGATA = "新潟県";
	public static final String USERDATA_PREFECTURE_TOYAMA = "富山県";
	public static final String USERDATA_PREFECTURE_ISHIKAWA = "石川県";
	public static final String USERDATA_PREFECTURE_FUKUI = "福井県";
	public static final String USERDATA_PREFECTURE_YAMANASHI = "山梨県";
	public static final String USERDATA_PREFECTURE_NAGANO = "長野県";
	public static final String USERDATA_PREFECTURE_GIFU = "岐阜県";
	public static final String USERDATA_PREFECTURE_SHIZUOKA = "静岡県";
	public static final String USERDATA_PREFECTURE_AICHI = "愛知県";
	public static final String USERDATA_PREFECTURE_MIE = "三重県";
	public static final String USERDATA_PREFECTURE_SHIGA = "滋賀県";
	public static final String USERDATA_PREFECTURE_KYOTO = "京都府";
	public static final String USERDATA_PREFECTURE_OSAKA = "大阪府";
	public static final String USERDATA_PREFECTURE_HYOGO = "兵庫県";
	public static final String USERDATA_PREFECTURE_NARA = "奈良県";
	public static final String USERDATA_PREFECTURE_WAKAYAMA = "和歌山県";
	public static final String USERDATA_PREFECTURE_TOTTORI = "鳥取県";
	public static final String USERDATA_PREFECTURE_SHIMANE = "島根県";
	public static final String USERDATA_PREFECTURE_OKAYAMA = "岡山県";
	public static final String USERDATA_PREFECTURE_HIROSHIMA = "広島県";
	public static final String USERDATA_PREFECTURE_YAMAGUCHI = "山口県";
	public static final String USERDATA_PREFECTURE_TOKUSHIMA = "徳島県";
	public static final String USERDATA_PREFECTURE_KAGAWA = "香川県";
	public static final String USERDATA_PREFECTURE_EHIME = "愛媛県";
	public static final String USERDATA_PREFECTURE_KOCHI = "高知県";
	public static final String USERDATA_PREFECTURE_FUKUOKA = "福岡県";
	public static final String USERDATA_PREFECTURE_SAGA = "佐賀県";
	public static final String USERDATA_PREFECTURE_NAGASAKI = "長崎県";
	public static final String USERDATA_PREFECTURE_KUMAMOTO = "熊本県";
	public static final String USERDATA_PREFECTURE_OITA = "大分県";
	public static final String USERDATA_PREFECTURE_MIYAZAKI = "宮崎県";
	public static final String USERDATA_PREFECTURE_KAGOSHIMA = "鹿児島県";
	public static final String USERDATA_PREFECTURE_OKINAWA = "沖縄県";

	/**
	 * Key for an external identifier kept with the user data.
	 */
	public static final String USERDATA_KEY_EXTERNAL_ID = "exid"; // 格納する際にタグ名

	/**
	 * Same strings as the keys of PPLoggerCfgManager's default interval table, so passing one to
	 * getCfgInterval falls back to that default when nothing is saved.
	 */
	public static final String KEY_VL_USER_INTERVAL = "vl_user_interval";
	public static final String KEY_DELETE_CACHE_LOG_TASK_INTERVAL = "delete_cache_log_interval";
	public static final String KEY_CACHE_LOG_INTERVAL = "cache_log_interval";
	public static final String KEY_SEND_LOG_INTERVAL = "send_log_interval";
	public static final String KEY_VL_AREA_INTERVAL = "vl_area_interval";
	public static final String KEY_SEND_LOG_TASK_INTERVAL = "send_log_task_interval";

	/**
	 * Japanese display texts for the opt-in prompt and the settings screen.
	 */
	public static final String TEXT_OPTIN_TERM = "利用規約に同意する：";
	public static final String TEXT_OPTIN_BUTTON = "OK";
	public static final String TEXT_SETTING_USER_LOG = "ユーザログの取得";
	public static final String TEXT_SETTING_PRIVACY = "ユーザログ取得に関するプライバシーポリシー";
	public static final String TEXT_SETTING_TERM = "ユーザログ取得に関する利用規約";

	/**
	 * Labels for the settings screen's on/off toggle.
	 */
	public static final String TEXT_SETTING_TOGGLE_ON = "ON";
	public static final String TEXT_SETTING_TOGGLE_OFF = "OFF";

	/**
	 * Page locations for the opt-in privacy policy and for the settings screen's privacy policy
	 * and terms.
	 */
	public static final String URL_OPTIN_PRIVACY = "https://docs.example/logger/policy-android-1.0.html";
	public static final String URL_SETTING_PRIVACY = "http://app.example/tutorial/privacy.html";
	public static final String URL_SETTING_TERM = "http://app.example/tutorial/kiyaku.html";

}
