/*
 * Runs a Bluetooth LE scan through the platform BluetoothAdapter, parses each scan record into
 * beacon data, keeps records that match the ID filter in a pool keyed by proximity UUID, and
 * reports each one to the callback. startScan adds an ID to the filter and starts scanning if
 * needed; stopScan removes it and, once the filter is empty, stops scanning and clears the pool.
 * Timed work runs as messages on a Handler bound to the supplied handler's looper: a Timer posts
 * sweep messages while the pool holds data, a delayed message stops scanning at the auto-stop
 * deadline, and broadcast receiver events become Bluetooth and screen messages. While the static
 * mBM1 flag is set and recovery is enabled, a watchdog message stops and restarts the LE scan when
 * callbacks stop arriving.
 */
package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * スキャンを行ない、結果をコールバックに返す。
 */
public final class ScanWorker {
    public static final boolean DEBUG = false;
    public static final boolean VERBOSE = false;

    public static final String LOG_TAG = "BeaconSdk";
    public static final String LOG_NAME = ScanWorker.class.getSimpleName() + ".";

    public static final int MSG_SWEEP = 1002;
    public static final int MSG_SCREEN_ON = 1003;
    public static final int MSG_BLUETOOTH_DISABLED = 1004;
    public static final int MSG_AUTOSTOP = 1005;
    public static final int MSG_BLUETOOTH_ENABLED = 1006;
    public static final int MSG_LESCAN_RESTART = 1010;
    public static final int MSG_LESCAN_RESTART_IN_SWEEP = 1011;

    /**
     * Sweep period in milliseconds; the timer's first run is also one period after start.
     */
    public static final long BEACON_SWEEP_INTERVAL = 1000;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, i.e. 30 minutes; the default for mAutoStopTimeout.
     */
    public static final long LESCAN_AUTOSTOP_TIMEOUT = 1000 * 60 * 30;
    /**
     * onLeScan reads the clock only on every 64th callback instead of on each one.
     */
    public static final int AUTOSTOP_CHECK_INTERVAL_COUNT = 64;

    public static final boolean NOT_LESCAN_RECOVERY = SdkConfig.NOT_LESCAN_RECOVERY;

    // サービスUUIDを持つデータを受信したらtrue
    public static boolean mBM1 = false;

    /**
     * True from a successful startLeScan in startScanInternal until stopScanInternal; most paths
     * check it first and do nothing when it is false.
     */
    public boolean mScanning;
    /**
     * Non-null only while the sweep timer runs; switchTimer creates it when the pool has data and
     * cancels it when the pool is empty.
     */
    public BeaconExpireTask mExpireTask;

    public final Context mContext;
    public final IScanCallback mCallback;
    public final PowerManager mPowerManager;
    public final Handler mHandler;

    public HandsetEventReceiver mHandsetEventReceiver;

    /**
     * Set while leScanRestart has stopped the scan and a delayed start is still pending; it blocks
     * overlapping restarts, and clearing it makes the pending start do nothing.
     */
    public volatile boolean mInRestartDelay = false;

    public final BluetoothAdapterWrapper mWrapper;
    public final ScanFilter mFilter = new ScanFilter();
    public final BeaconPool mBeaconPool = new BeaconPool();

    public long mAutoStopTimeout = LESCAN_AUTOSTOP_TIMEOUT;
    /**
     * Absolute elapsed-realtime deadline for auto-stop; every startScan call moves it forward.
     */
    public long mAutoStopTime;
    /**
     * Counts down once per LE callback and is reset after each clock check that finds the deadline
     * not yet reached.
     */
    public int mCount = AUTOSTOP_CHECK_INTERVAL_COUNT;

    /**
     * コンストラクタ。
     */
    public ScanWorker(Context context, IScanCallback callback, Handler handler) {
        assert context != null;

        mContext = context;
        mWrapper = new BluetoothAdapterWrapper(context);
        if (mWrapper == null) {
            throw new RuntimeException("BluetoothAdapter not available.");
        }
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mCallback = callback;

        // All messages, including sweep and auto-stop, run on the thread of the supplied handler's
        // looper, so handler must not be null.
        mHandler = new BeaconHandler(handler.getLooper());
    }

