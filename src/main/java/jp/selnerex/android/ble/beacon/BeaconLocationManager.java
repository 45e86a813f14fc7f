/*
 * Provides the public entry point for Bluetooth LE beacon region monitoring, ranging and one-shot
 * region state requests, with results delivered through a listener. Every manager instance
 * forwards its calls to one process-wide Agent. The Agent updates its shared pools under locks and
 * then posts messages to a handler on its own looper thread, which starts and stops scans in
 * posted order. A scan worker reports scan data, errors and sweeps back to that handler, which
 * turns them into entered, exited, determined-state and ranged-beacon callbacks. Managers are held
 * through weak references tied to reference queues, so the entries of collected managers can later
 * be swept out.
 */
package jp.selnerex.android.ble.beacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.selnerex.android.ble.beacon.BeaconRegion.RegionState;

/**
 * Each instance is a thin front end: it keeps its listener and passes itself to the shared agent.
 * Ranged regions are tracked per manager. Monitored regions form one pool shared by all managers,
 * and their callbacks go to every manager that has a listener set.
 */
public final class BeaconLocationManager {
    public static final String LOG_TAG = "BeaconSdk";

    public static final boolean VERBOSE = false;
    public static final boolean DEBUG = false;

    /**
     * A monitored region stays Inside until its expiration time, which each match pushes to the
     * match time plus this value. Times come from SdkConfig.elapsedRealtime(). Once the expiration
     * passes with no beacon seen, a sweep switches the region to Outside.
     */
    public static final long MONITORING_EXPIRATION_TIMEOUT = 10000L;
    /**
     * Delay before a REQ_CHECK_STATE message checks whether a started monitor or state request has
     * seen any match yet. It is also added to the creation time to give each new MonitorInfo its
     * first expiration.
     */
    public static final long REGION_REQUEST_STATE_TIMEOUT = 3000L;

    public static final String sLOG_NAME = BeaconLocationManager.class.getSimpleName() + ".-.";

    /**
     * Incremented once by the mId initializer each time a manager is constructed, so the first
     * manager gets 1 and the second gets 2.
     */
    public static int sId = 0;
    // インスタンスの通し番号
    public final int mId = ++sId;
    /**
     * Log prefix for this instance. For example, the second manager created gets
     * "BeaconLocationManager.2.".
     */
    public final String LOG_NAME = BeaconLocationManager.class.getSimpleName() + "." + mId + ".";
    public final String mString = super.toString() + "[" + mId + "]";

    /**
     * コンストラクタ
     * @param context パラメータ context
     */
    public BeaconLocationManager(final Context context) {
        // The check runs before the shared agent is fetched, so a device without the BLE feature
        // throws here and never creates the agent or its looper thread.
        if (!isBluetoothLeAvailable(context)) {
            throw new RuntimeException("Bluetooth LE not available");
        }
        // The application context is passed because the static agent, and the scan worker it
        // builds, keep whatever context they first receive for as long as the process lives.
        mAgent = getAgent(context.getApplicationContext());
    }

    /**
     * レンジングを行っているBeaconRegionを返します
     *
     * @return 現在レンジングを行っているBeaconRegionを返します
     */
    public Set<BeaconRegion> getRangedRegions() {
        // Only regions that this manager itself is ranging are returned, as clones. If this
        // manager has never ranged, or all its entries were removed, the set is empty.
        return mAgent.getRangedRegions(this);
    }

    /**
     *  監視対象の領域として指定されたすべてのリージョンのセットを返します。
     *
     * @return 監視対象の領域 として指定されたすべてのリージョンのセットを返します。
     */
    public Set<BeaconRegion> getMonitoredRegions() {
        // Monitoring is not kept per manager, so this returns clones of every region monitored
        // through any manager.
        return mAgent.getMonitoredRegions();
    }

    /**
     * リージョンの状態の取得要求を行います。
     *
     * リージョンの状態の取得要求は非同期で行われ、その結果は各リスナーのnotifyDeterminedStateForRegionメソッドのリージョンステート引数として渡されます。
     * @param region リージョン
     */
    public void requestStateForRegion(final BeaconRegion region) {
        // The answer reaches every manager that currently has a listener set, not only this one.
        // If an equal region already has a request pending, addReqState drops the new request and
        // no callback is made for it.
        mAgent.requestState(this, (BeaconRegion) region.clone());
    }

    /**
     * 指定されたリージョンの監視を開始します。
     *
     * リージョンイベントはリスナーに通知されます。
     * @param region 監視するリージョン
     */
    public void startMonitoringForRegion(final BeaconRegion region) {
        // Monitoring is keyed by region identifier alone. Starting a region whose identifier is
        // already monitored, from any manager, replaces the earlier entry, and a stop is posted
        // for the old one before the new start.
        final BeaconRegion clone = (BeaconRegion) region.clone();
        mAgent.startMonitor(clone);
    }

    /**
     * 指定されたリージョン内のビーコンのレンジングを開始します。
     *
     * レンジングを開始できなかった場合は、リスナーの failedRangingBeaconsInRegion が呼び出されます。
     *
     * @param region リージョン
     */
    public void startRangingBeaconsInRegion(final BeaconRegion region) {
        final BeaconRegion clone = (BeaconRegion) region.clone();
        // Ranging is keyed by this manager plus the region identifier. A failure to start is
        // reported only to this manager's listener through failedRanging.
        mAgent.startRange(this, clone);
    }

    /**
     * 指定されたビーコンリージョンの監視を停止します。
     * @param region リージョン
     */
    public void stopMonitoringForRegion(final BeaconRegion region) {
        // Only the region's identifier is used to find the entry. If nothing is monitored under
        // that identifier, no message is posted.
        mAgent.stopMonitor(region);
    }

    /**
     * 指定されたリージョンのレンジングを停止します。
     * @param region リージョン
     */
    public void stopRangingBeaconsInRegion(final BeaconRegion region) {
        // Removes only this manager's entry for the identifier. The same identifier ranged by
        // another manager is left running.
        mAgent.stopRange(this, region);
    }

    /**
     *  Listener を設定します
     * @param listener リスナー
     */
    public void setListener(final BeaconLocationListener listener) {
        // The listener is stored before registration is posted, so by the time the handler adds
        // this manager it can already read mListener.
        mListener = listener;
        // A non-null listener adds this manager to the list that receives monitoring and state
        // callbacks. A null listener removes it, and if that empties the list, every monitored
        // region is stopped.
        mAgent.setListeningManagers(this, (listener != null));
    }

    @Override
    public void finalize() throws Throwable {
        mListener = null;
        final Agent agent = mAgent;
        if (agent != null) {
            agent.sweepManager();
            mAgent = null;
        }
        super.finalize();
    }

