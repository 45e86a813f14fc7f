/*
 * Holds one processed log record as a flat set of private fields, each with its own getter and
 * setter, grouped as terminal details, cell-area readings, system states, position and GPS data,
 * transfer results and debug text. The constructor gives every field a fixed starting value. Each
 * setter then overwrites exactly one field with no checks or conversion, so a getter returns
 * either the last value set or that starting value. No method reads or changes another field, so
 * setters may be called in any order and any number of times.
 */
package com.android.alog;

import java.util.List;

/**
 * Alog(処理済み)情報を格納するクラス
 */
class DataAlogInput {
    /**
     * The terminal String fields below start as null, except the application name, so callers of
     * their getters must allow for null until the matching setter has run; the format version
     * starts at -1.
     */
    private int mLogFormatVersion;          // logFormatVersion
    private String mTerminalOSName;         // OS名
    private String mTerminalOSVersion;      // OSバージョン
    private String mTerminalModelName;      // モデル名
    private String mTerminalAPN;            // 利用中のAPN
    private String mTerminalAppName;        // アプリケーション名
    private String mTerminalAppVersion;     // アプリケーションバージョン
    private String mTerminalSDKVersion;     // SDKバージョン
    private String mTerminalMCCMNC;         // MCC(Mobile Country Code) MNC(Mobile Network Code)

    /**
     * The area readings do not share one starting value (RSRP 0, RSRQ 1, SINR -100, the rest -1),
     * so code that tests whether a reading was set must compare against that field's own
     * constructor value.
     */
    private int mAreaRSRP;                  // 参照信号受信電力 (RSRP)
    private int mAreaRSRQ;                  // 参照信号受信品質 (RSRQ)
    private int mAreaSINR;                  // SINR
    private int mAreaeNBID;                 // eNBID
    private int mAreaSectorID;              // SectorID
    private int mAreaPCI;                   // PCI
    private int mAreaTAC;                   // TAC
    private int mAreaAntennaPict;           // アンテナピクト
    private int mAreaRadioLink;             // 通信方式
    /**
     * The only String in the area group; it starts as null and its setter stores whatever it is
     * given, null included.
     */
    private String mAreaWiFiSSID;           // WiFi SSID

    /**
     * Kept apart from the area group but, like most ints here, starts at -1.
     */
    private int mFreq;                      // 周波数

    /**
     * All four state fields start at -1 and are set independently; nothing here ties the start and
     * end values or the cellular and general pair together.
     */
    private int mSystemStart;               // 起動状態
    private int mSystemEnd;                 // 終了状態
    private int mSystemStartCellular;       // セルラー起動状態
    private int mSystemEndCellular;         // セルラー終了状態

    /**
     * Position coordinates are doubles while the two accuracy fields below are floats, so accuracy
     * values passed in keep only float precision, about seven significant digits.
     */
    private double mPositionLatitude;        // 緯度
    private double mPositionLongitude;       // 経度
    private double mPositionSpeed;           // 速度
    private double mPositionAltitude;        // 高度
    private double mPositionDirection;       // 方角
    private double mPositionPressure;        // 気圧
    private float mPositionHorizontalAccuracy;    // 水平精度
    private float mPositionVerticalAccuracy;      // 垂直精度
    private String mPositionMeasureMode;          // 測位方式
    private int mPositionGPSSetting;              // GPS設定
    /**
     * The count and the strength list are set by separate setters, so nothing here keeps the count
     * equal to the list size; the count starts at -1 while the list starts as null.
     */
    private int mPositionGPSRecieveCount;              // GPS受信数
    /**
     * Holds the caller's list reference itself rather than a copy, so the list's contents can
     * change after it is set.
     */
    private List<Integer> mPositionGPSRecieveStrength; // GPS受信状態
    private String mPositionGPSTime;              // 緯度経度の時刻

