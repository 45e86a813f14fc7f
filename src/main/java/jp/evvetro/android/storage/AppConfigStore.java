/*
 * Reads and writes the app configuration held in the "pp_app_config" preference file.
 * saveAppConfigData walks a received AppConfig and, for each key, uses the SettingState recorded
 * in its map to decide between writing the value, deleting the key or leaving it as is. Numeric
 * values pass range checks, and some are raised to a floor or converted to minutes before storage.
 * The getters read the same keys back with fixed defaults, and many return a fixed value when
 * context is null without touching preferences. getIntervalOrDefault is the reader for the two
 * interval values stored in minutes.
 */
package jp.evvetro.android.storage;

import android.content.Context;

import java.util.HashMap;

import jp.evvetro.android.config.AppConfig;

/**
 * アプリ設定値関連管理
 */
public final class AppConfigStore {

	/**
	 * 現在地の精度を取得
	 */
	public static int getLocAccuracy(Context context) {

		// The default of 60 is used both when context is null and when nothing is stored.
		int locAccuracy = 60;
		if (context == null) {

			return locAccuracy;
		}

		locAccuracy = PreferenceUtils.getInt2(context, "pp_app_config", "loc_accuracy", locAccuracy);

		return locAccuracy;
	}

	/**
	 * 現在地の許容時間(ミリ秒)を取得
	 */
	public static long getLocTimestamp(Context context) {

		// The stored value is in seconds and is converted to milliseconds with long arithmetic, so
		// the default of 60 gives 60000.
		int locTimestamp = 60;
		if (context == null) {

			return locTimestamp * 1000L;
		}

		locTimestamp = PreferenceUtils.getInt2(context, "pp_app_config", "loc_timestamp", locTimestamp);

		return locTimestamp * 1000L;
	}

	/**
	 * 設定値超過リセット日付を取得
	 */
	public static long getConfigLimitResetDateTime(Context context) {

		return PreferenceUtils.getLongOrZero(context, "pp_app_config", "pp_config_limit_reset_date_time");
	}
	
	/**
	 * 可変間隔ポーリング設定値を取得(設定値で受け取った値はそのままの単位)
	 */
	public static long getIntervalOrDefault(Context context, String prefKey, long defaultValue) {

		// Maps the caller's key to the preference key that saveAppConfigData writes. Both mapped
		// values are stored in minutes, so callers receive minutes. Unknown keys return
		// defaultValue without reading preferences.
		String configKey;
		switch (prefKey) {
			case "vl_area_interval":
				configKey = "vl_area_get_interval";

				break;
			case "send_log_task_interval":
				configKey = "vl_log_send_interval";
				
				break;
			default:
				
				return defaultValue;
		}
		
		return PreferenceUtils.getLong2(context, "pp_app_config", configKey, defaultValue);
	}
	
	/**
	 * Writes an int only for SET_VALUE when valuePolicy is true, so an out-of-range value leaves
	 * the previously stored value in place. NULL_VALUE deletes the key, and any other state leaves
	 * it untouched. appConfigMap must contain key, because switching on a null enum throws
	 * NullPointerException.
	 */
	private static void saveIntSetting(Context context, HashMap<String, AppConfig.SettingState> appConfigMap, String key, int value, boolean valuePolicy) {

		switch (appConfigMap.get(key)) {
			case SET_VALUE:
				if (valuePolicy) {

					PreferenceUtils.putInt(context, "pp_app_config", key, value);
				}
				
				break;
			case NULL_VALUE:
				PreferenceUtils.removeKey(context, "pp_app_config", key);
				
				break;
			default:
				
				break;
		}
	}

	/**
	 * Same rules as saveIntSetting, but stores a long.
	 */
	private static void saveLongSetting(Context context, HashMap<String, AppConfig.SettingState> appConfigMap, String key, long value, boolean valuePolicy) {

		switch (appConfigMap.get(key)) {
			case SET_VALUE:
				if (valuePolicy) {

					PreferenceUtils.putLong(context, "pp_app_config", key, value);
				}
				
				break;
			case NULL_VALUE:
				PreferenceUtils.removeKey(context, "pp_app_config", key);
				
				break;
			default:
				
				break;
		}
	}
	