    // Bluetooth LE が利用可能か調べる
    public static boolean isBluetoothLeAvailable(final Context context) {
        // Checks only that the device declares the BLE feature, not whether Bluetooth is currently
        // switched on.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Bluetooth LE が利用可能なデバイスか調べる
     * @param context iBeaconスキャンを開始するコンテキスト
     * @return true 利用可能, false 利用不可
     */
    public static boolean isRangingAvailable(final Context context) {
        // Ranging and monitoring have no separate requirement here; both methods return the same
        // feature check.
        return isBluetoothLeAvailable(context);
    }

    /**
     * Bluetooth LE が利用可能なデバイスか調べる
     * @param context iBeaconスキャンを開始するコンテキスト
     * @return true 利用可能, false 利用不可
     */
    public static boolean isRegionMonitoringAvailable(final Context context) {
        return isBluetoothLeAvailable(context);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    //***** non-public methlds ******************************************************************

    private void failedRanging(final BeaconRegion region, final Error e) {
        // The listener is copied to a local first, so a setListener(null) on another thread
        // between the null check and the call cannot cause a NullPointerException.
        final BeaconLocationListener listener = mListener;
        if ( listener != null) {
            // Any exception thrown by the listener is caught here, so it cannot escape into the
            // handler that is dispatching the failure.
            try {
                listener.failedRangingBeaconsInRegion(this, region, e);
            } catch (Exception g) {
                if (DebugUtils.ERROR_LOG) {
                    final String message = LOG_NAME + "- caught " + g;
                }
            }
        }
    }

    public static Agent sAgent;
    /**
     * Synchronized so that managers constructed at the same time on several threads still share a
     * single agent. Only the context passed on the first call is used; later contexts are ignored.
     */
    public static synchronized Agent getAgent(final Context context) {
        if (sAgent == null) {
            sAgent = new Agent(context);
        }
        return sAgent;
    }

    /**
     * Read directly by the handler thread when it notifies, without a lock. Setting it to null
     * stops this manager's callbacks from the next notification on.
     */
    public BeaconLocationListener mListener;
    public Agent mAgent;

    /**
     * Returns false instead of letting an exception from the listener escape into sweepOnHandler,
     * so one bad listener does not stop the other ranged regions from being reported.
     */
    private boolean notifyRangeBeaconsInRegion(final BeaconLocationListener listener, final ArrayList<Beacon> beacons, final BeaconRegion region) {
        try {
            listener.notifyRangeBeaconsInRegion(this, beacons, region);
            return true;
        } catch (Exception e) {
            if (DebugUtils.ERROR_LOG) {
                final String message = LOG_NAME + "- caught " + e;
            }
            return false;
        }
    }

    /**
     * Background thread that prepares its own Looper and hands it to the thread that created it.
     * The agent's handler runs on this looper.
     */
    private static final class LooperThread extends Thread {

        public static final String LOG_NAME = LooperThread.class.getSimpleName() + ".";

        public Looper mLooper;

        /**
         * Starts the thread and waits at most waitTimeout for its looper. The result can be null
         * if the thread has not prepared the looper in time, and the thread keeps running even
         * then.
         */
        public static Looper createLooper(final long waitTimeout) {
            final LooperThread looperThread = new LooperThread();
            looperThread.start();
            Thread.yield();
            return looperThread.waitLooper(waitTimeout);
        }

        /**
         * Waits only if the looper is not yet published, so a thread that published before this
         * call does not wait for a notify that has already happened. A timeout or an interrupt
         * returns the current value, which may still be null.
         */
        private synchronized Looper waitLooper(final long waitTimeout) {
            if (mLooper == null) {
                try {
                    wait(waitTimeout);
                } catch (InterruptedException e) {
                    // nop
                }
            }
            return mLooper;
        }

        @Override
        public void run() {
            // prepare must come before myLooper(), which returns null on a thread without a
            // prepared looper.
            Looper.prepare();

            // The looper is published under the same lock that waitLooper waits on, and notifyAll
            // wakes that waiter.
            synchronized (this) {
                mLooper = Looper.myLooper();
                notifyAll();
            }

            // Blocks here and processes messages for the rest of the thread's life.
            Looper.loop();
        }
    }

    /**
     * Process-wide engine shared by all managers. Public methods are synchronized on the agent,
     * change the pools, and post messages. AgentHandler then runs the scans and listener callbacks
     * in the order the messages were posted.
     */
    private static final class Agent {

        public static final String LOG_NAME = Agent.class.getSimpleName() + ".";

        /**
         * Longest wait for the looper thread in the constructor; on timeout the main looper is
         * used instead.
         */
        public static final long TIMEOUT_CREATE_HANDLER = 500L;

        /**
         * REQ codes are posted by the agent's own methods, and RES codes by the scan callback.
         * handleMessage dispatches on them, so each value must stay distinct.
         */
        public static final int REQ_START_MON  = 1;
        public static final int REQ_STOP_MON   = 3;
        public static final int REQ_START_RNG  = 4;
        public static final int REQ_STOP_RNG   = 5;
        public static final int REQ_GET_STATE  = 6;
        public static final int REQ_CHECK_STATE = 7;
        public static final int RES_UPDATE     = 9;
        public static final int RES_SWEEP      = 10;
        public static final int RES_ON_DISPLAY = 13;
        public static final int RES_ERROR      = 14;
        public static final int REQ_MGR_ADD    = 15;
        public static final int REQ_MGR_REMOVE = 16;
        public static final int REQ_MGR_SWEEP  = 17;

        public final ScanWorker mWorker;
        public final AgentHandler mHandler;


        /**
         * Weak references to the managers that currently have a listener. Only these receive
         * started, failed, entered, exited and determined-state callbacks.
         */
        public final ListeningManagerList mMonitoringMgrs = new ListeningManagerList(1);

        /**
         * 監視中のリージョンの情報（識別子ごと）を保持するための変数。
         */
        public final MonitorInfoPool mMonitorInfos = new MonitorInfoPool();

        /**
         * Pending one-shot state requests. An entry leaves when a scan matches it or when its
         * REQ_CHECK_STATE runs.
         */
        public final ReqStateInfoPool mReqStateInfos = new ReqStateInfoPool();

        /**
         * Ranging state for each manager, stored as a map from ManagerRef to a map from identifier
         * to RangeInfo.
         */
        public final RangeInfoPool mRangeInfos = new RangeInfoPool();

        public Agent(final Context context) {
            final Looper looper = LooperThread.createLooper(TIMEOUT_CREATE_HANDLER);
            // If the looper thread did not publish its looper within TIMEOUT_CREATE_HANDLER, the
            // handler and all its scan and callback work run on the main thread instead.
            mHandler = new AgentHandler(looper != null ? looper : Looper.getMainLooper());
            // The worker gets the handler as well as the callback object, whose methods post back
            // to the same handler.
            mWorker = new ScanWorker(context, new BeaconScanCallback(), mHandler);
        }

        // ******************************************************************************************

        private void addListeningManager(final BeaconLocationManager manager) {
            // The assert has effect only when assertions are enabled. It documents that this runs
            // from handleMessage on the handler thread.
            assert(isOnHandler());
            mMonitoringMgrs.addManager(manager);
        }

        public boolean isOnHandler() {
            // True when the caller is on the looper thread of the handler, which is the main
            // thread when looper creation timed out.
            return Thread.currentThread().equals(mHandler.getLooper().getThread());
        }

        /**
         * Removing the last listening manager stops all monitoring, since no one would remain to
         * receive its callbacks.
         */
        private void removeListeningManager(final BeaconLocationManager manager) {
            assert(isOnHandler());
            if (mMonitoringMgrs.removeManager(manager)) {
                if (mMonitoringMgrs.size() <= 0) {
                    stopMonitoringAll();
                }
            }
        }

        /**
         * Used for references polled from the reference queue, whose manager is already cleared.
         * The match is therefore on reference identity, not on the manager.
         */
        private void removeListeningManager(final ManagerRef ref) {
            assert(isOnHandler());
            if (mMonitoringMgrs.removeManager(ref)) {
                if (mMonitoringMgrs.size() <= 0) {
                    stopMonitoringAll();
                }
            }
        }

        /**
         * The agent lock covers only the posting. The list itself changes on the handler thread,
         * in order with the other requests. A null manager is ignored.
         */
        public synchronized void setListeningManagers(final BeaconLocationManager manager, final boolean append) {
            if (manager == null) {
                return;
            }
            if (append) {
                mHandler.sendMessage(mHandler.obtainMessage(REQ_MGR_ADD, 0, 0, manager));
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(REQ_MGR_REMOVE, 0, 0, manager));
            }
        }

        /**
         * Returns null when a pending request already holds an equal region. The caller then
         * neither starts a scan nor sends any notification for the duplicate.
         */
        private synchronized MonitorInfo addReqState(final BeaconRegion region) {
            for (MonitorInfo info : mReqStateInfos) {
                if (region.equals(info.mRegion)) {
                    // already requested
                    return null;
                }
            }
            final MonitorInfo result = new MonitorInfo(region);
            mReqStateInfos.addRequestingInfo(result);
            return result;
        }

        /**
         * The agent lock is taken first and the pool lock second. Pool methods lock only the pool,
         * so holding the pool lock keeps them out while the values are copied.
         */
        public synchronized HashSet<BeaconRegion> getMonitoredRegions() {
            HashSet<BeaconRegion> result = new HashSet<BeaconRegion>();
            synchronized (mMonitorInfos) {
                final Collection<MonitorInfo> infos = mMonitorInfos.values();
                for (MonitorInfo info : infos) {
                    result.add((BeaconRegion) info.mRegion.clone());
                }
            }
            return result;
        }

        /**
         * getRangeInfos matches keys by manager identity, so entries whose manager has been
         * collected never show up here.
         */
        public synchronized HashSet<BeaconRegion> getRangedRegions(final BeaconLocationManager manager) {
            HashSet<BeaconRegion> result = new HashSet<BeaconRegion>();
            synchronized (mRangeInfos) {
                final RangeInfoPoolInternal rangeInfos = mRangeInfos.getRangeInfos(manager);
                if (rangeInfos != null) {
                    final Collection<RangeInfo> infos = rangeInfos.values();
                    for (RangeInfo info : infos) {
                        result.add((BeaconRegion) info.mRegion.clone());
                    }
                }
            }
            return result;
        }

        public synchronized void requestState(final BeaconLocationManager manager, final BeaconRegion region) {
            if (DebugUtils.MINIMAL_LOG) {
                final String message = LOG_NAME + "requestState(" + manager + "," + region.getIdentifier() + ")";
            }
            // Only the region is posted; the manager is used just for logging.
            mHandler.sendMessage(mHandler.obtainMessage(REQ_GET_STATE, region));
        }

        public synchronized void startMonitor(final BeaconRegion region) {
            if (DebugUtils.MINIMAL_LOG) {
                final String message = LOG_NAME + "startMonitor(" + region.getIdentifier() + ")";
            }
            // The result is [new] when the identifier was free, or [new, replaced] when an earlier
            // entry existed.
            final MonitorInfo[] infos = mMonitorInfos.putMonitoredRegion(region);
            final MonitorInfo info = infos[0];
            // A stop is posted for the replaced entry only when it is not equal to the new one. It
            // is posted before the start, so the handler stops the old filter first. stopScan
            // still keeps the scan if another pool holds an equal filter.
            if ((1 < infos.length) && !info.equals(infos[1])) {
                mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, infos[1]));
            }
            mHandler.sendMessage(mHandler.obtainMessage(REQ_START_MON, info));
        }

