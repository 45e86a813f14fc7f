package com.android.alog;

/**
 * 端末情報を管理するクラス
 * 
 */
class DataTerminal {

	// ログバージョン
	private int mLogVersion;

	// OS名（固定）
	private String mOsName = "Android";

	// OSバージョン
	private String mOsVersion;

	// 機種名
	private String mModelName;

	// アプリケーション名
	private String mApplicationName;

	// アプリケーションバージョン
	private String mApplicationVersion;

	// SDKバージョン
	private String mSdkVersion;

	// GPS位置情報取得設定
	private int mEnableGps;

	/**
	 * コンストラクタ
	 */
	/* package */DataTerminal() {

	}

	/**
	 * All fields are overwritten together with no null checks. Until this runs, the getters return
	 * 0 or null.
	 */
	protected void setTerminalData(final int log_version, final String os_version, final String model_name, final String apliction_name, final String apliction_version, final String sdk_version,
			final int enable_gps) {
		mLogVersion = log_version;
		mOsVersion = os_version;
		mModelName = model_name;
		mApplicationName = apliction_name;
		mApplicationVersion = apliction_version;
		mSdkVersion = sdk_version;
		mEnableGps = enable_gps;
	}

	/**
	 * ログバージョン情報取得
	 * @return ログバージョン情報
	 */
	public int getLogVersion() {
		return mLogVersion;
	}

	/**
	 * OS名取得
	 * @return OS名
	 */
	public String getOsName() {
		return mOsName;
	}

	/**
	 * OSバージョン取得
	 * @return OSバージョン
	 */
	public String getOsVersion() {
		return mOsVersion;
	}

	/**
	 * モデル名取得
	 * @return モデル名
	 */
	public String getModelName() {
		return mModelName;
	}

	/**
	 * アプリケーション名取得
	 * @return アプリケーション名
	 */
	public String getApplicationName() {
		// Only the application name has a fallback; every other getter returns null exactly as
		// stored.
		if (null == mApplicationName) {
			return "dummy";
		}
		return mApplicationName;
	}

	/**
	 * アプリケーションバージョン取得
	 * @return アプリケーションバージョン
	 */
	public String getApplicationVersion() {
		return mApplicationVersion;
	}

	/**
	 * SDKバージョン取得
	 * @return SDKバージョン
	 */
	public String getSdkVersion() {
		return mSdkVersion;
	}

	/**
	 * GPS測位設定取得
	 * @return GPS測位設定
	 */
	public int getEnableGps() {
		return mEnableGps;
	}
}
