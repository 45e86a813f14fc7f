package com.android.alog;

/**
 * アップロードとDB登録に利用するログ形式のクラス
 */
class DataAlogOutput {
    private String mLog;        // ログデータ
    private String mLogID;      // ログID

    /**
     * コンストラクタ
     *
     * @param logID ログID
     * @param log   アップロードするログデータ
     */
    public DataAlogOutput(String logID, String log) {
        // Both values are kept exactly as given, and there are no setters, so they never change
        // afterwards.
        mLogID = logID;
        mLog = log;
    }

    /**
     * ログデータ取得
     *
     * @return ログデータ
     */
    public String getLog() {
        return mLog;
    }

    /**
     * ログID取得
     *
     * @return ログID
     */
    public String getLogID() {
        return mLogID;
    }
}