        public synchronized void startRange(final BeaconLocationManager manager, final BeaconRegion region) {
            if (DebugUtils.MINIMAL_LOG) {
                final String message = LOG_NAME + "startRange(" + manager + "," + region.getIdentifier() + ")";
            }
            // Same replace rule as monitoring, but within this manager's own map, so other
            // managers' entries under the same identifier are not affected.
            final RangeInfo[] infos = mRangeInfos.putRangedRegion(manager, region);
            final RangeInfo info = infos[0];
            if ((1 < infos.length) && !info.equals(infos[1])) {
                mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, infos[1]));
            }
            mHandler.sendMessage(mHandler.obtainMessage(REQ_START_RNG, info));
        }

        public synchronized void stopMonitor(final BeaconRegion region) {
            // The entry is removed before the stop is posted. This matters because stopScan keeps
            // a scan whenever any pool still holds an equal filter.
            final MonitorInfo info = mMonitorInfos.removeIdentifier(region.getIdentifier());
            if (DebugUtils.MINIMAL_LOG) {
                final String message = LOG_NAME + "stopMonitor(" + region.getIdentifier() + "): " + info;
            }
            if (info != null) mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, info));
        }

        /**
         * Called when the last listening manager is unregistered. Entries are removed one by one
         * as stops are posted, so by the time the handler runs them, no monitored entry can keep a
         * filter alive.
         */
        public synchronized void stopMonitoringAll() {
            if (DebugUtils.MINIMAL_LOG) {
                final String message = LOG_NAME + "stopMonitoringAll()";
            }
            synchronized (mMonitorInfos) {
                if (mMonitorInfos != null && mMonitorInfos.size() > 0) {
                    try {
                        final Iterator<String> iter = mMonitorInfos.keySet().iterator();
                        while (iter.hasNext()) {
                            final String id = iter.next();
                            // A null key is removed without posting anything.
                            if (id == null) {
                                iter.remove();
                                continue;
                            }
                            final MonitorInfo info = mMonitorInfos.get(id);
                            iter.remove();
                            if (info != null) mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, info));
                        }
                    } catch (Exception e) {
                        if (DebugUtils.ERROR_LOG) {
                            final String message = LOG_NAME + "stopMonitoringAll(): " + e;
                        }
                    }
                }
            }
        }

        public synchronized void stopRange(final BeaconLocationManager manager, final BeaconRegion region) {
            final RangeInfo info = mRangeInfos.removeRangedRegion(manager, region.getIdentifier());
            if (DebugUtils.MINIMAL_LOG) {
                final String message = LOG_NAME + "stopRange(" + manager + "," + region.getIdentifier() + "): " + info;
            }
            if (info != null) mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, info));
        }

        /**
         * The ref comes from the reference queue, so its manager is already gone. All of that
         * manager's ranged regions are removed together, and a stop is posted for each.
         */
        public synchronized void stopRangingAll(final ManagerRef ref) {
            final RangeInfoPoolInternal rangeInfo = mRangeInfos.removeAllRangedRegion(ref);
            if (DebugUtils.MINIMAL_LOG) {
                final String message = LOG_NAME + "stopRangingAll(" + ref + "): " + rangeInfo;
            }
            if (rangeInfo != null) {
                final Collection<RangeInfo> regions = rangeInfo.values();
                for (RangeInfo region : regions) {
                    mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, region));
                }
            }
        }

        /**
         * Can be called from the finalizer thread. It only posts a message, and the queue draining
         * happens later on the handler thread.
         */
        public synchronized void sweepManager() {
            mHandler.sendEmptyMessage(REQ_MGR_SWEEP);
        }

        /**
         * A scan filter must stay while any monitored region, pending state request or ranged
         * region of any manager holds an equal BeaconId, matched by equals. For example, if two
         * managers range the same uuid, major and minor, one stopping leaves the scan running for
         * the other.
         */
        private boolean isFilterConditionAlive(final BeaconId filter) {
            // Monitoringにフィルタ条件が存在すればOK
            synchronized (mMonitorInfos) {
                if (mMonitorInfos.containsValue(filter)) {
                    return true;
                }
            }

            // Region Requestにフィルタ条件が存在すればOK
            synchronized (mReqStateInfos) {
                if (mReqStateInfos.contains(filter)) {
                    return true;
                }
            }

            // Rangingにフィルタ条件が存在すればOK
            synchronized (mRangeInfos) {
                for (RangeInfoPoolInternal infos : mRangeInfos.values()) {
                    if (infos.containsValue(filter)) {
                        return true;
                    }
                }
            }

            // フィルタ条件が無いのでFalse(スキャン停止可)
            return false;
        }

        private class ListeningManagerList extends ArrayList<ManagerRef> {

            /**
             * Each ManagerRef made by addManager registers here, so a collected manager's
             * reference can be polled by sweepManagerOnHandler.
             */
            public final ReferenceQueue<BeaconLocationManager> mRemovedMgrsMon = new ReferenceQueue<BeaconLocationManager>();

            public ListeningManagerList(final int initialCapacity) {
                super(initialCapacity);
            }

            /**
             * Compares managers by identity. Cleared references return null and never match a live
             * manager.
             */
            private boolean containsManager(final BeaconLocationManager manager) {
                try {
                    for (ManagerRef ref : this) {
                        if (ref != null && ref.get()==manager) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    if (DebugUtils.ERROR_LOG) {
                        final String message = LOG_NAME + "ListeningManagerList.containsManager(" + manager + "): " + e;
                    }
                }
                return false;
            }

            /**
             * Adding a manager that is already listed does nothing and returns false.
             */
            public boolean addManager(final BeaconLocationManager manager) {
                if (manager!=null && !containsManager(manager)) {
                    add(new ManagerRef(manager, mRemovedMgrsMon));
                    return true;
                }
                return false;
            }

            /**
             * Only the exact reference object matches. Another reference to the same manager is
             * not removed.
             */
            public boolean removeManager(final ManagerRef ref) {
                try {
                    for (Iterator<ManagerRef> it=iterator(); it.hasNext();) {
                        final ManagerRef wk = it.next();
                        if (wk == ref) {
                            it.remove();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    if (DebugUtils.ERROR_LOG) {
                        final String message = LOG_NAME + "ListeningManagerList.removeManager(" + ref + "): " + e;
                    }
                }
                return false;
            }

            /**
             * Removes the first reference whose manager is this exact object; a null manager
             * removes nothing.
             */
            public boolean removeManager(final BeaconLocationManager manager) {
                if (manager != null) {
                    try {
                        for (Iterator<ManagerRef> it=iterator(); it.hasNext();) {
                            final ManagerRef ref = it.next();
                            if (ref != null) {
                                final BeaconLocationManager wk = ref.get();
                                if (wk == manager) {
                                    it.remove();
                                    return true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (DebugUtils.ERROR_LOG) {
                            final String message = LOG_NAME + "ListeningManagerList.removeManager(" + manager + "): " + e;
                        }
                    }
                }
                return false;
            }
        }

        /**
         * List of pending state requests. Its own methods lock the pool, independent of the agent
         * lock.
         */
        private class ReqStateInfoPool extends ArrayList<MonitorInfo> {

            public synchronized boolean addRequestingInfo(final MonitorInfo filter) {
                return add(filter);
            }

            public synchronized boolean removeRequestingInfo(final MonitorInfo filter) {
                return remove(filter);
            }

            /**
             * 保持している全ての取得要求のうち、パラメータで指定されたスキャンデータ beaconData で状態が確定したものを抽出し、プールから取り除きます。
             *
             * @param beaconData スキャンデータ
             * @return 状態が確定した要求を含むリスト
             */
            public synchronized ArrayList<MonitorInfo> pickupInfos(final ParsedBeaconData beaconData) {
                // Returns null, not an empty list, both when the pool is empty and when nothing
                // matched. Callers check for both.
                if (isEmpty()) {
                    return null;
                }
                ArrayList<MonitorInfo> result = null;
                for (final MonitorInfo info : this) {
                    // update returns true only for an entry that was not Inside and covers the
                    // data, and it flips that entry to Inside. Each matched request therefore
                    // moves to Inside exactly once.
                    if (info.update(beaconData)) {
                        if (result == null) {
                            result = new ArrayList<MonitorInfo>();
                        }
                        result.add(info);
                    }
                }
                if (result != null) {
                    // Matches are removed after the loop, because removing inside a for-each over
                    // this list would throw ConcurrentModificationException.
                    removeAll(result);
                }
                return result;
            }
        }

        /**
         * Monitored regions, keyed by region identifier.
         */
        private class MonitorInfoPool extends HashMap<String, MonitorInfo> {

            /**
             * Earliest expiration found after the current time during the last update or refresh.
             * Long.MAX_VALUE means none is pending. sweepOnHandler uses it to schedule the next
             * sweep.
             */
            public long mNextExpirationTime = Long.MAX_VALUE;

            public MonitorInfoPool() {
            }

            public synchronized MonitorInfo[] putMonitoredRegion(final BeaconRegion region) {
                final MonitorInfo info = new MonitorInfo(region);
                // mMonitorInfos is this same pool, since the agent creates only one. The put
                // therefore runs under this pool's lock.
                final MonitorInfo prevInfo = mMonitorInfos.put(region.getIdentifier(), info);
                return (prevInfo == null) ? new MonitorInfo[]{info} : new MonitorInfo[]{info, prevInfo};            }

            public synchronized MonitorInfo removeIdentifier(final String identifier) {
                return remove(identifier);
            }

            public synchronized boolean containsIdentifier(final String identifier) {
                return containsKey(identifier);
            }

            public synchronized MonitorInfo getMonitorInfo(final String identifier) {
                return get(identifier);
            }

            /**
             * A copy, so the caller can iterate while stopMonitor removes entries from the pool.
             */
            public synchronized List<MonitorInfo> getMonitorInfoList() {
                return new ArrayList<MonitorInfo>(values());
            }

            /**
             * Applies the scan data to every monitored entry and collects the ones that changed
             * state. It returns null when none changed.
             */
            public synchronized ArrayList<MonitorInfo> updateMonitoredRegion(final ParsedBeaconData beaconData) {
                if (isEmpty()) {
                    return null;
                }
                final long time = SdkConfig.elapsedRealtime();
                ArrayList<MonitorInfo> result = null;
                long nextExpirationTime = Long.MAX_VALUE;
                for (final MonitorInfo info : values()) {
                    if (info.update(beaconData)) {
                        if (result == null) {
                            result = new ArrayList<MonitorInfo>();
                        }
                        result.add(info);
                    }
                    // Only expirations later than now count. For example, at time 1000 with
                    // expirations 500, 4000 and 13000, the next expiration becomes 4000.
                    if (time < info.mExpirationTime && info.mExpirationTime < nextExpirationTime) {
                        nextExpirationTime = info.mExpirationTime;
                    }
                }
                mNextExpirationTime = nextExpirationTime;
                return result;
            }

            public synchronized ArrayList<MonitorInfo> refresh(final long time) {
                if (isEmpty()) {
                    return null;
                }
                ArrayList<MonitorInfo> result = null;
                long nextExpirationTime = Long.MAX_VALUE;
                for (final MonitorInfo info : values()) {
                    // mWorker.hasBeacon(info) tells each entry whether the worker currently holds
                    // a beacon matching it. That decides whether the entry extends or expires.
                    if (info.refresh(time, mWorker.hasBeacon(info))) {
                        if (result == null) {
                            result = new ArrayList<MonitorInfo>();
                        }
                        result.add(info);
                    }
                    if (time < info.mExpirationTime && info.mExpirationTime < nextExpirationTime) {
                        nextExpirationTime = info.mExpirationTime;
                    }
                }
                mNextExpirationTime = nextExpirationTime;
                return result;
            }
        }

        private class RangeInfoPool extends HashMap<ManagerRef, RangeInfoPoolInternal> {

            /**
             * Every RangeInfo gets its own ManagerRef registered with this queue. Only the ref
             * from a manager's first putRangedRegion becomes that manager's map key.
             */
            public final ReferenceQueue<BeaconLocationManager> mRemovedMgrsRan = new ReferenceQueue<BeaconLocationManager>();

            public RangeInfoPool() {
                super();
            }

            public synchronized boolean containsInfo(final RangeInfo info) {
                // Matches by manager and identifier only, not by object. A RangeInfo still counts
                // as present after a later start has replaced it under the same identifier.
                if (info == null || info.mMgrRef.get()==null) return false;
                final RangeInfoPoolInternal infos = getRangeInfos(info.mMgrRef.get());
                return (infos != null) && infos.containsKey(info.mRegion.getIdentifier());
            }

            /**
             * A copy, so callers can iterate while stopRange changes the maps.
             */
            public synchronized List<RangeInfoPoolInternal> getRangeInfoList() {
                return new ArrayList<RangeInfoPoolInternal>(this.values());
            }

            /**
             * Linear search comparing each key's manager by identity. It returns null when the
             * manager has no ranging map.
             */
            public synchronized ManagerRef getManagerRef(final BeaconLocationManager manager) {
                try {
                    for (ManagerRef ref : keySet()) {
                        if (ref.get()==manager) {
                            return ref;
                        }
                    }
                } catch (Exception e) {
                    if (DebugUtils.ERROR_LOG) {
                        final String message = LOG_NAME + "RangeInfoPool.getManagerRef(" + manager + "): " + e;
                    }
                }
                return null;
            }

            public synchronized RangeInfo[] putRangedRegion(final BeaconLocationManager manager, final BeaconRegion region) {
                // A new reference is created on every call. When the manager already has a map,
                // that map's existing key stays the key.
                final RangeInfo info = new RangeInfo(new ManagerRef(manager, mRemovedMgrsRan), region);
                final RangeInfoPoolInternal infos = getRangeInfos(manager);
                RangeInfo prevInfo = null;
                if (infos != null) {
                    prevInfo = infos.put(region.getIdentifier(), info);
                }
                else {
                    final RangeInfoPoolInternal wk = new RangeInfoPoolInternal();
                    wk.put(region.getIdentifier(), info);
                    // The new entry's own reference becomes the key of this manager's first map.
                    put(info.mMgrRef, wk);
                }
                return (prevInfo==null) ? new RangeInfo[]{info} : new RangeInfo[]{info, prevInfo};
            }

            /**
             * Removes one identifier but leaves the manager's map in place, even when it becomes
             * empty.
             */
            public synchronized RangeInfo removeRangedRegion(final BeaconLocationManager manager, final String identifier) {
                final ManagerRef ref = getManagerRef(manager);
                if (ref != null) {
                    final RangeInfoPoolInternal infos = get(ref);
                    if (infos != null) {
                        return infos.remove(identifier);
                    }
                }
                return null;
            }

            /**
             * A null manager matches any key whose manager has already been collected, because
             * get() then returns null.
             */
            public synchronized RangeInfoPoolInternal getRangeInfos(final BeaconLocationManager manager) {
                try {
                    for (ManagerRef ref : keySet()) {
                        if (ref.get()==manager) {
                            return get(ref);
                        }
                    }
                } catch (Exception e) {
                    if (DebugUtils.ERROR_LOG) {
                        final String message = LOG_NAME + "RangeInfoPool.getRangeInfos(" + manager + "): " + e;
                    }
                }
                return null;
            }

            /**
             * Matches the key by reference identity. A polled reference that belongs to a later
             * RangeInfo and is not the map key matches nothing, so the method returns null.
             */
            public synchronized RangeInfoPoolInternal removeAllRangedRegion(final ManagerRef ref) {
                if (ref==null) return null;
                try {
                    for (Iterator<ManagerRef> it=keySet().iterator(); it.hasNext();) {
                        final ManagerRef wk = it.next();
                        if (wk == ref) {
                            final RangeInfoPoolInternal rangeInfos = get(wk);
                            it.remove();
                            return rangeInfos;
                        }
                    }
                } catch (Exception e) {
                    if (DebugUtils.ERROR_LOG) {
                        final String message = LOG_NAME + "RangeInfoPool.removeAllRangedRegion(" + ref + "): " + e;
                    }
                }
                return null;
            }

            /**
             * Reports a ranged region when it had beacons at the last sweep or has some now. For
             * example, if the last list was [b1] and the worker now has none, the region is
             * reported once with an empty list. After that it is silent until beacons return.
             */
            public synchronized ArrayList<RangeInfo> refresh(final long time) {
                ArrayList<RangeInfo> result = null;
                if (!isEmpty()) {
                    for (RangeInfoPoolInternal regions : values()) {
                        for (RangeInfo region : regions.values()) {
                            final ArrayList<Beacon> beacons = mWorker.getBeacons(region);
                            if ((region.mBeacons != null && !region.mBeacons.isEmpty()) || !beacons.isEmpty()) {
                                // The list is sorted with Beacon.sComparator before it is stored,
                                // so listeners receive it in that order.
                                Collections.sort(beacons, Beacon.sComparator);
                                region.mBeacons =  beacons;
                                if (result == null) {
                                    result = new ArrayList<RangeInfo>();
                                }
                                result.add(region);
                            }
                        }
                    }
                }
                return result;
            }
        }

        /**
         * Ranged regions of one manager, keyed by region identifier.
         */
        private class RangeInfoPoolInternal extends HashMap<String, RangeInfo> {
        }

        /**
         * Weak, so the agent's lists do not keep managers alive. The queue lets the handler find
         * managers that have been collected.
         */
        private static class ManagerRef extends WeakReference<BeaconLocationManager> {
            public ManagerRef(final BeaconLocationManager manager, final ReferenceQueue<BeaconLocationManager> queue) {
                super(manager, queue);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        /**
         * Uses the region's uuid, major and minor as its BeaconId, which serves as the scan
         * filter. mBeacons holds the sorted list from the last sweep.
         */
        private static class RangeInfo extends BeaconId {

            public final BeaconRegion mRegion;
            public final ManagerRef mMgrRef;
            public ArrayList<Beacon> mBeacons;

            public RangeInfo(final ManagerRef ref, final BeaconRegion region) {
                super(region.getUuid(), region.getMajor(), region.getMinor());
                mRegion = region;
                mMgrRef = ref;
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        /**
         * 監視中のリージョンの状態と有効期限、通知予定のコールバックを保持する。
         */
        private static class MonitorInfo extends BeaconId {

            /**
             * Kinds of pending callback. Zero means nothing is pending. update and refresh set
             * these, and the handler reads them and then resets them.
             */
            public static final int CALLBACK_MON_DETERMINED = 2;
            public static final int CALLBACK_MON_ENTERED    = 3;
            public static final int CALLBACK_MON_EXITED     = 4;

            public final BeaconRegion mRegion;
            public long mExpirationTime;
            /**
             * Every entry starts as Unknown. Leaving Unknown produces only a determined-state
             * callback, never entered or exited.
             */
            public BeaconRegion.RegionState mRegionState = BeaconRegion.RegionState.Unknown;

            public int mReservedCallback = 0;

            public MonitorInfo(final BeaconRegion region) {
                super(region.getUuid(), region.getMajor(), region.getMinor());
                mRegion = region;
                // The first expiration is the creation time plus REGION_REQUEST_STATE_TIMEOUT.
                mExpirationTime = SdkConfig.elapsedRealtime() + REGION_REQUEST_STATE_TIMEOUT;
            }

            public boolean update(final ParsedBeaconData beaconData) {
                // An entry that is already Inside ignores further matches here; only refresh
                // extends its expiration.
                final boolean result = mRegionState != BeaconRegion.RegionState.Inside && covers(beaconData);
                if (result) {
                    // Entered is chosen only when moving from Outside and the region asks for
                    // entry notifications. Moving from Unknown gives determined. For example, an
                    // Unknown region matched by a scan at time 5000 becomes Inside with determined
                    // pending and an expiration of at least 15000.
                    mReservedCallback = (mRegionState == BeaconRegion.RegionState.Outside && mRegion.getNotifyOnEntry())
                            ? CALLBACK_MON_ENTERED : CALLBACK_MON_DETERMINED;
                    mRegionState = BeaconRegion.RegionState.Inside;
                    mExpirationTime = Math.max(mExpirationTime, beaconData.getScanTime() + MONITORING_EXPIRATION_TIMEOUT);
                }
                return result;
            }

            public boolean refresh(final long time, final boolean hasBeacon) {
                final long expirationTime = mExpirationTime;
                if (hasBeacon) {
                    // Each sweep that still sees a beacon moves the expiration to the sweep time
                    // plus MONITORING_EXPIRATION_TIMEOUT.
                    mExpirationTime = Math.max(expirationTime, time + MONITORING_EXPIRATION_TIMEOUT);
                    if (mRegionState == RegionState.Inside) {
                        return false;
                    }
                    mReservedCallback = (mRegionState == RegionState.Outside && mRegion.getNotifyOnEntry())
                            ? CALLBACK_MON_ENTERED : CALLBACK_MON_DETERMINED;
                    mRegionState = RegionState.Inside;
                    return true;
                }
                // Compares against the expiration read before any extension. The entry stays
                // unchanged until that time has passed.
                if (expirationTime > time) {
                    return false;
                }
                if (mRegionState == RegionState.Outside) {
                    return false;
                }
                // Exited is chosen only when moving from Inside and the region asks for exit
                // notifications; expiring from Unknown gives determined. For example, an Inside
                // entry with expiration 15000, swept at 16000 with no beacon, becomes Outside with
                // exited pending.
                mReservedCallback = (mRegionState == RegionState.Inside && mRegion.getNotifyOnExit())
                        ? CALLBACK_MON_EXITED : CALLBACK_MON_DETERMINED;
                mRegionState = RegionState.Outside;
                return true;
            }

            public void resetReservedCallback() {
                mReservedCallback = 0;
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        // ******************************************************************************************

        private class BeaconScanCallback implements IScanCallback {

            public final String LOG_NAME = BeaconScanCallback.class.getSimpleName() + ".";

            @Override
            public void notifyError(final BeaconRegion region, final int errorCode) {
                // The region may be null, and the error code goes in arg1. Any error ends up
                // failing all monitoring and ranging in notifyErrorOnHandler.
                mHandler.postResponse(RES_ERROR, region, errorCode);
            }

            @Override
            public void notifyOnDisplay() {
                if (DebugUtils.MINIMAL_LOG) {
                    final String message = LOG_NAME + "notifyOnDisplay()";
                }
                // Posted only when some region is monitored. It runs the same sweep as RES_SWEEP.
                if (!mMonitorInfos.isEmpty()) {
                    mHandler.sendEmptyMessage(RES_ON_DISPLAY);
                }
            }

            @Override
            public void sweep() {
                // Runs the sweep directly on the thread that calls this, instead of posting it to
                // the handler.
                mHandler.sweepOnHandler();
            }

            @Override
            public void update(final ParsedBeaconData data) {
                // Scan data goes through the handler, where it is matched against monitored
                // regions first and pending state requests second.
                mHandler.sendMessage(mHandler.obtainMessage(RES_UPDATE, data));
            }
        }

        private class AgentHandler extends Handler {

            public AgentHandler(final Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(final Message msg) {
                // Stop-monitoring and stop-ranging share stopScan, because both messages carry a
                // BeaconId filter.
                switch (msg.what) {
                    case REQ_GET_STATE:
                        reqStateOnHandler((BeaconRegion) msg.obj);
                        break;
                    case REQ_CHECK_STATE:
                        checkStateOnHandler((MonitorInfo) msg.obj);
                        break;
                    case REQ_MGR_ADD:
                        addListeningManager((BeaconLocationManager) msg.obj);
                        break;
                    case REQ_MGR_REMOVE:
                        removeListeningManager((BeaconLocationManager) msg.obj);
                        break;
                    case REQ_MGR_SWEEP:
                        sweepManagerOnHandler();
                        break;
                    case REQ_START_MON:
                        startMonitorOnHandler((MonitorInfo) msg.obj);
                        break;
                    case REQ_STOP_MON:
                    case REQ_STOP_RNG:
                        stopScan((BeaconId) msg.obj);
                        break;
                    case REQ_START_RNG:
                        startRangeOnHandler((RangeInfo) msg.obj);
                        break;
                    case RES_ERROR:
                        notifyErrorOnHandler((msg.obj != null) ? (BeaconRegion) msg.obj : null, msg.arg1);
                        break;
                    case RES_ON_DISPLAY: // fall-through
                    case RES_SWEEP:
                        sweepOnHandler();
                        break;
                    case RES_UPDATE:
                        updateBeaconDataOnHandler((ParsedBeaconData) msg.obj);
                        break;
                    default:
                        break;
                }
            }

            /**
             * Runs REGION_REQUEST_STATE_TIMEOUT after a scan start, and acts only if no match has
             * moved the info out of Unknown. A pending request is reported Outside and its scan
             * may stop. A monitored region is marked Outside but keeps scanning, so a later match
             * can still bring it Inside.
             */
            private void checkStateOnHandler(final MonitorInfo monitorInfo) {
                try {
                    if (monitorInfo.mRegionState == RegionState.Unknown) {
                        if (mReqStateInfos.removeRequestingInfo(monitorInfo)) {
                            notifyDeterminedRegionState(monitorInfo.mRegion, RegionState.Outside);
                            stopScan(monitorInfo);
                        }
                        else if (mMonitorInfos.containsIdentifier(monitorInfo.mRegion.getIdentifier())) {
                            // Looks the entry up by identifier, so the entry updated is whichever
                            // is current, which may be a newer one than the info carried by the
                            // message.
                            MonitorInfo tmp = mMonitorInfos.getMonitorInfo(monitorInfo.mRegion.getIdentifier());
                            tmp.mRegionState = RegionState.Outside;
                            notifyDeterminedRegionState(tmp.mRegion, RegionState.Outside);
                        }
                    }
                } catch (Exception e) {
                    if (DebugUtils.ERROR_LOG) {
                        final String message = LOG_NAME + "AgentHandler.checkStateOnHandler - failed";
                    }
                }
            }

            /**
             * When the request is registered and its scan starts, a timeout check is scheduled. If
             * the scan fails or throws, listeners are told Unknown and the request is dropped. A
             * duplicate request, where addReqState returned null, produces no notification at all.
             */
            private void reqStateOnHandler(final BeaconRegion region) {
                MonitorInfo monitorInfo = null;
                try {
                    monitorInfo = addReqState(region);
                    if (monitorInfo != null && startScan(monitorInfo)==0) {
                        sendMessageDelayed(obtainMessage(REQ_CHECK_STATE, monitorInfo), REGION_REQUEST_STATE_TIMEOUT);
                        return;
                    }
                } catch (Exception e) {
                    if (DebugUtils.ERROR_LOG) {
                        final String message = LOG_NAME + "AgentHandler.reqStateOnHandler - failed.1";
                    }
                }
                if (monitorInfo != null) {
                    try {
                        notifyDeterminedRegionState(region, RegionState.Unknown);
                        // The request is removed before stopScan, so it no longer counts as a live
                        // filter and the scan can stop.
                        if (mReqStateInfos.removeRequestingInfo(monitorInfo)) {
                            stopScan(monitorInfo);
                        }
                    } catch (Exception e) {
                        if (DebugUtils.ERROR_LOG) {
                            final String message = LOG_NAME + "AgentHandler.reqStateOnHandler - failed.2";
                        }
                    }
                }
            }

            private void updateBeaconDataOnHandler(final ParsedBeaconData data) {
                final ArrayList<MonitorInfo> results = mMonitorInfos.updateMonitoredRegion(data);
                if (results != null && !results.isEmpty()) {
                    for (MonitorInfo monitorInfo : results) {
                        // update only ever reserves entered or determined, so entered falls
                        // through and listeners get the enter callback followed by the
                        // determined-state callback.
                        switch (monitorInfo.mReservedCallback) {
                        default:
                            continue;
                        case MonitorInfo.CALLBACK_MON_ENTERED:
                            notifyEntered(monitorInfo.mRegion);
                            // fall-through
                        case MonitorInfo.CALLBACK_MON_DETERMINED:
                            notifyDeterminedRegionState(monitorInfo.mRegion, monitorInfo.mRegionState);
                            monitorInfo.resetReservedCallback();
                            break;
                        }
                    }
                }
                // Pending requests are handled after monitored regions. Each one matched by this
                // data is stopped first and then reported Inside.
                final ArrayList<MonitorInfo> stateResults = mReqStateInfos.pickupInfos(data);
                if (stateResults != null && !stateResults.isEmpty()) {
                    for (MonitorInfo info : stateResults) {
                        stopScan(info);
                        notifyDeterminedRegionState(info.mRegion, RegionState.Inside);
                    }
                }
            }

            private void sweepManagerOnHandler() {
                while(true) {
                    // Drains ranging references first, stopping every region of each collected
                    // manager. Then it drains the monitoring references and unregisters them, and
                    // the last removal stops all monitoring.
                    final ManagerRef ref = (ManagerRef)mRangeInfos.mRemovedMgrsRan.poll();
                    if (ref==null) break;
                    stopRangingAll(ref);
                }
                while(true) {
                    final ManagerRef ref = (ManagerRef)mMonitoringMgrs.mRemovedMgrsMon.poll();
                    if (ref==null) break;
                    removeListeningManager(ref);
                }
            }

            private void startMonitorOnHandler(final MonitorInfo monitorInfo) {
                if (monitorInfo == null) {
                    return;
                }
                // Checks by identity, so a start message for an entry that was replaced or stopped
                // after posting does nothing.
                if (mMonitorInfos.getMonitorInfo(monitorInfo.mRegion.getIdentifier()) != monitorInfo) {
                    return;
                }
                int error = 0;
                try {
                    error = startScan(monitorInfo);
                    // On success, every listening manager is told that monitoring started, and a
                    // state check is scheduled in case no beacon is ever seen.
                    if (error == 0) {
                        notifyStartedMonitoring(monitorInfo.mRegion);
                        sendMessageDelayed(obtainMessage(REQ_CHECK_STATE, monitorInfo), REGION_REQUEST_STATE_TIMEOUT);
                        return;
                    }
                } catch (Exception e) {
                    if (DebugUtils.ERROR_LOG) {
                        final String message = LOG_NAME + "AgentHandler.startMonitorOnHandler - faile.1d";
                    }
                    // An exception is reported with code -1, the same value as Error.ERROR_OTHER.
                    error = -1;
                }
                try {
                    // Listeners are told of the failure before the entry is removed from the pool.
                    failedMonitoring(monitorInfo.mRegion, new Error(error));
                    mMonitorInfos.removeIdentifier(monitorInfo.mRegion.getIdentifier());
                } catch (Exception e) {
                    if (DebugUtils.ERROR_LOG) {
                        final String message = LOG_NAME + "AgentHandler.startMonitorOnHandler - failed.2";
                    }
                }
            }

            private void notifyStartedMonitoring(final BeaconRegion region) {
                // Monitoring is shared, so the notice goes to every listening manager, not only
                // the one that asked.
                for (WeakReference<BeaconLocationManager> wk : mMonitoringMgrs) {
                    final BeaconLocationManager manager = wk.get();
                    if (manager != null) {
                        final BeaconLocationListener listener = manager.mListener;
                        if (listener != null) {
                            try {
                                listener.notifyStartedMonitoringForRegion(manager, region);
                            } catch (Exception e) {
                                if (DebugUtils.ERROR_LOG) {
                                    final String message = LOG_NAME + "- caught " + e;
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Any worker error fails all work, not only the given region, which is used only for
             * logging. Each monitored region is stopped and reported to every listening manager.
             * Each ranged region of a live manager is stopped and reported to its own manager.
             */
            private void notifyErrorOnHandler(final BeaconRegion region, final int errorCode) {
                if (DebugUtils.MINIMAL_LOG) {
                    final String message = LOG_NAME + "AgentHandler.notifyErrorOnHandler(" + region + ", " + errorCode + ")";
                }
                final Error error = new Error(errorCode);
                // Iterates over a snapshot because stopMonitor removes entries from the pool
                // during the loop.
                final ArrayList<MonitorInfo> monitorList = new ArrayList<MonitorInfo>(mMonitorInfos.getMonitorInfoList());
                for (MonitorInfo info : monitorList) {
                    stopMonitor(info.mRegion);
                    failedMonitoring(info.mRegion, error);
                }
                final ArrayList<RangeInfo> rangeList = new ArrayList<RangeInfo>();
                for (RangeInfoPoolInternal poolInternal : mRangeInfos.getRangeInfoList()) {
                    rangeList.addAll(poolInternal.values());
                }
                for (RangeInfo info : rangeList) {
                    if (info!=null) {
                        final BeaconLocationManager manager = (BeaconLocationManager)info.mMgrRef.get();
                        // Entries whose manager has been collected are skipped here and stay in
                        // the pool until the manager is swept.
                        if (manager != null) {
                            BeaconRegion rangedRegion = info.mRegion;
                            stopRange(manager, rangedRegion);
                            manager.failedRanging(info.mRegion, error);
                        }
                    }
                }
            }

            private void failedMonitoring(final BeaconRegion region, final Error error) {
                for (WeakReference<BeaconLocationManager> wk : mMonitoringMgrs) {
                    final BeaconLocationManager manager = wk.get();
                    if (manager != null) {
                        final BeaconLocationListener listener = manager.mListener;
                        if (listener != null) {
                            try {
                                listener.failedMonitoringForRegion(manager, region, error);
                            } catch (Exception e) {
                                if (DebugUtils.ERROR_LOG) {
                                    final String message = LOG_NAME + "- caught " + e;
                                }
                            }
                        }
                    }
                }
            }

            private void startRangeOnHandler(final RangeInfo info) {
                if (info != null && info.mRegion != null) {
                    // Does nothing if the manager stopped ranging this identifier between the post
                    // and now, or if the manager has been collected.
                    if (!mRangeInfos.containsInfo(info)) {
                        return;
                    }
                } else {
                    return;
                }
                int error = 0;
                try {
                    error = startScan(info);
                    if (error == 0) {  //Success
                        return;
                    }
                } catch (Exception e) {
                    if (DebugUtils.ERROR_LOG) {
                        final String message = LOG_NAME + "AgentHandler.startRangeOnHandler - faile.1";
                    }
                    error = -1;
                }
                try {
                    BeaconLocationManager manager = info.mMgrRef.get();
                    // If the manager has already been collected, the failure is neither reported
                    // nor removed here; the sweep removes it later.
                    if (manager != null) {
                        manager.failedRanging(info.mRegion, new Error(error));
                        mRangeInfos.removeRangedRegion(manager, info.mRegion.getIdentifier());
                    }
                } catch (Exception e) {
                    if (DebugUtils.ERROR_LOG) {
                        final String message = LOG_NAME + "AgentHandler.startRangeOnHandler - failed.2";
                    }
                }
            }

            /**
             * A nonzero result means failure. Besides the caller's own handling, it posts
             * RES_ERROR with a null region, so notifyErrorOnHandler later fails and stops all
             * remaining monitoring and ranging as well.
             */
            private int startScan(final BeaconId filter) {
                final int error = mWorker.startScan(filter);
                if (error != 0) {
                    postResponse(RES_ERROR, null, error);
                }
                return error;
            }

            private void stopScan(final BeaconId filter) {
                if (DebugUtils.MINIMAL_LOG) {
                    final String message = LOG_NAME + "AgentHandler.stopScan(" + filter + ")";
                }
                // The caller must remove its entry from the pool before calling. Otherwise that
                // entry itself keeps the filter alive and the worker scan is never stopped.
                if (!isFilterConditionAlive(filter)) {
                    mWorker.stopScan(filter);
                }
            }

            private void notifyEntered(final BeaconRegion region) {
                // Each listener is read once per manager, and its exceptions are caught so one
                // failing listener does not keep the others from being called.
                for (WeakReference<BeaconLocationManager> wk : mMonitoringMgrs) {
                    final BeaconLocationManager manager = wk.get();
                    if (manager != null) {
                        final BeaconLocationListener listener = manager.mListener;
                        if (listener != null) {
                            try {
                                listener.notifyEnterRegion(manager, region);
                            } catch (Exception e) {
                                if (DebugUtils.ERROR_LOG) {
                                    final String message = LOG_NAME + "- caught " + e;
                                }
                            }
                        }
                    }
                }
            }

            private void notifyExited(final BeaconRegion region) {
                for (WeakReference<BeaconLocationManager> wk : mMonitoringMgrs) {
                    final BeaconLocationManager manager = wk.get();
                    if (manager != null) {
                        final BeaconLocationListener listener = manager.mListener;
                        if (listener != null) {
                            try {
                                listener.notifyExitRegion(manager, region);
                            } catch (Exception e) {
                                if (DebugUtils.ERROR_LOG) {
                                    final String message = LOG_NAME + "- caught " + e;
                                }
                            }
                        }
                    }
                }
            }

            private void notifyDeterminedRegionState(final BeaconRegion region, final RegionState state) {
                // Goes to every listening manager. The listener receives the state before the
                // region, the reverse of this method's parameter order.
                for (WeakReference<BeaconLocationManager> wk : mMonitoringMgrs) {
                    final BeaconLocationManager manager = wk.get();
                    if (manager != null) {
                        final BeaconLocationListener listener = manager.mListener;
                        if (listener != null) {
                            try {
                                listener.notifyDeterminedStateForRegion(manager, state, region);
                            } catch (Exception e) {
                                if (DebugUtils.ERROR_LOG) {
                                    final String message = LOG_NAME + "- caught " + e;
                                }
                            }
                        }
                    }
                }
            }

            /**
             * イベントをハンドラに送ります。
             */
            public void postResponse(final int event, final BeaconRegion region, final int status) {
                // The status is carried in arg1 and the region in obj, which is how handleMessage
                // unpacks RES_ERROR.
                sendMessage(obtainMessage(event, status, 0, region));
            }

            public void sweepOnHandler() {
                // Refreshes monitored and ranged regions against the same time, then schedules the
                // next expiration check and finally dispatches the callbacks.
                final long time = SdkConfig.elapsedRealtime();
                final ArrayList<MonitorInfo> monitorResults = mMonitorInfos.refresh(time);
                final ArrayList<RangeInfo> rangeResults = mRangeInfos.refresh(time);
                // The delay works out to the next expiration minus now when one is pending, and
                // Long.MAX_VALUE otherwise. For example, with the time at 20000 and the next
                // expiration at 23000, the delay is 3000.
                final long delayTime = (monitorResults != null || rangeResults != null || mMonitorInfos.mNextExpirationTime != Long.MAX_VALUE)
                        ? ((mMonitorInfos.mNextExpirationTime < Long.MAX_VALUE) ? ((0 < (mMonitorInfos.mNextExpirationTime - time)) ? (mMonitorInfos.mNextExpirationTime - time) : Long.MAX_VALUE) : Long.MAX_VALUE)
                        : Long.MAX_VALUE;
                // A delayed RES_SWEEP is scheduled only while the worker holds no beacon at all,
                // so a pending Outside transition is still processed when due.
                if (!mWorker.hasBeacon(null) && delayTime < Long.MAX_VALUE) {
                    sendEmptyMessageDelayed(RES_SWEEP, delayTime);
                }
                if (monitorResults != null) {
                    if (DebugUtils.MINIMAL_LOG) {
                        final String message = LOG_NAME + "sweepOnHandler() - updated " + monitorResults.size();
                    }
                    for (MonitorInfo info : monitorResults) {
                        // Entered sends enter and then determined. Exited falls through, sending
                        // exit and then determined. Determined alone sends only the state. Entries
                        // with no reserved callback are skipped.
                        switch(info.mReservedCallback) {
                        default:
                            continue;
                        case MonitorInfo.CALLBACK_MON_ENTERED:
                            notifyEntered(info.mRegion);
                            notifyDeterminedRegionState(info.mRegion, info.mRegionState);
                            info.resetReservedCallback();
                            break;
                        case MonitorInfo.CALLBACK_MON_EXITED:
                            notifyExited(info.mRegion);
                            // fall-through
                        case MonitorInfo.CALLBACK_MON_DETERMINED:
                            notifyDeterminedRegionState(info.mRegion, info.mRegionState);
                            info.resetReservedCallback();
                        }
                    }
                }
                if (rangeResults != null) {
                    if (DebugUtils.MINIMAL_LOG) {
                        final String message = LOG_NAME + "sweepOnHandler() - ranged " + rangeResults.size();
                    }
                    for (RangeInfo info : rangeResults) {
                        // Ranging results go only to the manager that owns the region; collected
                        // managers are skipped.
                        final BeaconLocationManager manager = (BeaconLocationManager)info.mMgrRef.get();
                        if (manager == null) {
                            continue;
                        }
                        final BeaconLocationListener listener = manager.mListener;
                        if (listener != null) {
                            manager.notifyRangeBeaconsInRegion(listener, info.mBeacons, info.mRegion);
                        }
                    }
                }
            }
        }
    }

    // *********************************************************************************************
    // *********************************************************************************************

    /**
     * BeaconLocationManagerが発生させるエラーを表します。
     */
    public static class Error {

        /**
         * Codes that listeners can read from getErrorCode. The start methods report a caught
         * exception as -1, the same value as ERROR_OTHER, and other codes come from the scan
         * worker as is.
         */
        public static final int ERROR_BLUETOOTH_OFF = -2;
        public static final int ERROR_OTHER         = -1;
        public static final int ERROR_TIMEOUT       = -3;

        public final int mCode;

        public Error(final int code) {
            mCode = code;
        }

        /**
         * エラーコードを返します。 (Beacon用)
         *
         * @return コードを返します
         */
        public int getErrorCode() {
            return mCode;
        }
    }

    // *********************************************************************************************

    public static class Config {

        /**
         * エラーログの取得を開始または停止します。
         *
         * @param enable ログを取得する場合はtrueを設定
         */
        public static void setLogEnabled(boolean enable) {
            // Both log flags are static in DebugUtils, so this switches error and minimal logging
            // together for every manager in the process.
            DebugUtils.ERROR_LOG = enable;
            DebugUtils.MINIMAL_LOG = enable;
        }
    }
}