    /**
     * Result and error code are ints, the two times are floats and the size is a long, so sizes
     * above 2147483647 still fit without overflow.
     */
    private int mCommunicationResult;             // 処理結果
    private float mCommunicationConnectTime;      // 接続時間
    private float mCommunicationTime;             // 処理時間
    private long mCommunicationDLSize;           // 処理データ量
    private int mCommunicationErrorCode;          // エラーコード

    /**
     * The start time is kept as text; no parsing or format check happens in this class.
     */
    private String mEtcStartTime;          // アプリ起動時刻
    private int mEtcPhoneState;          // 通信状態
    /**
     * Starts at 90.0 rather than -1, unlike most numeric fields here.
     */
    private double mPressureTrend;          // 気圧動向

    /**
     * Starts at 0, matching the starting log type of the collection object.
     */
    private int mLogType;                   // ログ種別

    /**
     * Both debug strings start as null and are stored as given.
     */
    private String mDebugPressuerData;      // 気圧デバッグ情報
    private String mDebugLocationData;      // 緯度経度デバッグ情報

    /**
     * Package-private, like the class, so only code in com.android.alog can create a record; every
     * field gets its starting value here before any setter runs.
     */
    DataAlogInput() {
        mLogFormatVersion = -1;                 // logFormatVersion
        mTerminalOSName = null;                 // OS名
        mTerminalOSVersion = null;              // OSバージョン
        mTerminalModelName = null;              // モデル名
        mTerminalAPN = null;                    // 利用中のAPN
        // The only String field that starts non-null, so getTerminalAppName returns "dummy" rather
        // than null until setTerminalAppName is called.
        mTerminalAppName = "dummy";                // アプリケーション名
        mTerminalAppVersion = null;             // アプリケーションバージョン
        mTerminalSDKVersion = null;             // SDKバージョン
        mTerminalMCCMNC = null;                 // MCC(Mobile Country Code) MNC(Mobile Network Code)

        mAreaRSRP = 0;                          // 参照信号受信電力 (RSRP)
        // RSRQ starts at 1 and RSRP at 0, not at -1 like eNBID through the radio link below, so a
        // 0 or 1 read back may be either a set value or the starting one.
        mAreaRSRQ = 1;                          // 参照信号受信品質 (RSRQ)
        // SINR starts at -100.
        mAreaSINR = -100;                       // SINR
        mAreaeNBID = -1;                        // eNBID
        mAreaSectorID = -1;                     // SectorID
        mAreaPCI = -1;                          // PCI
        mAreaTAC = -1;                          // TAC
        mAreaAntennaPict = -1;                  // アンテナピクト
        mAreaRadioLink = -1;                    // 通信方式
        mAreaWiFiSSID = null;                   // WiFi SSID

        mFreq = -1;                             // 周波数

        mSystemStart = -1;                      // 起動状態
        mSystemEnd = -1;                        // 終了状態
        mSystemStartCellular = -1;              // セルラー起動状態
        mSystemEndCellular = -1;                // セルラー終了状態

        // Latitude -100 and longitude -1000 lie outside the valid ranges of -90 to 90 and -180 to
        // 180 degrees, so neither can equal a real coordinate.
        mPositionLatitude = -100;               // 緯度
        mPositionLongitude = -1000;             // 経度
        mPositionSpeed = -1;                    // 速度
        // Altitude starts at -10000000; speed, direction and pressure below start at -1.
        mPositionAltitude = -10000000;          // 高度
        mPositionDirection = -1;                // 方角
        mPositionPressure = -1;                 // 気圧
        // The int literal -1 widens to the float -1.0F.
        mPositionHorizontalAccuracy = -1;       // 水平精度
        mPositionVerticalAccuracy = -1;         // 垂直精度
        mPositionMeasureMode = null;            // 測位方式
        mPositionGPSSetting = -1;               // GPS設定
        mPositionGPSRecieveCount = -1;               // GPS受信数
        // Left null, so anyone iterating the result of getPositionGPSRecieveStrength must check
        // for null first.
        mPositionGPSRecieveStrength = null;     // GPS受信状態
        mPositionGPSTime = null;                // 緯度経度の時刻

        mCommunicationResult = -1;              // 処理結果
        mCommunicationConnectTime = -1.0F;      // 接続時間
        mCommunicationTime = -1.0F;             // 処理時間
        // The data size starts at 0 while the connect and processing times start at -1.0F.
        mCommunicationDLSize = 0;               // 処理データ量
        // The error code starts at -10000, away from the -1 used by the result field above.
        mCommunicationErrorCode = -10000;       // エラーコード

        mEtcStartTime = null;                   // アプリ起動時刻
        mEtcPhoneState = -1;                    // 通信状態
        // Starts at 90.0, the same value given in the field declaration's pattern of non-negative
        // defaults for this one field.
        mPressureTrend = 90.0;                  // 気圧動向変化量

        // Log type starts at 0.
        mLogType = 0;

        mDebugPressuerData = null;              // 気圧デバッグ情報
        mDebugLocationData = null;              // 緯度経度デバッグ情報
    }

