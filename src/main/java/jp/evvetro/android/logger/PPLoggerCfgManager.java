/*
 * Keeps the logger's settings in memory as string maps and persists every change through
 * LoggerSettingsStore, with defaults built from AppConfigStore flags and a built-in interval
 * table. getManager hands out one shared instance under SYNC_OBJ, rebuilding it on a version
 * change reported by VersionChecker, when the cached maps are missing, or after releaseManager.
 * Several getters read the saved sys or cfg map first and then fall back to the instance's default
 * map; setters write the map and then storage. The sys and cfg maps are static, so a rebuild
 * replaces them for every holder, while defaults and user data belong to the instance.
 */
package jp.evvetro.android.logger;

import android.Manifest;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jp.evvetro.android.constants.ConfigKeys;
import jp.evvetro.android.logger.data.prefs.VersionChecker;
import jp.evvetro.android.logger.settings.LoggerSettingsStore;
import jp.evvetro.android.storage.AppConfigStore;

/**
 * 各種設定の保存に対するインタフェースクラス
 */
public final class PPLoggerCfgManager {

	/**
	 * Store types passed to LoggerSettingsStore: TYPE_SYS holds the on/off switches read by
	 * getSysValue, TYPE_CFG the other settings and TYPE_USERDATA the user data map.
	 */
	private static final String TYPE_SYS = "sys";
	private static final String TYPE_CFG = "cfg";
	public static final String TYPE_USERDATA = "userdata";

	/**
	 * Booleans are stored as these strings; readers test VALUE_TRUE.equals, so any other text,
	 * including null, reads as false, except in getCfgPointMode.
	 */
	public static final String VALUE_TRUE = "true";
	public static final String VALUE_FALSE = "false";

	private static final String KEY_APP_AUTH_KEY = "app_auth_key";
	private static final String KEY_POINT_MODE = "point_mode";
	private static final String KEY_AREA_UPDATE = "area_update"; // 所在地情報のアップデートをするか
	public static final String KEY_LOGGER_ENABLE = "logger_enable";
	public static final String KEY_OPTIN = "optin";
	public static final String KEY_OPTIN_DISPLAY_FLAG = "optin_flag"; // optin表示済みを指すフラグ

	/**
	 * Replaced on every getManager call, so it holds the context of the latest caller.
	 */
	private Context mContext;

	/**
	 * デフォルト値のハッシュマップ
	 * データソースの有無、送信周期、所在地情報のアップデート有無を持つ
	 */
	private HashMap<String, String> mDefaultCfgHash;

	/**
	 * 保存済みのSYS値（true/false）
	 */
	private static HashMap<String, String> sSysHash;
	/**
	 * 保存済みのCFG値
	 */
	private static HashMap<String, String> sCfgHash;

	/**
	 * ユーザーデータを格納。
	 */
	private HashMap<String, String> mUserdataHash;

	/**
	 * Shared instance returned by getManager; null until the first call and again after
	 * releaseManager.
	 */
	private static PPLoggerCfgManager sManager;

	/**
	 * Lock for sManager, the static maps and every instance getter and setter.
	 */
	private static final Object SYNC_OBJ = new Object();

	/**
	 * 初期化
	 * @param context
	 */
	private PPLoggerCfgManager(Context context) {
		// mContext must be set before updateHash, which loads all maps from it.
		mContext = context;
		updateHash();
	}

