/*
 * Runs a worker thread with its own Looper that registers a listener on the device's pressure
 * sensor. Each in-range reading, stamped with the wall-clock time, goes to an
 * InternalListener.LocationResultListener. A listener must be set with setResultListener() before
 * start(), or run() returns at once without registering anything. run() blocks in Looper.loop()
 * until clearInstance() unregisters the sensor listener and quits the looper; the sensor callbacks
 * also call clearInstance() once the result listener has been cleared. objLock guards the
 * listener, the sensor manager and the looper, which run(), the callbacks and outside callers all
 * touch.
 */
package com.android.alog;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import java.util.List;

/**
 * Location情報取得.
 */
class ThreadLocation extends Thread {
    private static final String TAG = "ThreadLocation";

    // センサ受信数(ホットスタート判定用)
    private int mPressureReciveCnt;

    private Context mContext = null;
    private SensorManager mSensorManager = null;
    /**
     * Non-null only between registration in setListener() and clearInstance(); the null test in
     * setListener() keeps a second registration from replacing it.
     */
    private SensorEventListener mSensorEventListener = null;

    // ラッパー(相互排他)
    private Object objLock = new Object();

    /**
     * Holds the first listener set; a null value here makes the next sensor callback tear the
     * thread down.
     */
    private InternalListener.LocationResultListener mLocationResultListener = null;

    /**
     * Saved so that clearInstance(), which may run on another thread, can quit this thread's loop
     * and let run() return.
     */
    private Looper mLocationLooper = null;

    // internal debug
    private String mDebugPressuerData;

    // ホットスタート後にイベントとして送信済み判定
    private boolean mOnCollectCompleteSend = false;

    // ホットスタート判定用　気圧センサ最低受信数
    private static int PRESSSURE_RECIVE_MIN = 5;

    /**
     *　コンストラクタ
     * @param context コンテキスト
     */
    public ThreadLocation(Context context) {
        mContext = context;
        mOnCollectCompleteSend = false;
        mPressureReciveCnt = 0;
        // Starts empty rather than null, because setDebugPressureData() appends only to a non-null
        // string.
        mDebugPressuerData = "";
    }

    /**
     * リスナー設定
     *
     * @param listener リスナー
     */
    public void setResultListener(InternalListener.LocationResultListener listener) {
        DebugLog.debugLog(TAG, "start - setResultListener(LocationResultListener)");

        synchronized (objLock) {
            // Later calls are ignored while a listener is held; to replace it, call
            // clearResultListener() first.
            if (mLocationResultListener == null) {
                mLocationResultListener = listener;
            }
        }

        DebugLog.debugLog(TAG, "end - setResultListener(LocationResultListener)");
    }

    /**
     * リスナー削除
     */
    public void clearResultListener() {
        DebugLog.debugLog(TAG, "start - clearResultListener()");

        synchronized (objLock) {
            if (mLocationResultListener != null) {
                DebugLog.debugLog(TAG, "end - clear mLocationResultListener");
                // Clearing does not unregister the sensor; the next onSensorChanged or
                // onAccuracyChanged sees null and calls clearInstance(), which stops the loop.
                mLocationResultListener = null;
            }
        }

        DebugLog.debugLog(TAG, "end - clearResultListener()");
    }

    @Override
    public void run() {
        DebugLog.debugLog(TAG, "start - run() thread name = " + Thread.currentThread().getName());

        // Preparing the looper and registering happen under the lock so clearInstance() cannot run
        // between them. Looper.loop() stays outside the lock, since it blocks and the sensor
        // callback and clearInstance() need the same lock.
        synchronized (objLock) {
            if (mLocationResultListener == null) {
                DebugLog.debugLog(TAG, "mLocationResultListener = null");
                // No looper is prepared on this path, so the thread simply ends and
                // clearInstance() finds nothing to quit.
                return;
            }

            Looper.prepare();
            mLocationLooper = Looper.myLooper();

            // リスナー設定
            setListener();
        }
        // Returns only after mLocationLooper.quit() in clearInstance().
        Looper.loop();

        DebugLog.debugLog(TAG, "end - run()");
    }