    public int getLogFormatVersion() {
        return mLogFormatVersion;
    }

    public void setLogFormatVersion(int mLogFormatVersion) {
        // The parameter has the same name as the field, so this. is what sends the value to the
        // field; without it the statement would assign the parameter to itself and the field would
        // stay -1.
        this.mLogFormatVersion = mLogFormatVersion;
    }

    public String getTerminalOSName() {
        return mTerminalOSName;
    }

    public void setTerminalOSName(String mTerminalOSName) {
        this.mTerminalOSName = mTerminalOSName;
    }

    public String getTerminalOSVersion() {
        return mTerminalOSVersion;
    }

    public void setTerminalOSVersion(String mTerminalOSVersion) {
        this.mTerminalOSVersion = mTerminalOSVersion;
    }

    public String getTerminalModelName() {
        return mTerminalModelName;
    }

    public void setTerminalModelName(String mTerminalModelName) {
        this.mTerminalModelName = mTerminalModelName;
    }

    public String getTerminalAPN() {
        return mTerminalAPN;
    }

    public void setTerminalAPN(String mTerminalAPN) {
        this.mTerminalAPN = mTerminalAPN;
    }

    public String getTerminalAppName() {
        return mTerminalAppName;
    }

    public void setTerminalAppName(String mTerminalAppName) {
        // Passing null replaces the "dummy" starting value, so the getter then returns null.
        this.mTerminalAppName = mTerminalAppName;
    }

    public String getTerminalAppVersion() {
        return mTerminalAppVersion;
    }

    public void setTerminalAppVersion(String mTerminalAppVersion) {
        this.mTerminalAppVersion = mTerminalAppVersion;
    }

    public String getTerminalSDKVersion() {
        return mTerminalSDKVersion;
    }

    public void setTerminalSDKVersion(String mTerminalSDKVersion) {
        this.mTerminalSDKVersion = mTerminalSDKVersion;
    }

    public String getTerminalMCCMNC() {
        return mTerminalMCCMNC;
    }

    public void setTerminalMCCMNC(String mTerminalMCCMNC) {
        this.mTerminalMCCMNC = mTerminalMCCMNC;
    }

    public int getAreaRSRP() {
        return mAreaRSRP;
    }

    public void setAreaRSRP(int mAreaRSRP) {
        // No range check: any int, including the starting value 0, is stored as given.
        this.mAreaRSRP = mAreaRSRP;
    }

    public int getAreaRSRQ() {
        return mAreaRSRQ;
    }

    public void setAreaRSRQ(int mAreaRSRQ) {
        // Storing 1 makes the field indistinguishable from its starting value.
        this.mAreaRSRQ = mAreaRSRQ;
    }

    public int getAreaSINR() {
        return mAreaSINR;
    }

    public void setAreaSINR(int mAreaSINR) {
        this.mAreaSINR = mAreaSINR;
    }

    public int getAreaeNBID() {
        return mAreaeNBID;
    }

    public void setAreaeNBID(int mAreaeNBID) {
        this.mAreaeNBID = mAreaeNBID;
    }

    public int getAreaSectorID() {
        return mAreaSectorID;
    }

