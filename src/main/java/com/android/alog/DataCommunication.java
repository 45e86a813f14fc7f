package com.android.alog;

/**
 * エリア情報格納クラス
 */
class DataCommunication {

    /**
     * The three setCommunicationData overloads each fill a different subset of fields. Any field
     * not set keeps its previous value, or 0, null or false on a new object. None of them sets
     * mIndex.
     */
    protected long mDatetime;              // 日時情報
    protected String mApn;                 // APN情報
    protected String mNetworkOperator;     // MCCMNC情報
    protected int mRsrp;                    // RSRP情報
    protected int mRsrq;                    // RSRQ情報
    protected int mSinr;                    // SINR情報
    protected int mCellId;                  // eNodeB情報
    protected int mSectorId;                // セクタID
    protected int mPci;                     // PCI情報
    protected int mFreq;                    // 周波数
    protected int mTac;                     // TAC情報
    protected int mAntennaPict;             // アンテナピクト情報
    protected int mDataActivity;            // データ方向情報
    protected int mNetworkType;             // ネットワークタイプ
    protected int mCellularType;            // セルラータイプ
    protected int mPhoneActivity;           // 電話状態
    protected boolean mHandDown;            // ハンドダウン有無

    protected int mIndex;                   // インデックス


    /**
     * 共通項目設定
     *
     * @param datetime        日時情報
     * @param apn             APN
     * @param networkOperator MCCMNC
     * @param tac             TAC
     * @param antennaPict     アンテナピクト
     * @param dataActivity    データ転送状態
     * @param networkType     ネットワークタイプ
     * @param cellularType    セルラータイプ
     * @param phoneActivity   電話状態
     */
    public void setCommunicationData(long datetime, String apn, String networkOperator,
                              int tac, int antennaPict, int dataActivity,
                              int networkType, int cellularType, int phoneActivity) {
        mDatetime = datetime;
        mApn = apn;
        mNetworkOperator = networkOperator;
        mTac = tac;
        mAntennaPict = antennaPict;
        mDataActivity = dataActivity;
        mNetworkType = networkType;
        mCellularType = cellularType;
        mPhoneActivity = phoneActivity;
    }

    /**
     * セル情報設定
     *
     * @param rsrp     RSRP
     * @param rsrq     RSRQ
     * @param sinr     SINR
     * @param cellID   セルID
     * @param sectorID セクタID
     * @param pci      PCI
     * @param freq     周波数
     */
    public void setCommunicationData(int rsrp, int rsrq, int sinr,
                              int cellID, int sectorID,
                              int pci, int freq) {
        // Sets no time or network fields, so a full entry also needs one of the other overloads.
        mRsrp = rsrp;
        mRsrq = rsrq;
        mSinr = sinr;
        mCellId = cellID;
        mSectorId = sectorID;
        mPci = pci;
        mFreq = freq;
    }

    /**
     * handdown用設定
     *
     * @param datetime      日時情報
     * @param antennaPict   アンテナピクト
     * @param networkType   ネットワークタイプ
     * @param cellularType  セルラータイプ
     * @param phoneActivity 電話状態
     * @param handDown      ハンドダウン有無
     */
    public void setCommunicationData(long datetime, int antennaPict, int networkType,
                                     int cellularType, int phoneActivity, boolean handDown) {
        mDatetime = datetime;
        mAntennaPict = antennaPict;
        mNetworkType = networkType;
        mCellularType = cellularType;
        mPhoneActivity = phoneActivity;
        // Only this overload sets the hand-down flag, which addCommunicationData in DataCollection
        // reads. Entries filled only by the other overloads keep whatever value the flag already
        // held, false on a new object.
        mHandDown = handDown;
    }

}