	/**
	 * Decides by the state of appConfigKey but writes to prefKey, so a derived flag follows the
	 * presence or absence of its source setting. Booleans get no range check.
	 */
	private static void saveBooleanSettingAs(Context context, HashMap<String, AppConfig.SettingState> appConfigMap, String appConfigKey, String prefKey, boolean value) {
		
		switch (appConfigMap.get(appConfigKey)) {
			case SET_VALUE:
				PreferenceUtils.putBoolean(context, "pp_app_config", prefKey, value);

				break;
			case NULL_VALUE:
				PreferenceUtils.removeKey(context, "pp_app_config", prefKey);
				
				break;
			default:
				
				break;
		}
	}
	
	private static void saveBooleanSetting(Context context, HashMap<String, AppConfig.SettingState> appConfigMap, String key, boolean value) {
		
		switch (appConfigMap.get(key)) {
			case SET_VALUE:
				PreferenceUtils.putBoolean(context, "pp_app_config", key, value);

				break;
			case NULL_VALUE:
				PreferenceUtils.removeKey(context, "pp_app_config", key);
				
				break;
			default:
				
				break;
		}
	}
	
	/**
	 * アプリコンフィグデータを保存(status_code は例外でデータがあれば保存)
	 */
	public static void saveAppConfigData(Context context, AppConfig appConfig) {

		// Every key passed below is looked up in this map, so the map must carry a state for each
		// of them or the switch throws.
		HashMap<String, AppConfig.SettingState> appConfigMap = appConfig.getSettingStateMap();
		
		// status_code is written whenever its state is SET_VALUE, with no range check.
		saveIntSetting(context, appConfigMap, "status_code", appConfig.getStatusCode(), true);

		switch (appConfigMap.get("created")) {
			case SET_VALUE:
				PreferenceUtils.putString(context, "pp_app_config", "created", appConfig.getCreated());
				break;
			case NULL_VALUE:
				PreferenceUtils.removeKey(context, "pp_app_config", "created");
				break;
			default:

				break;
		}

		int s3ListUpdateInterval = appConfig.getS3ListUpdateInterval();
		
		// The range check uses the raw value, while the stored value is raised to at least 900.
		// For example, 300 passes the 60..604800 check and stores 900, while 30 or 700000 fail and
		// leave the old value.
		saveIntSetting(context, appConfigMap, "s3_list_update_interval", (900 > s3ListUpdateInterval) ? 900 : s3ListUpdateInterval, (60 <= s3ListUpdateInterval) && (604800 >= s3ListUpdateInterval));

		saveBooleanSetting(context, appConfigMap, "stop", appConfig.isStop());

		saveBooleanSetting(context, appConfigMap, "beacon_stop", appConfig.isBeaconStop());
		
		saveBooleanSetting(context, appConfigMap, "geoarea_stop", appConfig.isGeoareaStop());

		saveBooleanSetting(context, appConfigMap, "wifi_stop", appConfig.isWifiStop());

		saveBooleanSetting(context, appConfigMap, "time_push_stop", appConfig.isTimePushStop());

		saveBooleanSetting(context, appConfigMap, "ppm2_error", appConfig.isPpm2Error());

		// The limit is stored with no range check, and the following call derives
		// pp_geoarea_detect_limit_enable from it. A limit of 5 stores true, 0 or less stores
		// false, and a removed limit removes the flag too.
		saveIntSetting(context, appConfigMap, "geoarea_detect_limit", appConfig.getGeoareaDetectLimit(), true);
		
		// 利用判定フラグ保存
		saveBooleanSettingAs(context, appConfigMap, "geoarea_detect_limit", "pp_geoarea_detect_limit_enable", 0 < appConfig.getGeoareaDetectLimit());
		
		saveBooleanSetting(context, appConfigMap, "polygon_enable", appConfig.isPolygonEnable());

		// Uses the same pairing as the geoarea limit: pp_beacon_detect_limit_enable becomes true
		// only for a limit above zero.
		saveIntSetting(context, appConfigMap, "beacon_detect_limit", appConfig.getBeaconDetectLimit(), true);

		// 利用判定フラグ保存
		saveBooleanSettingAs(context, appConfigMap, "beacon_detect_limit", "pp_beacon_detect_limit_enable", 0 < appConfig.getBeaconDetectLimit());

		saveBooleanSetting(context, appConfigMap, "ppm2_ibeacon_visit", appConfig.isPpm2IbeaconVisit());
		
		saveBooleanSetting(context, appConfigMap, "ppm2_ibeacon_tag_visit", appConfig.isPpm2IbeaconTagVisit());

		saveBooleanSetting(context, appConfigMap, "ppm2_ppbeacon_visit", appConfig.isPpm2PpbeaconVisit());

		saveBooleanSetting(context, appConfigMap, "ppm2_ppbeacon_tag_visit", appConfig.isPpm2PpbeaconTagVisit());

		saveBooleanSetting(context, appConfigMap, "ppm2_location", appConfig.isPpm2Location());

		saveBooleanSetting(context, appConfigMap, "to_be_location", appConfig.isToBeLocation());

		int toBeLocationLogWifiRssiThreshold = appConfig.getToBeLocationLogWifiRssiThreshold();
		
		// Accepted only between -100 and 0 inclusive, so -120 or 5 leaves the stored threshold
		// unchanged.
		saveIntSetting(context, appConfigMap, "to_be_location_log_wifi_rssi_threshold", toBeLocationLogWifiRssiThreshold, (-100 <= toBeLocationLogWifiRssiThreshold) && (0 >= toBeLocationLogWifiRssiThreshold));

		saveBooleanSetting(context, appConfigMap, "ppm2_wifi_visit", appConfig.isPpm2WifiVisit());

		saveBooleanSetting(context, appConfigMap, "ppm2_wifi_tag_visit", appConfig.isPpm2WifiTagVisit());

		saveBooleanSetting(context, appConfigMap, "ppm2_wifi_detect", appConfig.isPpm2WifiDetect());

		int sendLogInterval = appConfig.getSendLogInterval();

		// The range 0..86400 is checked on the raw value, then values below 900 are stored as 900.
		// For example, 0 passes and stores 900, while 90000 is rejected.
		saveIntSetting(context, appConfigMap, "send_log_interval", (900 > sendLogInterval) ? 900 : sendLogInterval, (sendLogInterval >= 0) && (sendLogInterval <= 86400));

		int cacheLogLifetime = appConfig.getCacheLogLifetime();

		// Accepted only from 86400 to 7776000 inclusive, with no clamping.
		saveIntSetting(context, appConfigMap, "cache_log_lifetime", cacheLogLifetime, (86400 <= cacheLogLifetime) && (7776000 >= cacheLogLifetime));

		saveBooleanSetting(context, appConfigMap, "vl_user", appConfig.isVlUser());

		saveBooleanSetting(context, appConfigMap, "vl_area", appConfig.isVlArea());

		saveBooleanSetting(context, appConfigMap, "vl_error", appConfig.isVlError());

		int vlAreaGetInterval = appConfig.getVlAreaGetInterval();
		// The range is checked before clamping, and the stored number is in minutes via integer
		// division. For example, 1800 stores 30, 600 stores 900/60 = 15, 1000 stores 16, and 30 is
		// rejected.
		boolean isEnableVlAreaGetInterval = (60 <= vlAreaGetInterval) && (86400 >= vlAreaGetInterval);
		vlAreaGetInterval = 900 > vlAreaGetInterval ? 900 : vlAreaGetInterval;
		// 分へ移送
		saveLongSetting(context, appConfigMap, "vl_area_get_interval", vlAreaGetInterval / 60, isEnableVlAreaGetInterval);

		int vlLogSendInterval = appConfig.getVlLogSendInterval();
		// Uses the same conversion as the area interval, but the lower bound is 0: 0 stores 15
		// minutes and 86400 stores 1440.
		boolean isEnableVlLogSendInterval = (0 <= vlLogSendInterval) && (86400 >= vlLogSendInterval);
		vlLogSendInterval = 900 > vlLogSendInterval ? 900 : vlLogSendInterval;
		// 分へ移送
		saveLongSetting(context, appConfigMap, "vl_log_send_interval", vlLogSendInterval / 60, isEnableVlLogSendInterval);

		saveBooleanSetting(context, appConfigMap, "vl_area_update", appConfig.isVlAreaUpdate());

		// Negative accuracy and timestamp values are not written, while zero is accepted.
		int locAccuracy = appConfig.getLocAccuracy();
		saveIntSetting(context, appConfigMap, "loc_accuracy", locAccuracy, locAccuracy >= 0);

		int locTimestamp = appConfig.getLocTimestamp();
		saveIntSetting(context, appConfigMap, "loc_timestamp", locTimestamp, locTimestamp >= 0);

		new StringBuilder("[PPAppConfigSharedPreferences][saveAppConfigData] vl_area_get_interval:").append(getIntervalOrDefault(context, "vl_area_interval", 15L));

		new StringBuilder("[PPAppConfigSharedPreferences][saveAppConfigData] vl_log_send_interval:").append(getIntervalOrDefault(context, "send_log_task_interval", 1440L));
	}
	