    /**
     * ペンディングがないことを確認してLEスキャンを停止し、再開する。
     */
    private void leScanRestart() {
        // Locks on the worker, the same monitor used by startScanInternal and stopScanInternal, so
        // a restart cannot interleave with a start or stop.
        synchronized (this) {
            if (!mScanning) {
                return;
            }
            if (mWrapper == null) {
                return;
            }
            if (mInRestartDelay) {
                return;
            }
            mInRestartDelay = true;

            // Drops any queued watchdog so a second restart is not triggered while this one runs.
            mHandler.removeMessages(MSG_LESCAN_RESTART);    //自分への指令は消す
            mWrapper.stopLeScan(mLeScanCallback);

            // The timeout and delay come from SdkConfig and depend on the current mBM1 value.
            final long scanTimeout =
                    SdkConfig.getLeScanCallbackTimeout(ScanWorker.mBM1);
            final long scanDelay =
                    SdkConfig.getLeScanRestartDelay(ScanWorker.mBM1);
            // A negative delay restarts at once and re-arms the watchdog. Any other value,
            // including 0, goes through postDelayed, so the start runs on a later handler turn.
            if (scanDelay < 0) {
                mInRestartDelay = false;
                mWrapper.startLeScan(mLeScanCallback);
                mHandler.sendEmptyMessageDelayed(MSG_LESCAN_RESTART, scanTimeout);
            } else {
                // delay
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ScanWorker.this) {
                            // Rechecks the flag because startScanInternal or another path may have
                            // cleared it; after stopScanInternal, mScanning is false and the scan
                            // is not started again.
                            if (mInRestartDelay) {
                                mInRestartDelay = false;
                                if (mScanning && mWrapper != null) {
                                    mWrapper.startLeScan(mLeScanCallback);
                                    mHandler.sendEmptyMessageDelayed(MSG_LESCAN_RESTART, scanTimeout);
                                }
                            }
                        }
                    }
                }, scanDelay);
            }
        }
    }

    /**
     * スキャンした結果を加工し、スキャンフィルターを適用し、
     * 結果を蓄えてコールバック。
     * @param scanInfo データ
     */
    private void parseScannedRecord(ScannedRecordInfo scanInfo) {
        // 終了中になった可能性あり
        if (!mScanning) {
            return;
        }

        // Records that cannot be parsed come back as null and are dropped.
        final ParsedBeaconData data =
                ParsedBeaconData.parse(scanInfo.device, scanInfo.rssi, scanInfo.scanRecord);
        if (data == null) {
            // 解析できないデータは捨てる
            return;
        }

        if (!mFilter.matches(data)) {
            // スキャンフィルター非対応
            return;
        }
        // Once any matching record reports a service UUID, the flag stays set until
        // stopScanInternal clears it.
        if (data.getServiceUUID()) {
            ScanWorker.mBM1 = true;
        }

        if (!NOT_LESCAN_RECOVERY) {
            if (ScanWorker.mBM1) {
                // Each accepted record pushes the watchdog back by the callback timeout, so a
                // restart fires only after a silent gap at least that long.
                mHandler.removeMessages(MSG_LESCAN_RESTART);    //キャンセルしてリスタートを先送りする
                mHandler.sendEmptyMessageDelayed(MSG_LESCAN_RESTART,
                        SdkConfig.getLeScanCallbackTimeout(ScanWorker.mBM1));
            }
        }

        // The pool merges this record with an equal one already stored.
        mBeaconPool.add(data);

        if (mCallback != null)  mCallback.update(data);

        // Starts the sweep timer the first time the pool has data.
        switchTimer();
    }

    /**
     * 端末からのイベント情報受信器を起動する。
     */
    private void startHandsetEventReceiver() {
        // Unregisters any earlier receiver first, so at most one is registered at a time.
        if (mHandsetEventReceiver != null) {
            stopHandsetEventReceiver();
        }

        try {
            mHandsetEventReceiver = new HandsetEventReceiver();
            // Registered on the application context, so the registration does not depend on the
            // lifetime of the context passed to the constructor.
            mContext.getApplicationContext().registerReceiver(mHandsetEventReceiver, mHandsetEventReceiver.getIntentFilter());
        } catch (Exception e) {
            // nop
            if (DebugUtils.ERROR_LOG) {
                String errorLog = "startHandsetEventReceiver(): " + e;
            }
        }
    }

    /**
     * スキャンの開始処理。
     *
     * @return 開始したらtrue
     */
    private synchronized boolean startScanInternal() {
        // Calling again while already scanning changes nothing and reports success.
        if (mScanning) {
            return true;
        }

        // Returns false when the adapter is off; startScan turns this into -2.
        if (!mWrapper.isEnabled()) {
            // 有効になったら開始
            return false;
        }

        try {
            // 端末イベントの受信を開始
            startHandsetEventReceiver();

            // 自動停止
            mHandler.removeMessages(MSG_AUTOSTOP);
            // Arms auto-stop before starting; autostop rechecks mAutoStopTime when the message
            // arrives, so later deadline changes are respected.
            mHandler.sendEmptyMessageDelayed(MSG_AUTOSTOP, mAutoStopTimeout);

            // On failure, mScanning stays false and the finally block unregisters the receiver.
            if (!mWrapper.startLeScan(mLeScanCallback)) {
                return false;
            }

            mScanning = true;

            if (!NOT_LESCAN_RECOVERY) {
                if (ScanWorker.mBM1) {
                    // Cancels a pending delayed restart: its runnable sees the cleared flag and
                    // skips, and the queued watchdog is dropped.
                    if (mInRestartDelay) {
                        // リスタートがペンディングになっていたら解除する
                        mInRestartDelay = false;
                        mHandler.removeMessages(MSG_LESCAN_RESTART);
                    }
                }
            }

            return true;
        } catch (Exception e) {
            if (DebugUtils.ERROR_LOG) {
                final String errorLog = "startScanInternal - caught " + e;
            }
        } finally {
            // Runs on every exit, including the early returns, so a failed start never leaves the
            // receiver registered.
            if (!mScanning) {
                // 走ってなければ端末イベントの受信を停止
                stopHandsetEventReceiver();
            }
        }
        // Reached only after an exception; it returns the current scan state.
        return mScanning;
    }

    /**
     * 端末からのイベント情報受信機を停止する。
     */
    private void stopHandsetEventReceiver() {
        if (mHandsetEventReceiver == null) {
            return;
        }

        try {
            mContext.getApplicationContext().unregisterReceiver(mHandsetEventReceiver);
        } catch (Exception e) {
            if (DebugUtils.ERROR_LOG) {
                final String errorLog = ScanWorker.LOG_NAME + "stopHandsetEventReceiver(): " + e;
            }
        } finally {
            // Cleared even when unregistering fails, so the next start registers a fresh receiver.
            mHandsetEventReceiver = null;
        }
    }

    /**
     * スキャンを停止させる。
     * ビーコンプールも全て破棄する。
     */
    private synchronized void stopScanInternal() {
        if (!mScanning) {
            return;
        }

        try {
            mWrapper.stopLeScan(mLeScanCallback);
            mScanning = false;

            // Resets the flag so the next session runs without recovery until a service UUID
            // record arrives again.
            ScanWorker.mBM1 = false;

            // 時間終了タイマをクリアする
            if (mExpireTask != null) {
                mExpireTask.stop();
                mExpireTask = null;
            }

            // ビーコンデータを破壊する
            synchronized (mBeaconPool) {
                mBeaconPool.clear();
            }
        } catch (Exception e) {
            if (DebugUtils.ERROR_LOG) {
                final String errorLog = "stopScanInternal - caught " + e;
            }
        } finally {
            // The receiver is unregistered whether or not stopping the scan threw.
            stopHandsetEventReceiver();
        }
    }

    /**
     * データを定期的に破壊するための時間タイマの実行状態を切り替える。
     */
    private void switchTimer() {
        // Called after each add and after a sweep that empties the pool, so the timer runs only
        // while there is data to expire.
        if (!mBeaconPool.isEmpty()) {
            // データが存在する場合で、ExpireTaskが未起動の場合は実行する
            if (mExpireTask == null) {
                mExpireTask = new BeaconExpireTask();
                mExpireTask.start();
            }
        } else {
            // データが存在しない場合で、ExpireTaskが実行中の場合は停止する
            if (mExpireTask != null) {
                mExpireTask.stop();
                mExpireTask = null;
            }
        }
    }

    /**
     * 位置情報の取得。未取得の場合は空配列を返す
     * @param beaconId BeaconId ID
     * @return ビーコンの配列
     */
    public ArrayList<Beacon> getBeacons(BeaconId beaconId) {
        // Returns a new list, which is empty for a null ID or when nothing matches.
        return mBeaconPool.getBeacons(beaconId);
    }

    /**
     * Beaconが存在するかのチェック。
     * @param beaconId BeaconId ID
     * @return BeaconId がスキャンされていればtrue
     */
    public boolean hasBeacon(BeaconId beaconId) {
        return mBeaconPool.hasBeacon(beaconId);
    }

    /**
     * スキャンを開始する。
     * 設定タイムアウト以降は自動的にスキャンを停止する。
     * @return 0:開始, -2:Bluetooth無効, -1:失敗
     */
    public int startScan(BeaconId beaconId) {

        // Every call extends the deadline, even while already scanning; a call 10 minutes into a
        // scan moves auto-stop to 40 minutes from that call.
        mAutoStopTime = SdkConfig.elapsedRealtime() + mAutoStopTimeout;

        if (!mScanning) {
            if (!startScanInternal()) {
                // When starting fails, the ID is not added to the filter; -2 means the adapter is
                // disabled and -1 means any other failure.
                return !mWrapper.isEnabled() ? -2 : -1;
            }
        } else {
            if (!NOT_LESCAN_RECOVERY) {
                if (ScanWorker.mBM1) {
                    // Already scanning with recovery active: asks for an immediate restart unless
                    // one is already queued.
                    if (!mHandler.hasMessages(MSG_LESCAN_RESTART_IN_SWEEP)) {
                        mHandler.sendEmptyMessage(MSG_LESCAN_RESTART_IN_SWEEP);
                    }
                }
            }
        }
        // Added after the scan starts, so records parsed before this line are not matched against
        // the new ID.
        mFilter.add(beaconId);
        return 0;
    }

    /**
     * 指定IDをスキャンフィルタから外し、フィルタが空になったらスキャンを停止する。
     * @return スキャン中ならtrue
     */
    public boolean stopScan(BeaconId beaconIdentifier) {
        // Stops scanning only when the last ID is removed; the result is false after that.
        mFilter.remove(beaconIdentifier);
        if (mFilter.isEmpty()) {
            stopScanInternal();
        }
        return mScanning;
    }




    /**
     * LEスキャンのコールバック。
     * AUTOSTOP_CHECK_INTERVAL_COUNT回ごとに自動停止時刻を過ぎていないか確認する。
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            // mCount starts at 64, so the 64th callback brings it to 0 and the clock is read. Past
            // the deadline, MSG_AUTOSTOP is posted and this record is dropped. mCount is not reset
            // in that case, so each later callback posts another message until scanning stops.
            if (--mCount <= 0) {
                if (mAutoStopTime < SdkConfig.elapsedRealtime()) {
                    mHandler.sendEmptyMessage(MSG_AUTOSTOP);
                    return;
                } else {
                    mCount = AUTOSTOP_CHECK_INTERVAL_COUNT;
                }
            }


            if (mScanning && scanRecord != null) {
                // Passes sharing as true, so the callback's array is kept without copying.
                final ScannedRecordInfo record = new ScannedRecordInfo(device, rssi, scanRecord, true);
                parseScannedRecord(record);
            }
        }
    };

    /**
     * Wrapper for Bluetooth Adapter
     */
    private class BluetoothAdapterWrapper {

        public final BluetoothAdapter mAdapter;

        // テスト用のモックを使うか
        public final boolean mUSE_MOCK;
        /**
         * Elapsed-realtime of the last startLeScan call, or -1 before the first; volatile because
         * sweep reads it from the handler thread.
         */
        public volatile long mStartLeScanLasting = -1L;

        // コンストラクタ
        public BluetoothAdapterWrapper(Context context) {
            DebugUtils.isUseMock();
            mUSE_MOCK = false;
            if (mUSE_MOCK && DebugUtils.MINIMAL_LOG) {
                String log = LOG_NAME + "::::: USE_MOCK :::::";
            }

            BluetoothManager manager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // Without a BluetoothManager the worker cannot be built, and the constructor throws.
            if (manager == null) {
                throw new RuntimeException("Bluetooth not available.");
            }

            mAdapter = manager.getAdapter();
        }

        /**
         * @return 最後にLEスキャンを開始してからの経過時間。未開始の場合は-1を返す。
         */
        public long getElapsedFromLastLeScan() {
            // For example, a scan started at 5,000 and a current time of 12,000 give 7,000.
            return (mStartLeScanLasting < 0) ? -1 :
                    SdkConfig.elapsedRealtime() - mStartLeScanLasting;
        }

        public boolean isEnabled() {
            if (mUSE_MOCK) {
                DebugUtils.getMockBluetoothAdapter();
            }
            return mAdapter.isEnabled();
        }

        public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
            // Recorded before the platform call, so the time is updated even when starting fails.
            mStartLeScanLasting = SdkConfig.elapsedRealtime();

            if (mUSE_MOCK) {
                DebugUtils.getMockBluetoothAdapter();
            }

            return mAdapter.startLeScan(callback);
        }

        public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
            if (mUSE_MOCK) {
                DebugUtils.getMockBluetoothAdapter();
            }

            // A NullPointerException from stopLeScan is retried once, and a second one is ignored.
            try {
                mAdapter.stopLeScan(callback);
            } catch (NullPointerException e) {
                // NullPointerExceptionの場合はもう一度だけ試みる
                try {
                    mAdapter.stopLeScan(callback);
                } catch (NullPointerException e2) {
                    // 無視する
                }
            }
        }
    }

    /**
     * BeaconPool
     */
    private class BeaconPool extends HashMap<UUID, ArrayList<ParsedBeaconData>> {

        /**
         * データを新たに追加する
         */
        public synchronized void add(ParsedBeaconData data) {
            // Entries are grouped by proximity UUID, one list per UUID.
            final UUID key = data.mProximityUuid;
            ArrayList<ParsedBeaconData> datas = get(key);
            if (datas == null) {
                datas = new ArrayList<ParsedBeaconData>();
                datas.add(data);
                put(key, datas);
                return;
            }

            // indexOf uses ParsedBeaconData equality; a match is updated in place, so each list
            // holds one entry per equal beacon.
            int p = datas.indexOf(data);
            if (p < 0) {
                datas.add(data);
                return;
            }
            datas.get(p).update(data);
        }

        /**
         * 位置情報の取得。未取得の場合は空配列を返す
         * @param beaconId BeaconId ID
         * @return ビーコンの配列
         */
        public synchronized ArrayList<Beacon> getBeacons(BeaconId beaconId) {
            ArrayList<Beacon> result = new ArrayList<Beacon>();
            if (beaconId == null) {
                return result;
            }

            ArrayList<ParsedBeaconData> datas = get(beaconId.mProximityUuid);
            if (datas == null) {
                return result;
            }

            for (ParsedBeaconData data : datas) {
                if (beaconId.covers(data)) {
                    result.add(new Beacon(data));
                }
            }

            return result;
        }

        /**
         * Beaconが存在するかのチェック
         * @return BeaconId がスキャンされていればtrue
         */
        public synchronized boolean hasBeacon(BeaconId beaconId) {
            if (beaconId == null) {
                // A null ID matches any beacon, so the result is true whenever the pool has data.
                return !isEmpty();
            }

            ArrayList<ParsedBeaconData> datas = get(beaconId.mProximityUuid);
            if (datas == null) {
                return false;
            }

            for (ParsedBeaconData data : datas) {
                if (beaconId.covers(data)) {
                    return true;
                }

            }

            return false;
        }

        /**
         * タイムアウトになったデータを削除
         */
        public synchronized void sweep(long elapsed) {
            // Stays -1 unless recovery applies and the current scan has run at least
            // recoveryDelay; then it becomes recoveryDelay.
            long lescanElapsed = -1;    // 実行しないの保証
            boolean restartSent = false;
            if (!NOT_LESCAN_RECOVERY) {
                if (ScanWorker.mBM1 && mScanning && mWrapper != null) {
                    final long recoveryDelay =
                            SdkConfig.getLeScanCallbackTimeoutInSweep(ScanWorker.mBM1);
                    final long delayElapsed =
                            mWrapper.getElapsedFromLastLeScan();

                    if (recoveryDelay <= delayElapsed) {
                        lescanElapsed = recoveryDelay;
                    }
                }
            }

            // Emptied keys are collected and removed after the loop, because removing from the map
            // while iterating its keySet would throw ConcurrentModificationException.
            ArrayList<UUID> deleteKeys = null;
            for (UUID key : keySet()) {
                ArrayList<ParsedBeaconData> datas = get(key);
                if (datas == null) {
                    continue;
                }

                Iterator<ParsedBeaconData> it = datas.iterator();
                while (it.hasNext()) {
                    ParsedBeaconData beacon = it.next();
                    // Age of the beacon's last scan, measured against the sweep's
                    // elapsed-realtime.
                    long expiredTime = elapsed - beacon.getScanTime();

                    // Older than the expiry time, the entry is removed. Older than only the
                    // proximity timeout, it is kept but its history is cleared. With limits of
                    // 10,000 and 3,000, an age of 5,000 clears history, and 12,000 removes the
                    // entry.
                    if (SdkConfig.BEACON_EXPIRED_TIME(ScanWorker.mBM1) < expiredTime) {
                        it.remove();
                    } else if (SdkConfig.BEACON_PROXIMITY_TIMEOUT(ScanWorker.mBM1) < expiredTime) {
                        // 履歴だけ削除
                        beacon.clearHistory();
                    }

                    if (!NOT_LESCAN_RECOVERY) {
                        // 受信が途絶えたデータがあればLEScanのリカバリをかける
                        if (ScanWorker.mBM1) {
                            if (!restartSent) {
                                // Sends at most one restart per sweep, when some beacon is older
                                // than recoveryDelay and none is queued. Example: recoveryDelay
                                // 8,000, scan started 9,000 ago, beacon last seen 8,500 ago
                                // triggers a restart. The check also applies to an entry just
                                // removed.
                                if (0 <= lescanElapsed && lescanElapsed < expiredTime
                                        && !mHandler.hasMessages(MSG_LESCAN_RESTART_IN_SWEEP)) {
                                    restartSent = true;
                                    mHandler.sendEmptyMessage(MSG_LESCAN_RESTART_IN_SWEEP);
                                }
                            }
                        }
                    }
                }

                if (datas.isEmpty()) {
                    if (deleteKeys == null) {
                        deleteKeys = new ArrayList<UUID>();
                    }
                    deleteKeys.add(key);
                }
            }

            if (deleteKeys != null) {
                for (UUID key : deleteKeys) {
                    remove(key);
                }
            }
        }
    }

    /**
     * スキャン時間切れの判定に使用
     */
    private class BeaconExpireTask extends TimerTask {
        public Timer mTimer;

        @Override
        public void run() {
            // Runs on the Timer thread and only posts a message, so the sweep itself runs on the
            // handler thread.
            mHandler.sendEmptyMessage(MSG_SWEEP);
        }

        public void start() {
            // A daemon timer with its own thread per task, so it does not keep the process alive.
            mTimer = new Timer("BeaconExpiredTimer" + this.hashCode(), true);
            mTimer.scheduleAtFixedRate(this, BEACON_SWEEP_INTERVAL, BEACON_SWEEP_INTERVAL);
        }

        /**
         * A cancelled TimerTask cannot be scheduled again, so switchTimer creates a new task for
         * each start.
         */
        public void stop() {
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = null;
        }
    }

    private class BeaconHandler extends Handler {
        public BeaconHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any exception from a handler step is swallowed, so one failure does not stop later
            // messages.
            try {
                if (msg.what == MSG_SWEEP) {
                    sweepBeacons();
                } else if (msg.what == MSG_BLUETOOTH_DISABLED) {
                    bluetoothDisabled();
                } else if (msg.what == MSG_SCREEN_ON) {
                    screenTurnedOn();
                } else if (msg.what == MSG_AUTOSTOP) {
                    autostop();
                } else if (!NOT_LESCAN_RECOVERY && ScanWorker.mBM1) {
                    if (msg.what == MSG_LESCAN_RESTART) {
                        leScanRestart();
                    } else if (msg.what == MSG_LESCAN_RESTART_IN_SWEEP) {
                        // Drops the pending watchdog before restarting from a sweep or startScan
                        // request.
                        removeMessages(MSG_LESCAN_RESTART);
                        leScanRestart();
                    }
                } else if (msg.what == MSG_BLUETOOTH_ENABLED) {
                    // leScanRestart returns early when not scanning, so this only restarts a scan
                    // still marked as running.
                    leScanRestart();
                }
            } catch (Exception e) {
                if (DebugUtils.ERROR_LOG) {
                    final String errorLog = "handler caught " + e;
                }
            }
        }

        private void sweepBeacons() {
            final long elapsed = SdkConfig.elapsedRealtime();
            mBeaconPool.sweep(elapsed);

            if (mCallback != null) mCallback.sweep();

            // A sweep that empties the pool stops the timer through switchTimer.
            if (mBeaconPool.isEmpty()) {
                switchTimer();
            }
        }

        private void screenTurnedOn() {
            // The screen state is checked again when the message is handled.
            if (!mPowerManager.isScreenOn()) {
                // 念のため画面状態を確認する
                return;
            }
            if (mScanning) {
                if (mCallback != null) mCallback.notifyOnDisplay();
            }
        }

        private void bluetoothDisabled() {
            // 走っていたら停止する
            if (mScanning) {
                // Reports -2, the same code startScan uses for a disabled adapter, and then stops
                // scanning.
                if (mCallback != null) mCallback.notifyError(null, -2);
                stopScanInternal();
            }
        }


        private void autostop() {
            // Time left before the deadline. startScan may have moved the deadline, so a positive
            // remainder reschedules; if the deadline moved 10 minutes later, the message is
            // reposted 10 minutes out.
            final long elapsed = mAutoStopTime - SdkConfig.elapsedRealtime();
            if (elapsed <= 0) {
                // Reports -3 for auto-stop and then stops scanning.
                if (mCallback != null) mCallback.notifyError(null, -3);
                stopScanInternal();
            } else {
                sendEmptyMessageDelayed(MSG_AUTOSTOP, elapsed);
            }
        }


    }

    private class HandsetEventReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            final IntentFilter iFilter = new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED);
            iFilter.addAction(Intent.ACTION_SCREEN_ON);
            iFilter.addAction(Intent.ACTION_SCREEN_OFF);
            return iFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // MIN_VALUE matches no adapter state, so an intent without the extra is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                if (state == BluetoothAdapter.STATE_ON) {
                    mHandler.sendEmptyMessage(MSG_BLUETOOTH_ENABLED);
                } else if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    mHandler.sendEmptyMessage(MSG_BLUETOOTH_DISABLED);
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mHandler.sendEmptyMessage(MSG_SCREEN_ON);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // なにもしない
            }
        }
    }

    private class ScannedRecordInfo {
        public BluetoothDevice device;
        public int rssi;
        public byte[] scanRecord;

        public ScannedRecordInfo(BluetoothDevice device, int rssi, byte[] scanRecord, boolean sharing) {
            this.device = device;
            this.rssi = rssi;
            // With sharing false, the record keeps its own copy of the bytes; onLeScan always
            // passes true.
            if (sharing) {
                this.scanRecord = scanRecord;
            } else {
                this.scanRecord = new byte[scanRecord.length];
                // コピーを保持する
                System.arraycopy(scanRecord, 0, this.scanRecord, 0, scanRecord.length);
            }
        }
    }
}