    public void setAreaSectorID(int mAreaSectorID) {
        this.mAreaSectorID = mAreaSectorID;
    }

    public int getAreaPCI() {
        return mAreaPCI;
    }

    public void setAreaPCI(int mAreaPCI) {
        this.mAreaPCI = mAreaPCI;
    }

    public int getAreaTAC() {
        return mAreaTAC;
    }

    public void setAreaTAC(int mAreaTAC) {
        this.mAreaTAC = mAreaTAC;
    }

    public int getAreaAntennaPict() {
        return mAreaAntennaPict;
    }

    public void setAreaAntennaPict(int mAreaAntennaPict) {
        this.mAreaAntennaPict = mAreaAntennaPict;
    }

    public int getAreaRadioLink() {
        return mAreaRadioLink;
    }

    public void setAreaRadioLink(int mAreaRadioLink) {
        this.mAreaRadioLink = mAreaRadioLink;
    }

    public String getAreaWiFiSSID() {
        return mAreaWiFiSSID;
    }

    public void setAreaWiFiSSID(String mAreaWiFiSSID) {
        this.mAreaWiFiSSID = mAreaWiFiSSID;
    }

    public int getFreq() {
        return mFreq;
    }

    public void setFreq(int mFreq) {
        this.mFreq = mFreq;
    }

    public int getSystemStart() {
        return mSystemStart;
    }

    public void setSystemStart(int mSystemStart) {
        this.mSystemStart = mSystemStart;
    }

    public int getSystemEnd() {
        return mSystemEnd;
    }

    public void setSystemEnd(int mSystemEnd) {
        this.mSystemEnd = mSystemEnd;
    }

    public int getSystemStartCellular() {
        return mSystemStartCellular;
    }

    public void setSystemStartCellular(int mSystemStartCellular) {
        this.mSystemStartCellular = mSystemStartCellular;
    }

    public int getSystemEndCellular() {
        return mSystemEndCellular;
    }

    public void setSystemEndCellular(int mSystemEndCellular) {
        this.mSystemEndCellular = mSystemEndCellular;
    }

    public double getPositionLatitude() {
        return mPositionLatitude;
    }

    public void setPositionLatitude(double mPositionLatitude) {
        // No check against the -90 to 90 range; a value such as -100 is stored like any other.
        this.mPositionLatitude = mPositionLatitude;
    }

    public double getPositionLongitude() {
        return mPositionLongitude;
    }

    public void setPositionLongitude(double mPositionLongitude) {
        // No check against the -180 to 180 range.
        this.mPositionLongitude = mPositionLongitude;
    }

    public double getPositionSpeed() {
        return mPositionSpeed;
    }

    public void setPositionSpeed(double mPositionSpeed) {
        this.mPositionSpeed = mPositionSpeed;
    }

    public double getPositionAltitude() {
        return mPositionAltitude;
    }

    public void setPositionAltitude(double mPositionAltitude) {
        this.mPositionAltitude = mPositionAltitude;
    }

    public double getPositionDirection() {
        return mPositionDirection;
    }

    public void setPositionDirection(double mPositionDirection) {
        this.mPositionDirection = mPositionDirection;
    }

    public double getPositionPressure() {
        return mPositionPressure;
    }

    public void setPositionPressure(double mPositionPressure) {
        this.mPositionPressure = mPositionPressure;
    }

    public float getPositionHorizontalAccuracy() {
        return mPositionHorizontalAccuracy;
    }

    public void setPositionHorizontalAccuracy(float mPositionHorizontalAccuracy) {
        // Takes a float, so a double from a caller must be cast down before this call.
        this.mPositionHorizontalAccuracy = mPositionHorizontalAccuracy;
    }

    public float getPositionVerticalAccuracy() {
        return mPositionVerticalAccuracy;
    }

    public void setPositionVerticalAccuracy(float mPositionVerticalAccuracy) {
        this.mPositionVerticalAccuracy = mPositionVerticalAccuracy;
    }

