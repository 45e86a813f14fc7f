/*
 * Collects the per-sample cellular records of one data session and reduces them to one summary.
 * Callers append samples with addCommunicationData, then the closing sample with
 * addEndCommunicationData, and then call setResult. setResult walks the whole list backwards: it
 * averages the LTE signal metrics and picks a cell identity, and with result 0 it can swap in the
 * end types of the last handdown. The getters then read the summary fields. The first sample fixes
 * the start attributes, and a summary needs at least two samples.
 */
package com.android.alog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class DataCommunicationList {

    private final static String TAG = "DataCommunicationList";

    private List<DataCommunication> mCommunicationList = new ArrayList<>();

    /**
     * RSRP, RSRQ and SINR stay at Integer.MAX_VALUE unless setResult finds at least one in-range
     * LTE sample for that metric, so MAX_VALUE means no average was computed.
     */
    private int mRsrp = Integer.MAX_VALUE;
    private int mRsrq = Integer.MAX_VALUE;
    private int mSinr = Integer.MAX_VALUE;
    /**
     * Cell id, sector id and PCI start at -1; setResult fills them only while all three are still
     * at or below zero, so once any positive identity is stored, later setResult calls keep it.
     */
    private int mCellId = -1;
    private int mSectorId = -1;
    private int mPci = -1;
    private int mTac;
    private int mAntennaPict;
    private int mDataActivity;
    private int mStartNetworkType = -1;
    private int mStartCellularType = -1;
    private int mEndNetworkType = -1;
    private int mEndCellularType = -1;
    /**
     * The network and cellular types of the latest handdown sample are held apart here; setResult
     * copies them into the end types only for result 0 with a handdown index above 0.
     */
    private int mEndNetworkTypeHanddown = -1;
    private int mEndCellularTypeHanddown = -1;
    private int mPhoneActivity = 3;
    private String mApn;
    private String mNetworkOperator;
    private long mStartDatetime;
    /**
     * Position of the latest sample flagged mHandDown; 0 is both the default and the value for a
     * handdown at the first sample, and setResult treats both as no handdown.
     */
    private int mHanddownIndex = 0;
    private int mFreq = -1;

    /**
     * The sample's index is its position at append time, so indexes run 0, 1, 2 in call order.
     * Only index 0 sets the start fields, and each later handdown sample overwrites the previous
     * one's index and types.
     */
    protected void addCommunicationData(DataCommunication data) {

        data.mIndex = mCommunicationList.size();

        mCommunicationList.add(data);

        if (data.mIndex == 0) {
            mStartDatetime = data.mDatetime;
            mApn = data.mApn;
            mTac = data.mTac;
            mNetworkOperator = data.mNetworkOperator;
            mStartNetworkType = data.mNetworkType;
            mStartCellularType = data.mCellularType;
            mDataActivity = data.mDataActivity;
            mAntennaPict = data.mAntennaPict;
            mFreq = data.mFreq;
        }
        if (data.mHandDown) {
            mHanddownIndex = data.mIndex;
            mEndNetworkTypeHanddown = data.mNetworkType;
            mEndCellularTypeHanddown = data.mCellularType;
        }
    }

    /**
     * The closing sample is appended like any other and also sets the end types and phone
     * activity; for result 0, setResult can replace these end types with the handdown ones.
     */
    protected void addEndCommunicationData(DataCommunication data) {
        data.mIndex = mCommunicationList.size();
        mCommunicationList.add(data);
        mEndNetworkType = data.mNetworkType;
        mEndCellularType = data.mCellularType;
        mPhoneActivity = data.mPhoneActivity;
    }

    /**
     * Does nothing for fewer than two samples, so every summary field keeps its default. Otherwise
     * it starts at the last sample (normally the end sample) and walks down to index 0.
     */
    protected void setResult(Context context, int result) {

        if (mCommunicationList != null && mCommunicationList.size() >= 2) {
            int index = mCommunicationList.size() - 1;
            float rsrpSum = 0;
            int rspArrayCount = 0;
            float rsrqSum = 0;
            int rsrqArrayCount = 0;
            float sinrSum = 0;
            int sinrArrayCount = 0;

            int firstStartCellularTypeHanddowm = -1;

            // With result 0 and a handdown after the first sample, the end types reported are
            // those of the last handdown sample and not those of the end sample.
            if (result == 0 && mHanddownIndex > 0) {
                mEndNetworkType = mEndNetworkTypeHanddown;
                mEndCellularType = mEndCellularTypeHanddown;
            }

            int startIndex = index;
            while (index >= 0) {
                DataCommunication communicationData = mCommunicationList.get(index);

                // Only samples whose cellular type equals the LTE value reported by
                // UtilCommunication feed the averages, and each metric is counted on its own, so
                // one sample can add to RSRP but not to RSRQ.
                if (communicationData.mCellularType == UtilCommunication.getNetworkTypeLte(context)) {
                    // The bounds are exclusive: RSRP counts from -140 to -50, RSRQ from -32 to 0
                    // and SINR from -99 to 99, for integer values.
                    if (communicationData.mRsrp > -141 && communicationData.mRsrp < -49) {
                        rsrpSum += communicationData.mRsrp;
                        ++rspArrayCount;
                    }

                    if (communicationData.mRsrq > -33 && communicationData.mRsrq < 1) {
                        rsrqSum += communicationData.mRsrq;
                        ++rsrqArrayCount;
                    }

                    if (communicationData.mSinr > -100 && communicationData.mSinr < 100) {
                        sinrSum += communicationData.mSinr;
                        ++sinrArrayCount;
                    }
                }

                if (mCellId <= 0 && mSectorId <= 0 && mPci <= 0) {

                    // With a handdown, only samples before it are used. Walking backwards, the
                    // first positive cellular type met becomes the reference type. The first
                    // sample of that type with any positive id supplies all three ids, and the
                    // outer guard then stops further changes.
                    if (mHanddownIndex > 0) {
                        if (index < mHanddownIndex) {
                            if (firstStartCellularTypeHanddowm < 0 && communicationData.mCellularType > 0) {
                                firstStartCellularTypeHanddowm = communicationData.mCellularType;
                            }
                            if (firstStartCellularTypeHanddowm == communicationData.mCellularType
                                    && (communicationData.mCellId > 0 || communicationData.mSectorId > 0 || communicationData.mPci > 0)) {
                                mCellId = communicationData.mCellId;
                                mSectorId = communicationData.mSectorId;
                                mPci = communicationData.mPci;
                            }
                        }
                    } else {
                        // With no handdown, the ids come from the last sample only, even when they
                        // are zero or negative; such values leave the guard open, but no other
                        // index equals startIndex.
                        if (index == startIndex) {
                            mCellId = communicationData.mCellId;
                            mSectorId = communicationData.mSectorId;
                            mPci = communicationData.mPci;
                        }
                    }
                }
                --index;
            }

            if (rspArrayCount > 0) {
                // Averaging happens in float before Math.round, which rounds halves upward:
                // samples -100 and -101 give -100.5, which becomes -100.
                mRsrp = Math.round(rsrpSum / rspArrayCount);
            }

            if (rsrqArrayCount > 0) {
                mRsrq = Math.round(rsrqSum / rsrqArrayCount);
            }

            if (sinrArrayCount > 0) {
                mSinr = Math.round(sinrSum / sinrArrayCount);
            }
        }
    }

    public String getStartDatetime() {
        return UtilSystem.getDateTime(mStartDatetime);
    }

    public String getApn() {
        return mApn;
    }

    public String getNetworkOperator() {
        // An operator string of six or more characters is cut to its first five, so "123456" gives
        // "12345"; shorter strings and null are returned unchanged.
        if (mNetworkOperator != null && mNetworkOperator.length() >= 6) {
            return mNetworkOperator.substring(0, 5);
        } else {
            return mNetworkOperator;
        }
    }

    public int getRsrp() {
        return mRsrp;
    }

    public int getRsrq() {
        return mRsrq;
    }

    public int getSinr() {
        return mSinr;
    }

    public int getCellId() {
        return mCellId;
    }

    public int getSectorId() {
        return mSectorId;
    }

    public int getPci() {
        return mPci;
    }

    public int getTac() {
        return mTac;
    }

    public int getAntennaPict() {
        return mAntennaPict;
    }

    public int getDataActivity() {
        return mDataActivity;
    }

    public int getFreq() {
        return mFreq;
    }

    public int getStartNetworkType() {
        return mStartNetworkType;
    }

    public int getStartCellularType() {
        return mStartCellularType;
    }

    public int getEndNetworkType() {
        return mEndNetworkType;
    }

    public int getEndCellularType() {
        DebugLog.debugLog(TAG, "getEndCellularType() = " + mEndCellularType);
        return mEndCellularType;
    }

    public int getPhoneActivity() {
        return mPhoneActivity;
    }

    /**
     * Uses the same two-sample threshold as setResult, so a false result means setResult computed
     * nothing.
     */
    public boolean isCollectLocationData() {
        if (mCommunicationList != null && mCommunicationList.size() >= 2) {
            return true;
        }

        DebugLog.debugLog(TAG, "DataCommunicationList Collect Faile");
        return false;
    }
}
