/*
 * Runs as a started, unbound service that is driven by intents. An enable or disable intent stores
 * the consent flag, and a location intent may start one collection thread. The two listener
 * callbacks arrive from the workers and post to the main looper, so endCollection and endSend run
 * on the same thread as onStartCommand, and only that thread reads and writes the two worker
 * fields. A finished collection starts one sender once the send interval has passed. After every
 * intent and every completion, stopIfIdle stops the service once neither worker field is set.
 */
package com.android.alog;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * ALog機能のサービス<br>
 * <p>
 * 位置情報取得完了のIntent(StartReceiverから)を受けて収集の条件を確認し、ログ収集(ThreadCommunication)を実行する。<br>
 * 収集後、前回の送信から送信間隔が過ぎていればログ送信(AlogSendManager)を実行し、処理がなくなればサービスを停止する。<br>
 * ACTION_ENABLE / ACTION_DISABLE でALog機能の同意を設定する。<br>
 * 収集、送信の終了通知はメインスレッドで処理する。<br>
 */
public class ServiceStateManagement extends Service
        implements InternalListener.AlogCollectionEndListener, InternalListener.AlogSendEndListener {

    private static final String TAG = "ServiceStateManagement";

    /** 最大保存ログ数 */
    private static final int MAX_STORE_LOGS = 1000;
    /** 最大送信用保存ログ数 */
    private static final int MAX_STORE_SEND_LOGS = 1000;
    /** 通常ログ(ダウンロード計測あり)の収集間隔(ms)。間隔内の収集は無線ログとする */
    private static final long NORMAL_LOG_INTERVAL = 60 * 60 * 1000L;
    /** ログ送信間隔(ms) */
    private static final long LOG_SEND_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * Non-null exactly while this service owns a collection run; startCollection sets it and
     * clearCollection resets it, and both startCollection and stopIfIdle test it.
     */
    private ThreadCommunication mThreadCommunication = null;
    private AlogSendManager mAlogSendManager = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        DebugLog.debugLog(TAG, "start - onCreate()");
        super.onCreate();

        // 旧バージョンの設定を整理し、現在のログバージョンを保存する
        UtilSharedPreferences.deleteOldPreferences(this);
        UtilSharedPreferences.updatePreferences(this);
        UtilSharedPreferences.setLogVersion(this, UtilConstants.LOG_VERSION);
        DebugLog.debugLog(TAG, "end - onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.debugLog(TAG, "start - onStartCommand(Intent, int, int)");
        // A null intent counts as having no action, so it matches no branch and only reaches the
        // idle check.
        String action = (intent == null) ? null : intent.getAction();
        DebugLog.debugLog(TAG, "action = " + action);

        if (UtilConstants.ACTION_ENABLE.equals(action)) {
            UtilSharedPreferences.setServiceEnableOnPref(this, true);
        } else if (UtilConstants.ACTION_DISABLE.equals(action)) {
            UtilSharedPreferences.setServiceEnableOnPref(this, false);
            // Withdrawing consent also drops a collection in progress; a sender that is running is
            // left to finish.
            clearCollection();
        } else if (UtilConstants.BROADCAST_PP_LOCATION_ACTION.equals(action)) {
            startCollection(intent.getStringExtra(UtilConstants.EXTRA_PP_LOCATION_DATA));
        }

        // Runs after every command, so an ignored action, a failed check or a disable leaves the
        // service stopped unless a worker field is still set.
        stopIfIdle();
        DebugLog.debugLog(TAG, "end - onStartCommand(Intent, int, int)");
        return START_NOT_STICKY;
    }

    /**
     * ログ収集開始<br>
     * 同意、国内SIM、権限、Dozeモード、位置情報、対象メッシュを確認し、収集中でなければ収集を開始する。<br>
     * 収集中の場合、GPSの位置情報は収集中のログに反映する。<br>
     *
     * @param locationJson 位置情報(JSON) :i
     */
    private void startCollection(String locationJson) {
        DebugLog.debugLog(TAG, "start - startCollection(String)");

        // Each failed check returns before any worker is created, so the stopIfIdle that follows
        // in onStartCommand stops the service if nothing else runs.
        if (!UtilSharedPreferences.getServiceEnableOnPref(this)) {
            DebugLog.debugLog(TAG, "end1 - not agreed - startCollection(String)");
            return;
        }
        if (!UtilSystem.checkStartService(this) || !UtilCommon.checkPermission(this)) {
            DebugLog.debugLog(TAG, "end2 - SIM or permission - startCollection(String)");
            return;
        }
        if (UtilSystem.isDozeMode(this)) {
            DebugLog.debugLog(TAG, "end3 - Doze mode - startCollection(String)");
            return;
        }

        DataLocation location = new DataLocation();
        // Ends here on a missing extra, JSON that setData rejects, or coordinates that checkMeshID
        // does not accept.
        if (locationJson == null || !location.setData(locationJson)
                || !UtilCommon.checkMeshID(location.getLatitude(), location.getLongitude())) {
            DebugLog.debugLog(TAG, "end4 - location - startCollection(String)");
            return;
        }

        // The static isRunningLog check also catches a run this instance holds no reference to; in
        // that case no new run starts and nothing is forwarded, because mThreadCommunication is
        // null.
        if (mThreadCommunication != null || ThreadCommunication.isRunningLog()) {
            // 収集中(終了処理前を含む)はGPSの位置情報のみ反映する
            if (mThreadCommunication != null
                    && UtilConstants.GPS_MODE.equals(location.getLocationMode())) {
                mThreadCommunication.setGpsLocationData(location);
            }
            DebugLog.debugLog(TAG, "end5 - running - startCollection(String)");
            return;
        }

        // 前回の通常ログから収集間隔が過ぎていれば通常ログ、それ以外は無線ログ
        int logType = UtilConstants.CONNECTION_TYPE_RADIO;
        // Example: with the stored collection time 30 minutes ago the difference is 1,800,000 ms,
        // below 3,600,000, so a radio log is taken; at 61 minutes it is 3,660,000 ms and a normal
        // log is taken.
        if (System.currentTimeMillis() - UtilSharedPreferences.getCollectionLogTime(this)
                >= NORMAL_LOG_INTERVAL) {
            logType = UtilConstants.CONNECTION_TYPE_NORMAL;
        }

        mThreadCommunication = new ThreadCommunication(this, logType,
                MAX_STORE_LOGS, MAX_STORE_SEND_LOGS, location);
        // The listener is set before start(), so it is in place before the thread runs.
        mThreadCommunication.setResultListener(this);
        // PhoneStateListenerはLooperのあるこのスレッドで生成する
        mThreadCommunication.startListner();
        mThreadCommunication.start();
        DebugLog.debugLog(TAG, "end - startCollection(String) logType = " + logType);
    }

    /**
     * ログ収集終了通知<br>
     *
     * @param mResult ログ保存結果 :i
     */
    @Override
    public void onAlogRsult(final boolean mResult) {
        DebugLog.debugLog(TAG, "onAlogRsult(boolean) result = " + mResult);
        // mResult is only logged; endCollection runs whatever the outcome.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                endCollection();
            }
        });
    }

    /**
     * ログ送信終了通知<br>
     *
     * @param mResult 送信結果 :i
     */
    @Override
    public void onSendResult(final boolean mResult) {
        DebugLog.debugLog(TAG, "onSendResult(boolean) result = " + mResult);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                endSend(mResult);
            }
        });
    }

    /**
     * ログ収集終了<br>
     * 前回の送信から送信間隔が過ぎていればログ送信を開始する。<br>
     */
    private void endCollection() {
        DebugLog.debugLog(TAG, "start - endCollection()");
        // Cleared first, so the send check and stopIfIdle both see no collection running.
        clearCollection();

        // The null check allows one sender at a time. Example: with the last successful send 23
        // hours ago the difference is 82,800,000 ms, under 86,400,000, so no send starts; at 25
        // hours one does.
        if (UtilConstants.LOG_SEND_FUNCTION && mAlogSendManager == null
                && System.currentTimeMillis() - UtilSharedPreferences.getLogSendTime(this)
                >= LOG_SEND_INTERVAL) {
            mAlogSendManager = new AlogSendManager(this);
            mAlogSendManager.setResultListener(this);
            mAlogSendManager.start();
        }

        stopIfIdle();
        DebugLog.debugLog(TAG, "end - endCollection()");
    }

    /**
     * ログ送信終了<br>
     * 成功時は送信時刻を保存する。<br>
     *
     * @param result 送信結果 :i
     */
    private void endSend(boolean result) {
        DebugLog.debugLog(TAG, "start - endSend(boolean)");
        // Only a success moves the send time forward, so after a failure the next finished
        // collection tries to send again.
        if (result) {
            UtilSharedPreferences.setLogSendTime(this, System.currentTimeMillis());
        }
        clearSendManager();

        stopIfIdle();
        DebugLog.debugLog(TAG, "end - endSend(boolean)");
    }

    @Override
    public void onDestroy() {
        DebugLog.debugLog(TAG, "start - onDestroy()");
        // UtilSystemからの停止も含め、実行中の収集、送信を終了する
        clearCollection();
        clearSendManager();
        super.onDestroy();
        DebugLog.debugLog(TAG, "end - onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void clearCollection() {
        if (mThreadCommunication != null) {
            // The listener is cleared before clearInstance, and the field is nulled last;
            // startCollection and stopIfIdle both go by that field.
            mThreadCommunication.clearResultListener();
            mThreadCommunication.clearInstance();
            mThreadCommunication = null;
        }
    }

    private void clearSendManager() {
        if (mAlogSendManager != null) {
            mAlogSendManager.clearResultListener();
            mAlogSendManager.clearInstance();
            mAlogSendManager = null;
        }
    }

    /**
     * 収集、送信のどちらも実行していなければサービスを停止する。<br>
     */
    private void stopIfIdle() {
        if (mThreadCommunication == null && mAlogSendManager == null) {
            DebugLog.debugLog(TAG, "stopSelf");
            stopSelf();
        }
    }
}
