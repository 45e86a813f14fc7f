/*
 * Gathers the parts of one log capture, terminal, location, pressure, download and communication
 * list, in public fields, together with private flags that decide which incoming events are kept.
 * Four event methods act only while the logging flag is on and the pressure setter only while the
 * location-logging flag is on, so setLogging and setLocationLogging must be switched on before
 * those events are recorded. Download-end and result methods pass the download's result to the
 * communication list. isCollectData then reports whether both the download data and the list say
 * their data was collected.
 */
package com.android.alog;

import android.content.Context;

/**
 * 個々のログデータ情報を管理する
 */
class DataCollection {
    /**
     * Label passed to every DebugLog call in this class.
     */
    private static final String TAG = "DataCollection";       // ログ出力用TAG

    /**
     * These parts are public, so callers may read or replace them directly; five are created in
     * the constructor.
     */
    public DataTerminal mTerminalData;        // 端末情報
    public DataLocation mLocationData;        // 位置情報
    /**
     * Stays null until code outside this class assigns it, since nothing here sets it; callers
     * must check for null.
     */
    public DataLocation mGPSLocationData;     // GPSの位置情報
    public DataPressure mPressureData;        // 気圧情報
    public DataDownload mDownloadData;        // 処理情報
    public DataCommunicationList mCommunicationList;  // 通信系情報リスト

    /**
     * Read only by setPressure; there is no getter.
     */
    private boolean mLocationLogging;     // 位置情報取得中フラグ
    /**
     * Gates setConnectionStart, setConnectionEnd, setDownloadDSize and addCommunicationData.
     */
    private boolean mLogging;             // ログ採取中フラグ
    /**
     * Set once any accepted communication entry reports a hand-down; nothing in this class clears
     * it.
     */
    private boolean mHanddown;            // ハンドダウン有無フラグ
    private int mLogType;                 // ログ種別

    /**
     * コンストラクタ
     */
    public DataCollection() {
        mTerminalData = new DataTerminal();
        mLocationData = new DataLocation();
        mGPSLocationData = null;
        mPressureData = new DataPressure();
        mDownloadData = new DataDownload();
        mCommunicationList = new DataCommunicationList();
        mLocationLogging = false;
        mLogging = false;
        mHanddown = false;
        // Both flags start off, so no gated event is kept until they are switched on.
        mLogType = 0;
    }

    /**
     * ログ採取中フラグ取得
     *
     * @return ログ採取状態
     */
    public boolean getLogging() {
        return mLogging;
    }

    /**
     * ログ採取中フラグ設定
     *
     * @param logging ログ採取状態
     */
    public void setLogging(boolean logging) {
        // Turning this off makes the four gated methods ignore later calls, while setDownloadEnd,
        // setResult and addEndCommunicationData still act.
        mLogging = logging;
    }

    /**
     * 位置情報取得中フラグ設定
     *
     * @param locationlogging 位置情報取得状態
     */
    public void setLocationLogging(boolean locationlogging) {
        mLocationLogging = locationlogging;
    }

    /**
     * 端末情報セット
     *
     * @param logVersion         ログバージョン
     * @param osVersion          osバージョン
     * @param modelName          端末ID
     * @param applicationName    アプリケーション名
     * @param applicationVersion アプリケーションバージョン
     * @param sdkVersion         SDKバージョン
     * @param enableGps          GPS設定
     */
    public void setTerminalData(int logVersion, String osVersion, String modelName,
                                String applicationName, String applicationVersion,
                                String sdkVersion, int enableGps) {
        // Values are forwarded unchanged to the terminal part, then echoed to the debug log.
        mTerminalData.setTerminalData(
                logVersion, osVersion, modelName, applicationName, applicationVersion,
                sdkVersion, enableGps);

        DebugLog.debugLog(TAG, "TerminalData"
                + ": logVersion=" + logVersion
                + " osVersion=" + osVersion
                + " modelName=" + modelName
                + " applicationName=" + applicationName
                + " applicationVersion=" + applicationVersion
                + " sdkVersion=" + sdkVersion
                + " enableGps=" + enableGps
        );
    }

    /**
     * 気圧情報設定
     *
     * @param pressureData 気圧情報
     */
    public void setPressure(PressureData pressureData) {
        // Pressure samples are dropped unless location logging is on, whatever the value of
        // mLogging.
        if (!mLocationLogging) {
            return;
        }

        mPressureData.setPressureLogData(pressureData);
    }

    /**
     * ダウンロード開始イベント
     *
     * @param startConnectionTime ダウンロード開始時間
     */
    public void setConnectionStart(long startConnectionTime) {
        // Start events arriving while not logging are ignored and not logged.
        if (!mLogging) {
            return;
        }

        mDownloadData.setConnectionStart(startConnectionTime);

        DebugLog.debugLog(TAG, "DownloadData"
                + ": startConnectionTime=" + startConnectionTime
        );
    }

    /**
     * ダウンロード終了イベント
     *
     * @param endConnectionTime 通信終了時間 ミリ秒
     * @return true:ログ採取中で設定した false:ログ採取中でない
     */
    public synchronized boolean setConnectionEnd(long endConnectionTime) {
        // Returns false without touching the download data, so the caller can tell the end time
        // was not recorded.
        if (!mLogging) {
            return false;
        }

        // This method, setDownloadEnd and setResult are synchronized on this object, so none of
        // them runs while another is updating the download data.
        mDownloadData.setConnectionEnd(endConnectionTime);
        DebugLog.debugLog(TAG, "DownloadData"
                + ": endConnectionTime=" + endConnectionTime
        );
        return true;
    }

