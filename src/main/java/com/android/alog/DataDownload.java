/*
 * Records the timings, size and error code of one download and derives its result and durations
 * from them. The caller marks connection start and end, and then passes the final error,
 * timestamps and size to setDownloadEnd. The getters turn the stored times into seconds and use
 * sentinel values when data is missing.
 */
package com.android.alog;

class DataDownload {

    private final static String TAG = "DataDownload";

    private final static int DEFAULT_ERROR_CODE = Integer.MAX_VALUE;

    private long mStartConnectionTime;
    private long mEndConnectionTime;
    private long mEndDownloadTime;
    private long mDownloadSize = -1;
    private int mErrorCode;

    private boolean mConnect = false;

    protected void setConnectionStart(long result) {
        mStartConnectionTime = result;
    }

    protected void setConnectionEnd(long result) {
        mEndConnectionTime = result;
        mConnect = true;
    }

    /**
     * Timestamps and size overwrite stored values only when positive, so zero or negative
     * arguments keep what was recorded earlier. This call does not set mConnect, so getResult
     * stays 2 until setConnectionEnd has run.
     */
    protected void setDownloadEnd(int errorCode, long connectionEnd, long downloadEnd, long downloadSize) {
        mErrorCode = errorCode;
        if (connectionEnd > 0)
            mEndConnectionTime = connectionEnd;
        if (downloadEnd > 0)
            mEndDownloadTime = downloadEnd;
        if (downloadSize > 0)
            mDownloadSize = downloadSize;
    }

    protected void setDownloadDSize(long downloadSize) {
        mDownloadSize = downloadSize;
    }

    // 0: success, 1: failure, 2: not connected
    public int getResult() {
        if (!mConnect)
            return 2;

        if (mErrorCode == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Stamps are divided by 1000. A start of 1000 and an end of 3500 give 2.5; a missing stamp or
     * a start after the end gives 0.
     */
    public float getConnectionTime() {
        if (mStartConnectionTime != 0
                && mEndConnectionTime != 0
                && mStartConnectionTime <= mEndConnectionTime) {
            return (float) (mEndConnectionTime - mStartConnectionTime) / (float) 1000;
        } else {
            return 0;
        }
    }

    /**
     * Measured from connection end to download end. Unlike getConnectionTime, missing or reversed
     * stamps give -1 here.
     */
    public float getDownloadTime() {
        if (mEndConnectionTime != 0
                && mEndDownloadTime != 0
                && mEndConnectionTime <= mEndDownloadTime) {
            return (float) (mEndDownloadTime - mEndConnectionTime) / (float) 1000;
        } else {
            return -1;
        }
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    public int getErrorCode() {
        // An error code of 0 is reported as Integer.MAX_VALUE; the success check in getResult
        // reads the raw field instead.
        return mErrorCode == 0 ? DEFAULT_ERROR_CODE : mErrorCode;
    }

    /**
     * Fails only when both values of a pair are positive and the start is later than the end; a
     * zero or negative stamp passes that pair's check.
     */
    public boolean isCollectLocationData() {
        if ((mStartConnectionTime <= 0 || mEndConnectionTime <= 0 || mStartConnectionTime <= mEndConnectionTime)
                && (mStartConnectionTime <= 0 || mEndDownloadTime <= 0 || mStartConnectionTime <= mEndDownloadTime)) {
            return true;
        }

        DebugLog.debugLog(TAG, "DataDownload Collect Faile");
        DebugLog.debugLog(TAG, "mStartConnectionTime = " + mStartConnectionTime);
        DebugLog.debugLog(TAG, "mEndConnectionTime   = " + mEndConnectionTime);
        DebugLog.debugLog(TAG, "mEndDownloadTime     = " + mEndDownloadTime);
        return false;
    }
}