    public String getPositionMeasureMode() {
        return mPositionMeasureMode;
    }

    public void setPositionMeasureMode(String mPositionMeasureMode) {
        this.mPositionMeasureMode = mPositionMeasureMode;
    }

    public int getPositionGPSSetting() {
        return mPositionGPSSetting;
    }

    public void setPositionGPSSetting(int mPositionGPSSetting) {
        this.mPositionGPSSetting = mPositionGPSSetting;
    }

    public int getPositionGPSRecieveCount() {
        return mPositionGPSRecieveCount;
    }

    public void setPositionGPSRecieveCount(int mPositionGPSRecieveCount) {
        // Changing the count here does not touch the strength list.
        this.mPositionGPSRecieveCount = mPositionGPSRecieveCount;
    }

    public List<Integer> getPositionGPSRecieveStrength() {
        // Returns the stored reference itself, so changes the caller makes through it are seen by
        // this record and by anyone else holding the same list.
        return mPositionGPSRecieveStrength;
    }

    public void setPositionGPSRecieveStrength(List<Integer> mPositionGPSRecieveStrength) {
        // Stores the given reference, not a copy; passing null returns the field to its starting
        // state.
        this.mPositionGPSRecieveStrength = mPositionGPSRecieveStrength;
    }

    public String getPositionGPSTime() {
        return mPositionGPSTime;
    }

    public void setPositionGPSTime(String mPositionGPSTime) {
        this.mPositionGPSTime = mPositionGPSTime;
    }

    public int getCommunicationResult() {
        return mCommunicationResult;
    }

    public void setCommunicationResult(int mCommunicationResult) {
        this.mCommunicationResult = mCommunicationResult;
    }

    public float getCommunicationConnectTime() {
        return mCommunicationConnectTime;
    }

    public void setCommunicationConnectTime(float mCommunicationConnectTime) {
        this.mCommunicationConnectTime = mCommunicationConnectTime;
    }

    public float getCommunicationTime() {
        return mCommunicationTime;
    }

    public void setCommunicationTime(float mCommunicationTime) {
        this.mCommunicationTime = mCommunicationTime;
    }

    public long getCommunicationDLSize() {
        return mCommunicationDLSize;
    }

    public void setCommunicationDLSize(long mCommunicationDLSize) {
        // Long parameter, so a size computed as a long needs no narrowing; 0 restores the starting
        // value.
        this.mCommunicationDLSize = mCommunicationDLSize;
    }

    public int getCommunicationErrorCode() {
        return mCommunicationErrorCode;
    }

    public void setCommunicationErrorCode(int mCommunicationErrorCode) {
        // Any int is stored; -10000 is the starting value.
        this.mCommunicationErrorCode = mCommunicationErrorCode;
    }

    public String getEtcStartTime() {
        return mEtcStartTime;
    }

    public void setEtcStartTime(String mEtcStartTime) {
        this.mEtcStartTime = mEtcStartTime;
    }

    public int getEtcPhoneState() {
        return mEtcPhoneState;
    }

    public void setEtcPhoneState(int mEtcPhoneState) {
        this.mEtcPhoneState = mEtcPhoneState;
    }

    public double getPressureTrend() {
        return mPressureTrend;
    }

    public void setPressureTrend(double mPressureTrend) {
        // Any double is stored; 90.0 is the starting value.
        this.mPressureTrend = mPressureTrend;
    }

    public int getLogType() {
        return mLogType;
    }

    public void setLogType(int mLogType) {
        // Stored as given with no check against known log types.
        this.mLogType = mLogType;
    }

    public String getDebugPressuerData() {
        return mDebugPressuerData;
    }

    public void setDebugPressuerData(String mDebugPressuerData) {
        // Stored as given, null included.
        this.mDebugPressuerData = mDebugPressuerData;
    }

    public String getDebugLocationData() {
        return mDebugLocationData;
    }

    public void setDebugLocationData(String mDebugLocationData) {
        // Stored as given, null included.
        this.mDebugLocationData = mDebugLocationData;
    }
}