    /**
     * ダウンロード終了イベント
     *
     * @param result             処理結果
     * @param endConnectionTime  接続終了時間
     * @param endDownloadTime    ダウンロード終了時間
     * @param mCommunicationSize 処理データサイズ
     */

    public synchronized void setDownloadEnd(Context context,int result, long endConnectionTime, long endDownloadTime, long mCommunicationSize) {
        // Runs with no logging check; the download data is updated first so that the result read
        // on the next line already reflects this call.
        mDownloadData.setDownloadEnd(result, endConnectionTime, endDownloadTime, mCommunicationSize);

        // The communication list receives the download's stored result rather than the raw result
        // argument.
        mCommunicationList.setResult(context, mDownloadData.getResult());
        DebugLog.debugLog(TAG, "DownloadData"
                + ": errorCode=" + result
                + " endConnectionTime=" + endConnectionTime
                + " endDownloadTime=" + endDownloadTime
                + " downloadSize=" + mCommunicationSize
        );
    }

    /**
     * 終了時の処理イベント
     */

    public synchronized void setResult(Context context) {
        // Hands the current download result to the communication list again without changing the
        // download data.
        mCommunicationList.setResult(context, mDownloadData.getResult());
    }

    /**
     * データサイズ設定
     *
     * @param mCommunicationSize 処理データサイズ
     */

    public void setDownloadDSize(long mCommunicationSize) {
        // Size updates while not logging are ignored.
        if (!mLogging) {
            return;
        }

        mDownloadData.setDownloadDSize(mCommunicationSize);

        DebugLog.debugLog(TAG, "DownloadData"
                + ": downloadSize=" + mCommunicationSize
        );
    }

    /**
     * 通信情報追加
     *
     * @param communicationData 通信情報
     */
    public void addCommunicationData(DataCommunication communicationData) {
        // Entries arriving while not logging are neither stored nor counted toward the hand-down
        // flag.
        if (!mLogging) {
            return;
        }

        mCommunicationList.addCommunicationData(communicationData);

        //ハンドダウン有無をチェック
        if (communicationData.mHandDown && !mHanddown) {
            // Only ever flips from false to true; a later entry without a hand-down leaves it set.
            mHanddown = true;
        }

        // Echoes the entry's fields to the debug log after it has been stored.
        DebugLog.debugLog(TAG, "CommunicationData"
                + ": Datetime=" + communicationData.mDatetime
                + " Apn=" + communicationData.mApn
                + " NetworkOperator=" + communicationData.mNetworkOperator
                + " Rsrp=" + communicationData.mRsrp
                + " Rsrq=" + communicationData.mRsrq
                + " Sinr=" + communicationData.mSinr
                + " CellId=" + communicationData.mCellId
                + " SectorId=" + communicationData.mSectorId
                + " Pci=" + communicationData.mPci
                + " Tac=" + communicationData.mTac
                + " AntennaPict=" + communicationData.mAntennaPict
                + " DataActivity=" + communicationData.mDataActivity
                + " NetworkType=" + communicationData.mNetworkType
                + " CellularType=" + communicationData.mCellularType
                + " PhoneActivity=" + communicationData.mPhoneActivity
        );
    }

    /**
     * 通信情報追加
     *
     * @param communicationData 通信情報
     */
    public void addEndCommunicationData(DataCommunication communicationData) {
        // Unlike addCommunicationData, this ignores mLogging and does not update the hand-down
        // flag.
        mCommunicationList.addEndCommunicationData(communicationData);

        DebugLog.debugLog(TAG, "CommunicationData"
                + ": Datetime=" + communicationData.mDatetime
                + " Apn=" + communicationData.mApn
                + " NetworkOperator=" + communicationData.mNetworkOperator
                + " Rsrp=" + communicationData.mRsrp
                + " Rsrq=" + communicationData.mRsrq
                + " Sinr=" + communicationData.mSinr
                + " CellId=" + communicationData.mCellId
                + " SectorId=" + communicationData.mSectorId
                + " Pci=" + communicationData.mPci
                + " Tac=" + communicationData.mTac
                + " AntennaPict=" + communicationData.mAntennaPict
                + " DataActivity=" + communicationData.mDataActivity
                + " NetworkType=" + communicationData.mNetworkType
                + " CellularType=" + communicationData.mCellularType
                + " PhoneActivity=" + communicationData.mPhoneActivity
        );
    }

    /**
     * 主要データ採取確認
     *
     * @return true　成功　false　失敗
     */

    public boolean isCollectData() {
        // True only when both parts report collected data; because && short-circuits, the list is
        // not asked when the download part returns false.
        return (mDownloadData.isCollectLocationData()
                && mCommunicationList.isCollectLocationData());
    }

    /**
     * ログ種別設定
     *
     * @param logType ログ種別
     */
    public void setLogType(int logType) {
        // Stored as given and returned by getLotType; it starts at 0.
        mLogType = logType;
    }

    /**
     * ログ種別取得
     *
     * @return ログ種別
     */
    public int getLotType() {
        // Returns the value from setLogType, or 0 if it was never called.
        return mLogType;
    }

    /**
     * 気圧センサあり、なし設定
     *
     * @param hasPressure true：あり false：なし
     */
    public void setHasPressure(boolean hasPressure) {
        // Delegates to the pressure part; this setting is not gated by either flag.
        mPressureData.setHasPressure(hasPressure);
    }

    /**
     * センサあり、なし設定取得
     *
     * @return true：あり false：なし
     */
    public boolean getHasPressure() {
        // Reads the setting back from the pressure part, so it reflects any change made directly
        // through the public mPressureData field.
        return mPressureData.isHasPressure();
    }
}