	/**
	 * アプリコンフィグフラグを取得
	 */
	public static boolean getAppConfigFlag(Context context, String key) {

		// Any key that is not stored reads as true.
		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", key, true);	
	}
	
	/**
	 * アプリコンフィグジオエリア制限を取得
	 */
	public static int getGeoareaDetectLimit(Context context) {

		return PreferenceUtils.getInt2(context, "pp_app_config", "geoarea_detect_limit", 0);
	}

	/**
	 * アプリコンフィグビーコン制限を取得
	 */
	public static int getBeaconDetectLimit(Context context) {

		return PreferenceUtils.getInt2(context, "pp_app_config", "beacon_detect_limit", 0);
	}
	
	/**
	 * アプリコンフィグオブジェクト(ポリゴン有効/無効フラグ)を取得
	 */
	public static boolean isPolygonEnabled(Context context) {

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "polygon_enable", true);
	}
	
	/**
	 * ジオエリアの回数制限の有効有無取得
	 */
	public static boolean isGeoareaDetectLimitEnabled(Context context) {

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "pp_geoarea_detect_limit_enable", false);
	}

	/**
	 * ジオエリアの回数制限値(現在の)を取得
	 */
	public static int getGeoareaDetectCount(Context context) {

		return PreferenceUtils.getInt2(context, "pp_app_config", "pp_geoarea_detect_count", 0);
	}

	/**
	 * ビーコンの回数制限の有効有無取得
	 */
	public static boolean isBeaconDetectLimitEnabled(Context context) {

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "pp_beacon_detect_limit_enable", false);
	}

	/**
	 * ビーコンの回数制限値(現在の)を取得
	 */
	public static int getBeaconDetectCount(Context context) {

		return PreferenceUtils.getInt2(context, "pp_app_config", "pp_beacon_detect_count", 0);
	}

	/**
	 * S3リストの取得間隔を取得
	 */
	public static long getS3ListUpdateInterval(Context context) {

		// The null-context fallback of 10800000 equals the stored default of 10800 seconds in
		// milliseconds.
		if (context == null) {

			// 3時間
			return 3 * 60 * 60 * 1000;
		}

		int s3ListUpdateInterval = PreferenceUtils.getInt2(context, "pp_app_config", "s3_list_update_interval", 10800);

		// Multiplied in int arithmetic. The largest value saveAppConfigData accepts, 604800, gives
		// 604800000, which still fits in an int before widening to long.
		return s3ListUpdateInterval * 1000;
	}

	/**
	 * PPM2 の機能 PP-IBEACON-VISIT が有効かどうかを取得
	 */
	public static boolean isPpm2IbeaconVisit(Context context) {
		
		// For the iBeacon and PP-beacon visit flags, a missing key reads as true but a null
		// context gives false. The Wi-Fi flags below default to false in both cases.
		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "ppm2_ibeacon_visit", true);
	}
	
	/**
	 * PPM2 の機能 PP-IBEACON-TAG-VISIT が有効かどうかを取得
	 */
	public static boolean isPpm2IbeaconTagVisit(Context context) {

		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "ppm2_ibeacon_tag_visit", true);
	}

	/**
	 * PPM2 の機能 PP-PPBEACON-VISIT が有効かどうかを取得
	 */
	public static boolean isPpm2PpbeaconVisit(Context context) {

		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "ppm2_ppbeacon_visit", true);
	}

	/**
	 * PPM2 の機能 PP-PPBEACON-TAG-VISIT が有効かどうかを取得
	 */
	public static boolean isPpm2PpbeaconTagVisit(Context context) {

		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "ppm2_ppbeacon_tag_visit", true);
	}

	/**
	 * PPM2 の機能 PP-WIFI-VISIT が有効かどうかを取得
	 */
	public static boolean isPpm2WifiVisit(Context context) {

		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "ppm2_wifi_visit", false);
	}

	/**
	 * PPM2 の機能 PP-WIFI-TAG-VISIT が有効かどうかを取得
	 */
	public static boolean isPpm2WifiTagVisit(Context context) {

		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "ppm2_wifi_tag_visit", false);
	}

	/**
	 * PPM2 の機能 PP-WIFI-DETECT が有効かどうかを取得
	 */
	public static boolean isPpm2WifiDetect(Context context) {

		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "ppm2_wifi_detect", false);
	}

	/**
	 * PPM2 の機能 PP-LOCATION が有効かどうかを取得
	 */
	public static boolean isPpm2Location(Context context) {
		
		// Location and To-Be location return true both for a null context and for a missing key.
		if (context == null) {

			return true;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "ppm2_location", true);
	}

	/**
	 * To-Be 位置情報が有効かどうかを取得
	 */
	public static boolean isToBeLocation(Context context) {

		if (context == null) {

			return true;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "to_be_location", true);
	}

	/**
	 * 送信間隔を取得
	 */
	public static long getSendLogInterval(Context context) {

		// A null context and the stored default both give 86400 seconds, returned as 86400000
		// milliseconds.
		if (context == null) {

			// 1日
			return 24 * 60 * 60 * 1000L;
		}

		int sendLogInterval = PreferenceUtils.getInt2(context, "pp_app_config", "send_log_interval", 86400);

		return sendLogInterval * 1000L;
	}

	/**
	 * エリア更新
	 */
	public static boolean isVlAreaUpdate(Context context) {

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "vl_area_update", false);
	}

	/**
	 * システム全体の停止有効化取得
	 */
	public static boolean isStop(Context context) {

		// The stop flags default to false for a null context and for a missing key, so nothing is
		// stopped until the setting arrives.
		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "stop", false);
	}
	
	/**
	 * ビーコン停止有効化フラグを取得
	 */
	public static boolean isBeaconStop(Context context) {

		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "beacon_stop", false);
	}
	
	/**
	 * ジオエリア停止有効化フラグを取得
	 */
	public static boolean isGeoareaStop(Context context) {

		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "geoarea_stop", false);
	}

	/**
	 * WiFi停止有効化フラグを取得
	 */
	public static boolean isWifiStop(Context context) {

		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "wifi_stop", false);
	}

	/**
	 * 時間指定プッシュ停止有効化フラグを取得
	 */
	public static boolean isTimePushStop(Context context) {

		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "time_push_stop", false);
	}

	/**
	 * PPM2 エラーが有効かどうかを取得
	 */
	public static boolean isPpm2Error(Context context) {

		// A null context gives false, while a missing key gives true.
		if (context == null) {

			return false;
		}

		return PreferenceUtils.getBooleanOrDefault(context, "pp_app_config", "ppm2_error", true);
	}
}
