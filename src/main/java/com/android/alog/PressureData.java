/*
 * Holds one pressure reading as public mutable fields: a timestamp, an elapsed time and the
 * pressure value. toString renders them as newline-separated "name = value" text for logging.
 */
package com.android.alog;

/**
 * 気圧データクラス
 * <p>
 * 気圧データのデータ構造を持つ<br>
 *
 *
 */
class PressureData {

    private final static String TAG = "PressureData";

    public long time;

    public long elapsedTime;

    public float pressure;

    /**
     * 　気圧データをStringにして返す処理
     * <p>
     * PressureDataの値をStringに変換して返す。
     *
     * @return Stringにした気圧データ
     */
    @Override
    public String toString(){
        DebugLog.debugLog(TAG, "start - toString()");

        // time
        String returnString = "\nTime = " + String.valueOf(time);

        // elapsedTime
        returnString += "\nelapsedTime = " + String.valueOf(elapsedTime);

        // pressure
        returnString += "\npressure = " + String.valueOf(pressure);

        DebugLog.debugLog(TAG, "end - toString()");
        return returnString;
    }
}