	/**
	 * Throws IllegalArgumentException when INTERNET or RECEIVE_BOOT_COMPLETED is missing. When the
	 * vl_area flag is true, it also throws if neither coarse nor fine location is granted; one of
	 * the two is enough.
	 */
	private static void checkPermissions(Context context,
										 HashMap<String, Boolean> flagHash) throws IllegalArgumentException {
		// 必須Permission
		if (!PermissionChecker.hasPermission(context,
				Manifest.permission.INTERNET)) {
			throw new IllegalArgumentException("Permission INTERNET is not granted");
		}
		if (!PermissionChecker.hasPermission(context,
				Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
			throw new IllegalArgumentException("Permission PERMISSION_RECEIVE_BOOT_COMPLETED is not granted");
		}

		// flagHash must hold a vl_area entry; a missing one unboxes null and throws
		// NullPointerException.
		if (flagHash.get("vl_area")) {
			// 任意Permission - パーミッションがあるかどうかチェックする
			if (!PermissionChecker.hasPermission(context,
					Manifest.permission.ACCESS_COARSE_LOCATION)
					&& !PermissionChecker.hasPermission(context,
					Manifest.permission.ACCESS_FINE_LOCATION))
				throw new IllegalArgumentException(
						"Permission PERMISSION_ACCESS_COARSE_LOCATION or PERMISSION_ACCESS_FINE_LOCATION is not granted");
		}
	}

	/**
	 * アセットファイルからのcfg内容読み取り
	 * @param con
	 * @return cfgファイルの内容
	 */
	public static Properties getCfgFileContents(Context con, String cfgFileName) {
		// Never returns null: if the asset cannot be opened or read, the exception is swallowed
		// and the Properties may come back empty.
		Properties properties = new Properties();
		InputStream is = null;
		try {
			is = con.getResources().getAssets().open(cfgFileName);
			properties.load(is);
		} catch (IOException e) {

		} catch (Exception e) {
		} finally {
			// Closing in finally releases the stream on success and failure alike; a close error
			// is ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return properties;
	}

	/**
	 * ManagerClassを取得する
	 * @param context
	 * @return
	 */
	public static PPLoggerCfgManager getManager(Context context) {
		synchronized (SYNC_OBJ) {
			// Starts true, so a VersionChecker failure is treated like a version change and forces
			// a rebuild.
			boolean resetFlag = true;
			// バージョンが変わった場合はリセットする
			try {
				VersionChecker vc = new VersionChecker(context);
				resetFlag = vc.isVersionChanged();
			} catch (Exception e) {
			}

			// Reset path: call resetSysValue, empty the cached maps, then build a new instance
			// whose constructor reloads both maps from storage.
			if (resetFlag) {
				PPLoggerCfgManager.resetSysValue(context);

				// 保持しているハッシュをクリアし、新たにインスタンス生成する。
				if (sSysHash != null && sSysHash.size() > 0) {
					sSysHash.clear();
				}
				if (sCfgHash != null && sCfgHash.size() > 0) {
					sCfgHash.clear();
				}

				sManager = new PPLoggerCfgManager(context);
			} else {
				// Without a version change, the existing instance is kept unless the maps were
				// never loaded in this process.
				if (sCfgHash == null || sSysHash == null) {
					sManager = new PPLoggerCfgManager(context);
				}
			}

			// Covers releaseManager having nulled the instance while the static maps stayed
			// loaded; the context is then refreshed on whichever instance is returned.
			if (null == sManager) {
				sManager = new PPLoggerCfgManager(context);
			}

			//一応毎回実行。インスタンス変更時対策
			sManager.mContext = context;

			return sManager;
		}
	}

	/**
	 * デフォルト設定のロード
	 * @param context
	 * @return
	 */
	private static HashMap<String, String> loadDefaultCfgFile(Context context) {
		// Builds the default map. Each SYS_KEYS flag from AppConfigStore becomes "true" or
		// "false", each interval starts from DEFAULT_INTERVAL_HASH and AppConfigStore may override
		// it, and the area update flag is added last.
		HashMap<String, String> hash = new HashMap<String, String>();

		//パッケージ情報からのデフォルト設定
		HashMap<String, Boolean> datasourceStr = new HashMap<String, Boolean>();
		for (String key : ConfigKeys.SYS_KEYS) {
			datasourceStr.put(key, AppConfigStore.getAppConfigFlag(context, key));
		}
		new StringBuilder("updateDataSource#datasourceStr : ").append(datasourceStr);
		// If updateDataSource throws, some sys keys may be missing from the defaults, and
		// getSysValue then reads them as false.
		try {
			updateDataSource(context, datasourceStr, hash);
		} catch (Exception e) {
		}

		// 送信周期について
		for (Map.Entry<String, String> entry : DEFAULT_INTERVAL_HASH.entrySet()) {
			String key = entry.getKey();
			// Example: send_log_interval has the built-in "180", so 180 is the fallback given to
			// getIntervalOrDefault, and whatever it returns is stored as a string.
			long defaultValue = Long.valueOf(entry.getValue()).longValue();
			hash.put(key, String.valueOf(AppConfigStore.getIntervalOrDefault(context, key, defaultValue)));
		}

		// 住所情報収集関係
		hash.put(KEY_AREA_UPDATE, String.valueOf(AppConfigStore.isVlAreaUpdate(context)));

		return hash;
	}

	/**
	 * マネージャー解放
	 */
	public static void releaseManager() {
		// Drops only the instance; the static maps stay, so the next getManager builds a fresh
		// instance even without a version change.
		synchronized (SYNC_OBJ) {
			sManager = null;
		}
	}

	/**
	 * Counts the SYS_KEYS already saved and calls resetVersionFlag(false) only when all of them
	 * are saved; with three keys and two saved, nothing happens. VersionChecker failures are
	 * ignored.
	 */
	public static void resetSysValue(Context c) {
		synchronized (SYNC_OBJ) {
			int setCount = 0;
			for (String key : ConfigKeys.SYS_KEYS) {
				if (LoggerSettingsStore.isSet(c, key)) {
					setCount++;
				}
			}

			// 全て設定された時だけリセット
			if (ConfigKeys.SYS_KEYS.length == setCount) {
				try {
					VersionChecker vc = new VersionChecker(c);
					vc.resetVersionFlag(false);
				} catch (Exception e) {
				}
			}
		} // synchronized
	}

	private static void updateDataSource(Context context,
                                         HashMap<String, Boolean> datasourceStr, HashMap<String, String> hash)
            throws Exception {

		try {
			// Permission failures are swallowed, so the flags are copied even when a permission is
			// missing.
			checkPermissions(context, datasourceStr);
		} catch (Exception e) {

		}

		// sysのキーをハッシュに登録(読み込み用)
		for (String key : ConfigKeys.SYS_KEYS) {
			// Each key must be present in datasourceStr; a missing one unboxes null and throws,
			// and loadDefaultCfgFile catches that.
			hash.put(key, datasourceStr.get(key) ? VALUE_TRUE : VALUE_FALSE);
		}
	}

	private void updateHash() {
		// Defaults load first. The two static maps are then replaced, so holders of an older
		// instance also see the newly loaded values.
		mDefaultCfgHash = loadDefaultCfgFile(mContext);
		sSysHash = LoggerSettingsStore.load(mContext, TYPE_SYS);
		sCfgHash = LoggerSettingsStore.load(mContext, TYPE_CFG);
	}

	/********************** 編集メソッド群 *********************/

	/**
	 * AppAuthKeyを取得する
	 *
	 * @return AppAuthKeyを返す
	 */
	public final String getAppAuthKey() {
		synchronized (SYNC_OBJ) {
			// Saved value first, then the default map; returns null when neither has the key.
			String appAuthKey = sCfgHash.get(KEY_APP_AUTH_KEY);
			if (appAuthKey == null) {
				appAuthKey = mDefaultCfgHash.get(KEY_APP_AUTH_KEY);
			}
			return appAuthKey;
		}
	}

	/**
	 * Saved flag, else the default flag, else false.
	 */
	public final boolean getCfgAreaUpdate() {
		synchronized (SYNC_OBJ) {
			String strValue = sCfgHash.get(KEY_AREA_UPDATE);
			if (strValue == null && mDefaultCfgHash != null) {
				strValue = mDefaultCfgHash.get(KEY_AREA_UPDATE);
			}
			if (strValue != null) {
				return VALUE_TRUE.equals(strValue);
			}
			return false;
		}
	}

	/**
	 * 送信周期を取得する
	 *
	 * @param key
	 * @return int
	 */
	public final int getCfgInterval(String key) {
		// Takes the saved string, else the default, and parses it as an int after trimming.
		// Example: with nothing saved for vl_area_interval, the default "15" returns 15. Missing
		// or unparseable text returns 0, as does a saved long above the int range.
		synchronized (SYNC_OBJ) {
			int value = 0;
			String valueStr = sCfgHash.get(key);
			if (valueStr == null) {
				valueStr = mDefaultCfgHash.get(key);
			}

			if (valueStr != null) {
				try {
					value = Integer.parseInt(valueStr.trim());
				} catch (Exception e) {

				}
			}
			return value;
		}
	}

	/**
	 * ポイントモードを取得する（未設定時はtrue）
	 *
	 * @return
	 */
	public final boolean getCfgPointMode() {
		// Unlike the other flags, an unset point mode reads as true.
		synchronized (SYNC_OBJ) {
			String value = sCfgHash.get(KEY_POINT_MODE);
			if (value == null && mDefaultCfgHash != null) {
				value = mDefaultCfgHash.get(KEY_POINT_MODE);
			}
			if (value != null) {
				return VALUE_TRUE.equals(value);
			}
			return true;
		}
	}

	/**
	 * Reads only saved cfg values, with no default fallback; missing or unparseable text gives 0.
	 */
	public final long getLongTypeValue(String key) {
		synchronized (SYNC_OBJ) {
			long value = 0;
			String valueStr = sCfgHash.get(key);
			if (valueStr != null) {
				try {
					value = Long.parseLong(valueStr.trim());
				} catch (Exception e) {
				}
			}
			return value;
		}
	}

	/**
	 * optin表示フラグを取得。
	 *
	 * @param key
	 * @return
	 */
	public final boolean getOptinDisplayFlag(String key) {
		// Reads only saved cfg values; an unsaved key reads as false.
		synchronized (SYNC_OBJ) {
			boolean returnFlag = false;
			String strValue = sCfgHash.get(key);
			if (strValue != null) {
				returnFlag = VALUE_TRUE.equals(strValue);
			}
			return returnFlag;
		}
	}

	/**
	 * sysValueの取得
	 *
	 * @param key
	 * @return
	 */
	public final boolean getSysValue(String key) {
		synchronized (SYNC_OBJ) {
			String valueStr = sSysHash.get(key);
			boolean returnFlag = true;
			if (valueStr == null) {
				valueStr = mDefaultCfgHash.get(key);
			}

			// A key missing from both maps gives null, which reads as false, so the initial true
			// never survives.
			returnFlag = VALUE_TRUE.equals(valueStr);

			return returnFlag;
		}
	}

	/**
	 * ユーザーデータ
	 *
	 * @return
	 */
	public final String getUserData(String key) {
		synchronized (SYNC_OBJ) {
			// User data loads lazily on first access and is then cached in this instance.
			if (mUserdataHash == null) {
				mUserdataHash = LoggerSettingsStore.load(mContext, TYPE_USERDATA);
			}
			return mUserdataHash.get(key);
		}
	}

	public final HashMap<String, String> getUserDataHash() {
		synchronized (SYNC_OBJ) {
			if (mUserdataHash == null) {
				mUserdataHash = LoggerSettingsStore.load(mContext, TYPE_USERDATA);
			}
			// Returns a copy, so callers can change it without touching the cache.
			return new HashMap<>(mUserdataHash);
		}
	}

	public final void setAppAuthKey(String authKey) {
		synchronized (SYNC_OBJ) {
			// Memory is updated before storage, so later reads see the new key at once.
			sCfgHash.put(KEY_APP_AUTH_KEY, authKey);
			LoggerSettingsStore.save(mContext, TYPE_CFG, KEY_APP_AUTH_KEY, authKey);
		} // sync
	}

	public final void setCfgAreaUpdate(boolean flag) {
		synchronized (SYNC_OBJ) {
			String strValue = flag ? VALUE_TRUE : VALUE_FALSE;
			sCfgHash.put(KEY_AREA_UPDATE, strValue);
			LoggerSettingsStore.save(mContext, TYPE_CFG, KEY_AREA_UPDATE, strValue);
		} // sync
	}

	/**
	 * 送信周期を設定する
	 *
	 * @param key
	 * @param min
	 */
	public final void setCfgInterval(String key, long min) {
		synchronized (SYNC_OBJ) {
			// Stored as a decimal string; getCfgInterval parses it back as an int.
			String value = String.valueOf(min);
			sCfgHash.put(key, value);
			LoggerSettingsStore.save(mContext, TYPE_CFG, key, value);
		} // sync
	}

	/**
	 * ポイントモードを設定する
	 *
	 * @param flag
	 */
	public final void setCfgPointMode(boolean flag) {
		synchronized (SYNC_OBJ) {
			String valueStr = flag ? VALUE_TRUE : VALUE_FALSE;
			sCfgHash.put(KEY_POINT_MODE, valueStr);
			LoggerSettingsStore.save(mContext, TYPE_CFG, KEY_POINT_MODE, valueStr);
		} // sync
	}

	public final void setLongTypeValue(String key, long value) {
		synchronized (SYNC_OBJ) {
			String valueStr = String.valueOf(value);
			sCfgHash.put(key, valueStr);
			LoggerSettingsStore.save(mContext, TYPE_CFG, key, valueStr);
		} // sync
	}

	/**
	 * optin表示フラグを設定する。
	 *
	 * @param key
	 * @param flag
	 */
	public final void setOptinDisplayFlag(String key, boolean flag) {
		synchronized (SYNC_OBJ) {
			String strValue = flag ? VALUE_TRUE : VALUE_FALSE;
			sCfgHash.put(key, strValue);

			LoggerSettingsStore.save(mContext, TYPE_CFG, key, strValue);
		}
	}

	/**
	 * sysValueの設定
	 *
	 * @param key
	 * @param isSet
	 * @throws IllegalArgumentException
	 */
	public final void setSysValue(String key, boolean isSet)
			throws IllegalArgumentException {
		synchronized (SYNC_OBJ) {
			//vl_areaを設定する場合、位置情報のパーミッションチェック
			if ("vl_area".equals(key)) {
				if (!PermissionChecker.hasPermission(mContext,
						Manifest.permission.ACCESS_FINE_LOCATION)
						&& !PermissionChecker
						.hasPermission(
								mContext,
								Manifest.permission.ACCESS_COARSE_LOCATION)) {
					throw new IllegalArgumentException(
							"Permission PERMISSION_ACCESS_COARSE_LOCATION or PERMISSION_ACCESS_FINE_LOCATION is not granted");
				}
			}

			String valueStr = isSet ? VALUE_TRUE : VALUE_FALSE;
			sSysHash.put(key, valueStr);
			LoggerSettingsStore.save(mContext, TYPE_SYS, key, valueStr);
		} // sync
	}

	/**
	 * ユーザーデータ
	 */
	public final void setUserData(String key, String value) {
		synchronized (SYNC_OBJ) {
			// If user data is not loaded yet, only storage is written; the next getter loads it
			// from there, new value included.
			if (mUserdataHash != null) {
				mUserdataHash.put(key, value);
			}
			LoggerSettingsStore.save(mContext, TYPE_USERDATA, key, value);
		} // sync
	}

	/********************** private群 *********************/

	// 送信周期等のデフォルト値
	private static final HashMap<String, String> DEFAULT_INTERVAL_HASH = new HashMap<String, String>() {

		// Present because the default table is an anonymous subclass of HashMap, which is
		// Serializable.
		private static final long serialVersionUID = 6103509116585902018L;

		{
			// Built-in interval defaults kept as strings; loadDefaultCfgFile parses each one as a
			// long, so every value must be numeric.
			put("vl_user_interval", "1440");

			put("delete_cache_log_interval", "180");

			put("cache_log_interval", "43200");

			put("send_log_interval", "180");

			put("vl_area_interval", "15");

			put("send_log_task_interval", "1440");
		}
	};
}