    /**
     * リスナー設定
     */
    private void setListener() {
        DebugLog.debugLog(TAG, "start - setListener()");

        String inst = Context.SENSOR_SERVICE;
        // If the manager is null, nothing is registered and onHasPressure() is never called, yet
        // the thread still waits in its loop until clearInstance().
        mSensorManager = (SensorManager) mContext.getSystemService(inst);
        if (mSensorManager != null) {
            // 気圧センサを所持している場合
            List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_PRESSURE);
            // Without a listed pressure sensor, no listener is created and onHasPressure() is not
            // called either.
            if ((sensors != null) && (sensors.size() > 0) && (mSensorEventListener == null)) {
                mSensorEventListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        synchronized (objLock) {
                            if (mLocationResultListener == null) {
                                // リスナーがない場合は終了
                                clearInstance();
                                DebugLog.debugLog(TAG, "mLocationResultListener = null");
                                return;
                            }

                            // 適正値以外の値はローカルセンサのエラーとする
                            // 気圧
                            float pressure;
                            // 値取得
                            pressure = event.values[0];

                            // 0<->9999.9999(hPa)
                            if (!((0 <= pressure) && (pressure <= 9999.9999))) {
                                // Readings such as -1 or 10000 are dropped without notifying and
                                // without counting toward the threshold.
                                return;
                            }

                            // create data
                            PressureData data = new PressureData();
                            // Uses wall-clock milliseconds at delivery rather than
                            // event.timestamp.
                            data.time = System.currentTimeMillis();
                            data.pressure = pressure;

                            // 通知
                            mLocationResultListener.onPressure(data);

                            // デバッグ時気圧値セーブ
                            if (UtilConstants.mDebugLocationPressureSave) {
                                // Debug lines are stored only until onCollectComplete() has been
                                // sent.
                                if (mOnCollectCompleteSend == false) {
                                    setDebugPressureData(System.currentTimeMillis() + "," + data.pressure);
                                }
                            }

                            // ホットスタート
                            mPressureReciveCnt++;
                            // The count rises before the check, so with PRESSSURE_RECIVE_MIN at 5
                            // the fifth accepted reading triggers the event.
                            sendCollectComplete();
                            DebugLog.debugLog(TAG, "No." + mPressureReciveCnt
                                    + " 時刻 = " + data.time + " 気圧 = " + data.pressure + "hPa");
                        }
                        return;
                    }
                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        // Reads the listener without taking objLock, unlike onSensorChanged.
                        if (mLocationResultListener == null) {
                            // リスナーがない場合は終了
                            clearInstance();
                            DebugLog.debugLog(TAG, "mLocationResultListener = null");
                        }
                    }
                };
                // Passes LOG_COLLECTION_SPAN * 200, which is 1000 * 200 = 200000, and forwards the
                // boolean result through onHasPressure().
                boolean result = UtilSystem.addSensorManagerListener(mContext, mSensorManager,
                        mSensorEventListener, UtilConstants.LOG_COLLECTION_SPAN * 200);
                // This runs inside the lock taken by run(), so clearResultListener() cannot null
                // the listener between this check and the call.
                if (mLocationResultListener != null) {
                    // センサを持っているかのコールバック
                    mLocationResultListener.onHasPressure(result);
                }

                if (UtilConstants.mDebugLocationPressureSave) {
                    setDebugPressureData(System.currentTimeMillis() + ",Start");
                }
            }
        }

        DebugLog.debugLog(TAG, "end - setListener()");
    }

    /**
     * ホットスタート判定処理
     */
    private void sendCollectComplete() {
        DebugLog.debugLog(TAG, "start - sendCollectComplete()");

        // With LOCATION_GET_SHORT false, readings keep flowing but onCollectComplete() is never
        // sent.
        if (UtilConstants.LOCATION_GET_SHORT) {

            DebugLog.debugLog(TAG, "mOnCollectCompleteSend = " + mOnCollectCompleteSend);
            if (mOnCollectCompleteSend == false) {
                // 取得閾値到達
                if (PRESSSURE_RECIVE_MIN <= mPressureReciveCnt) {
                    DebugLog.debugLog(TAG, "Pressure recieve " + mPressureReciveCnt + " cnt");
                    mOnCollectCompleteSend = true;
                    mLocationResultListener.onCollectComplete();
                }
            }
        }
        DebugLog.debugLog(TAG, "end - sendCollectComplete()");
    }

    /**
     * インスタンス解放.
     */
    public void clearInstance() {
        DebugLog.debugLog(TAG, "start - clearInstance()");

        synchronized (objLock) {
            if (mSensorManager != null) {
                DebugLog.debugLog(TAG, "clearInstance() mSensorManager");
                // The listener reference is still needed here, so the fields are nulled only after
                // unregistering; a second call finds both fields null and does nothing.
                mSensorManager.unregisterListener(mSensorEventListener);
                mSensorEventListener = null;
                mSensorManager = null;
            }
            if (mLocationLooper != null) {
                DebugLog.debugLog(TAG, "clearInstance() mLocationLooper");
                // Quitting makes Looper.loop() in run() return so the thread can finish.
                mLocationLooper.quit();
                mLocationLooper = null;
            }
        }
        DebugLog.debugLog(TAG, "end - clearInstance()");
    }

    /**
     * デバッグ用気圧データ設定
     * @param pressureData デバッグ用気圧データ
     */
    private void setDebugPressureData(String pressureData) {
        if (mDebugPressuerData != null) {
            // Each entry becomes one line, either "millis,pressure" or "millis,Start".
            mDebugPressuerData += pressureData + "\n";
        }
    }

    /**
     * @return デバッグ用気圧データ
     */
    public String getDebugPressureData() {
        // Stays empty unless UtilConstants.mDebugLocationPressureSave is set.
        return mDebugPressuerData;
    }
}
