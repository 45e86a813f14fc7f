/*
 * Runs one log-collection session. It tracks cellular, call and data state through a
 * PhoneStateListener and a broadcast receiver, and takes a communication sample once a second. For
 * log type 2000 it also runs a download with 5 s and 20 s timeouts, and it starts a ThreadLocation
 * helper when the device has a pressure sensor. startListner registers the listeners, and run, on
 * this thread, counts the session in shared preferences and calls startThread to start the timers
 * and the download. Each finishing path (download end, either timeout, collection complete,
 * shutdown) tears down listeners, timers and helper threads, then reports through sendAlogResult,
 * which assembles and writes the record with LogIOManager unless a device-state check rejects it.
 * objLock serialises setup, clearInstance and the paths that touch the location thread and the
 * pressure flag.
 */
package com.android.alog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves as its own download and location listener, so ThreadDownload's connection and size
 * callbacks and ThreadLocation's pressure and completion callbacks all land in this object's
 * DataCollection.
 */
class ThreadCommunication extends Thread implements InternalListener.DownloadResultListener,
        InternalListener.LocationResultListener {

    private static final String TAG = "ThreadCommunication";
    private Context mContext = null;
    /**
     * Receives the final true/false outcome from sendAlogResult; while it is null, sendAlogResult
     * writes nothing.
     */
    private InternalListener.AlogCollectionEndListener mAlogCollectionEndListener = null;
    private PhoneStateListener mPhoneStateListener = null;
    private CommunicationReceiver mCommunicationReceiver = null;
    private DataCollection mCollectionData = null;
    private DownloadConnectionTimerTask mDownloadConnectionTimer = null;
    private ScheduledExecutorService mScheduleDownloadConnectionTimer = null;
    private DownloadReadTimerTask mDownloadReadTimer = null;
    private ScheduledExecutorService mScheduleDownloadReadTimer = null;
    private CommunicationTimerTask mCommunicationTimer = null;
    private ScheduledExecutorService mScheduleCommunicationTimer = null;
    /**
     * Self reference handed to ThreadLocation and ThreadDownload as their result listener.
     */
    private ThreadCommunication mThreadCommunication = null;
    private ThreadDownload mDownloadThread = null;
    private ThreadLocation mLocationThread = null;

    /**
     * Latest direction from onDataActivity; only the first sample, built in
     * getStartCommunicationData, records it.
     */
    private int mDataActivity = TelephonyManager.DATA_ACTIVITY_NONE;
    /**
     * Starts at 3, which matches none of TelephonyManager's call-state constants (idle 0, ringing
     * 1, offhook 2), so startThread leaves mPhoneActivity unchanged until a call-state callback
     * has arrived.
     */
    private int mCallState = 3;
    /**
     * Call activity code as this class assigns it: 0 off-hook, 1 ringing, 3 idle or no call seen.
     */
    private int mPhoneActivity = 3;
    /**
     * Static, so it is shared by every instance. It is true from run until sendAlogResult or
     * clearInstance, and isRunningLog exposes it.
     */
    private static boolean mRunningLog = false;  
    /**
     * Static one-shot gate for the finishing paths: isSavingLog sets it, and run and clearInstance
     * reset it. It also blocks late GPS updates in setGpsLocationData.
     */
    private static boolean mSavingLog = false;   

    /**
     * First element of UtilCommunication.getNetworkInfo. It is refreshed by run, by the
     * data-connection callback and by Wi-Fi broadcasts.
     */
    private int mNetworkType;
    private int mCellularType;
    /**
     * Last non-zero cellular type. The data-connection callback compares against it to detect a
     * handdown.
     */
    private int mLastCellularType;

    /**
     * 2000 runs the download and the optional location thread. 2100 ends from the one-second timer
     * once signal strength is known. Any value other than 2000 skips the download and is counted
     * as a radio log in run.
     */
    private int mLogType;

    /**
     * Null until the first signal-strength callback. While it is null, a 2100 session cannot
     * complete.
     */
    private SignalStrength mSignalStrength = null;

    /**
     * Only ever set to true here, so one detected handdown marks every later sample from
     * getCommunicationData.
     */
    private boolean mHanddown = false;  
    /**
     * For type 2000, tells onDownloadedEnd whether pressure collection is already over. It is true
     * at once when there is no pressure sensor, and otherwise becomes true in onCollectComplete.
     */
    private boolean mPressureCollectComplete = false;
    /**
     * Lock shared by run, clearInstance, the timeout tasks and the pressure-completion handshake
     * between onDownloadedEnd and onCollectComplete.
     */
    private Object objLock = new Object();
    /**
     * Filled from the location thread only when UtilConstants.mDebugLocationPressureSave is set,
     * then attached to the written record.
     */
    private String mDebugPressuerData;
    /**
     * Limits passed unchanged to LogIOManager.write together with mMaxSendLogCnt.
     */
    private int mMaxLogCnt = 0;
    private int mMaxSendLogCnt = 0;

    /**
     * Keeps the first listener set. A later call is ignored until clearResultListener nulls the
     * field.
     */
    public void setResultListener(
            InternalListener.AlogCollectionEndListener alogCollectionEndListener) {
        DebugLog.debugLog(TAG, "start - setResultListener(AlogCollectionEndListener)");
        if (mAlogCollectionEndListener == null) {
            mAlogCollectionEndListener = alogCollectionEndListener;

        }
        DebugLog.debugLog(TAG, "end - setResultListener(AlogCollectionEndListener)");
    }

    public void clearResultListener() {
        DebugLog.debugLog(TAG, "start - clearResultListener()");
        if (mAlogCollectionEndListener != null) {
            mAlogCollectionEndListener = null;

        }
        DebugLog.debugLog(TAG, "end - clearResultListener()");
    }

    /**
     * The given location becomes the session's initial location. writeLogData swaps in the GPS fix
     * if setGpsLocationData delivered one before saving began.
     */
    public ThreadCommunication(final Context context, final int logType, final int maxLog, final int maxSendLog, final DataLocation locationData) {
        mContext = context;
        mThreadCommunication = this;
        mCollectionData = new DataCollection();
        mLogType = logType;
        mCollectionData.mLocationData = locationData;
        mMaxLogCnt = maxLog;
        mMaxSendLogCnt = maxSendLog;
    }

    /**
     * Registration is separate from run. Both registrations are undone by clearInstance or by any
     * finishing path through clearPhoneStateListener and clearBroadcastReceiver.
     */
    public void startListner() {
        setListener();
        setBroadcastReceiver();
    }

    @Override
    public void run() {
        DebugLog.debugLog(TAG, "start - CommunicationThread:run() thread name = "
                + Thread.currentThread().getName());
        // The whole setup holds objLock, so clearInstance and the 2000 completion paths cannot
        // interleave with creating the location thread or setting mPressureCollectComplete.
        synchronized (objLock) {
            // Attaches a Looper to this worker thread; run itself does not call Looper.loop.
            Looper.prepare();
            // Marks the session as running and reopens the finishing gate for this session.
            mRunningLog = true;
            mSavingLog = false;
            final int[] networkInfo = UtilCommunication
                    .getNetworkInfo(mContext);
            mNetworkType = networkInfo[0];
            mCellularType = networkInfo[1];
            // Seeds the handdown baseline so the first data-connection callback compares against
            // the starting cellular type.
            mLastCellularType = mCellularType;

            final long time = System.currentTimeMillis();
            if (mLogType == 2000) {
                    // Without a pressure sensor no location thread starts, so the pressure flag is
                    // already complete and the download end alone can finish the session.
                    if (UtilSystem.isPressureSensorSupport(mContext)) {
                        mPressureCollectComplete = false;
                        // Start Location Log
                        mCollectionData.setLocationLogging(true);
                        mLocationThread = new ThreadLocation(mContext);
                        mLocationThread.setResultListener(mThreadCommunication);
                        mLocationThread.start();
                    } else {
                        mPressureCollectComplete = true;
                    }
                // Counts this normal session and stamps its start time. writeLogData later copies
                // the same time to the GPS log time if a GPS fix replaces the location.
                final int collectionLogCnt = UtilSharedPreferences.getCollectionLogCount(mContext);
                UtilSharedPreferences.setCollectionLogCount(mContext,
                        collectionLogCnt + 1);
                UtilSharedPreferences.setCollectionLogTime(mContext, time);
            } else {
                // Any type other than 2000 is counted and timed separately as a radio log.
                final int collectionLogCnt = UtilSharedPreferences
                        .getCollectionRadioLogCount(mContext);
                UtilSharedPreferences.setCollectionRadioLogCount(mContext,
                        collectionLogCnt + 1);
                UtilSharedPreferences.setCollectionRadioLogTime(mContext, time);
            }
            // GPS-mode sessions stamp the GPS log time now. Other modes bump the non-GPS counter,
            // which writeLogData decrements again if a GPS fix arrives before saving.
            if (mCollectionData.mLocationData.getLocationMode()
                    .equals("GPS")) {
                UtilSharedPreferences.setCollectionGPSLogTime(mContext, time);
            } else {
                final int collectionNonGPSCnt = UtilSharedPreferences
                        .getCollectionNonGPSCount(mContext);
                UtilSharedPreferences.setCollectionNonGPSCount(mContext,
                        collectionNonGPSCnt + 1);
            }
            // Runs inside the lock, so the timers and the download start before clearInstance can
            // take objLock.
            startThread();
        }
        DebugLog.debugLog(TAG, "end - CommunicationThread:run()");
    }

    public void setGpsLocationData(final DataLocation gpsLocationData) {
        DebugLog.debugLog(TAG, "start - setGpsLocationData(DataLocation)");
        // Ignored once a finishing path has set mSavingLog, so a fix that arrives while the record
        // is being written cannot change its location.
        if (mCollectionData != null && !mSavingLog) {
            DebugLog.debugLog(TAG, "Update Location Data");
            mCollectionData.mGPSLocationData = gpsLocationData;
        }
        DebugLog.debugLog(TAG, "end - setGpsLocationData(DataLocation)");
    }

    private void setListener() {

        DebugLog.debugLog(TAG, "start - setListener()");
        // Callbacks write plain fields that the one-second timer thread and getCommunicationData
        // read later.
        mPhoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(final int state, final String number) {
                DebugLog.debugLog(TAG, "Listener - mPhoneStateListener:onCallStateChanged(int, String)");
                // Latches while logging. Once off-hook (0) is recorded, later states leave it
                // alone; ringing records 1 unless 0 is already set; idle never resets it. A call
                // answered and ended during the session therefore still reads 0.
                if(mCollectionData.getLogging()) {
                    if(mPhoneActivity != 0) {
                        if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            mPhoneActivity = 0;
                        } else if(state == TelephonyManager.CALL_STATE_RINGING) {
                            mPhoneActivity = 1;
                        }
                    }
                }
                // Updated even when not logging, so startThread maps the most recent state.
                mCallState = state;
            }

            @Override
            public void onDataActivity(final int direction) {
                DebugLog.debugLog(TAG, "Listener - mPhoneStateListener:onDataActivity(int)");
                mDataActivity = direction;
            }

            @Override
            public void onDataConnectionStateChanged(final int state,
                    final int networkType) {
                DebugLog.debugLog(TAG, "Listener - mPhoneStateListener:onDataConnectionStateChanged(int, int)");
                // Re-reads network info through UtilCommunication instead of using the callback's
                // networkType argument.
                final int[] networkInfo = UtilCommunication
                        .getNetworkInfo(mContext);
                mNetworkType = networkInfo[0];
                mCellularType = networkInfo[1];
                // The handdown check runs only when the first network-info value equals
                // NETWORK_TYPE_UNKNOWN (0).
                if(mNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    final int lastLevel = UtilCommunication.getCellularHanddownMapping(mContext, mLastCellularType);
                    final int currentLevel = UtilCommunication.getCellularHanddownMapping(mContext, mCellularType);
                    // Compares mapped levels, not raw types. For example, lastLevel 1 and
                    // currentLevel 2 set mHanddown, while 2 then 1 leaves it as it was.
                    if(lastLevel < currentLevel) {
                        mHanddown = true;
                    }
                    // A zero cellular type is not stored, so a momentary 0 reading never becomes
                    // the baseline for the next comparison.
                    if(mCellularType != 0) {
                        mLastCellularType = mCellularType;
                    }
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onSignalStrengthsChanged(
                    final SignalStrength signalStrength) {
                DebugLog.debugLog(TAG, "Listener - mPhoneStateListener:onSignalStrengthsChanged(SignalStrength)");
                mSignalStrength = signalStrength;
            }
        };

        // Listens for signal strength, call state, data activity and data connection changes.
        // clearPhoneStateListener later re-registers the same listener with LISTEN_NONE to stop
        // them.
        UtilSystem.registerPhoneStateListener(mContext,
                mPhoneStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                        | PhoneStateListener.LISTEN_CALL_STATE
                        | PhoneStateListener.LISTEN_DATA_ACTIVITY
                        | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        DebugLog.debugLog(TAG, "end - setListener()");
    }

    private void setBroadcastReceiver() {
        DebugLog.debugLog(TAG, "start - setBroadcastReceiver()");
        // Watches for device shutdown, which aborts the session, and for Wi-Fi state changes,
        // which refresh the network fields.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mCommunicationReceiver = new CommunicationReceiver();
        // Registered on mContext. clearBroadcastReceiver must unregister it, and its null check
        // keeps a second unregister from happening.
        mContext.registerReceiver(mCommunicationReceiver, filter);
        DebugLog.debugLog(TAG, "end - setBroadcastReceiver()");
    }

    /**
     * Stores the static device and app identity for the record. The SDK version has its dots
     * removed, so a dotted version becomes one run of digits.
     */
    private void getTerminalData() {
        DebugLog.debugLog(TAG, "start - getTerminalData()");
        final int logVersion = UtilConstants.LOG_VERSION;
        final String osVersion = Build.VERSION.RELEASE;
        final String modelName = Build.MODEL;
        final String applicationName = mContext.getPackageName();
        final String applicationVersion = UtilSystem.getApplicationVersion(mContext, applicationName);
        final String sdkVersion = UtilConstants.SDK_VERSION.replace(".", "");

        mCollectionData.setTerminalData(logVersion, osVersion, modelName,
                applicationName, applicationVersion, sdkVersion,
                mCollectionData.mLocationData.getLogcationSetting());
        DebugLog.debugLog(TAG, "end - getTerminalData()");
    }

    /**
     * Builds the first sample from the cached listener fields rather than from fresh queries.
     * Unlike the per-second samples, it adds the APN, subscriber ID, TAC and data activity.
     */
    private void getStartCommunicationData() {
        DebugLog.debugLog(TAG, "start - getStartCommunicationData()");
        final DataCommunication communicationData = new DataCommunication();
        final SignalStrength signal = mSignalStrength;
        final int network = mNetworkType;
        final int cellular = mCellularType;
        final int dataActivity = mDataActivity;
        final int phoneActivity = mPhoneActivity;

        final long time = System.currentTimeMillis();

        String apn = null;
        // The APN is looked up only when the network type equals NETWORK_TYPE_UNKNOWN, and it
        // stays null otherwise.
        if (network == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            apn = UtilCommunication.getAccessPointName(mContext);
        }

        final String subscriberId = UtilSystem.getSubscriberId(mContext);
        final int tac = UtilCommunication.getTrackingAreCode(mContext,
                network, cellular);
        final int antennaPict = UtilCommunication.getAntennaPict(
                mContext, network, cellular);

        communicationData.setCommunicationData(time, apn, subscriberId, tac,
                antennaPict, dataActivity, network, cellular, phoneActivity);

        // Fills the cell fields of communicationData from the cached signal strength and the
        // network types.
        UtilCommunication.getCellData(mContext, signal, network, cellular,
                communicationData);

        // Becomes the first entry in the communication list, from which writeLogData reads APN,
        // TAC, start time and start network type.
        mCollectionData.addCommunicationData(communicationData);
        DebugLog.debugLog(TAG, "end - getStartCommunicationData()");
    }

    /**
     * Synchronized on this, the same monitor as isSavingLog and the clear helpers. It queries
     * network info fresh on each call and carries the handdown flag. The sample is returned
     * without being stored, so callers add it either as a periodic sample or as the end sample.
     */
    private synchronized DataCommunication getCommunicationData() {
        DebugLog.debugLog(TAG, "start - getCommunicationData()");
        final DataCommunication communicationData = new DataCommunication();

        final SignalStrength signal = mSignalStrength;
        final int[] networkInfo = UtilCommunication
                .getNetworkInfo(mContext);
        final int network = networkInfo[0];
        final int cellular = networkInfo[1];

        final int phoneActivity = mPhoneActivity;

        final long time = System.currentTimeMillis();

        final int antennaPict = UtilCommunication.getAntennaPict(mContext,
                network, cellular);

        communicationData.setCommunicationData(time, antennaPict,
                network, cellular, phoneActivity, mHanddown);

        UtilCommunication.getCellData(mContext, signal, network, cellular,
                communicationData);
        DebugLog.debugLog(TAG, "end - getCommunicationData()");
        return communicationData;
    }

    /**
     * Stops logging first, so a timer tick already in progress stops adding samples, then tears
     * everything down. It reports nothing itself; the shutdown receiver follows it with
     * sendAlogResult(false). Each helper null-checks its field, so a repeated call skips parts
     * already cleared.
     */
    public void clearInstance() {
        DebugLog.debugLog(TAG, "start - clearInstance()");
        synchronized (objLock) {
            mCollectionData.setLogging(false);
            mCollectionData.setLocationLogging(false);
            clearPhoneStateListener();
            clearBroadcastReceiver();
            clearDownloadConnectionTimer();
            clearDownloadReadTimer();
            clearCommunicationTimer();
            clearLocationThread();
            clearDownloadThread();
            mRunningLog = false;
            mSavingLog = false;
        }
        DebugLog.debugLog(TAG, "end - clearInstance()");
    }

    /**
     * Re-registering with LISTEN_NONE is how this listener stops receiving callbacks. Nulling the
     * field makes a later call a no-op.
     */
    private synchronized void clearPhoneStateListener() {
        if (mPhoneStateListener != null) {
            UtilSystem.registerPhoneStateListener(mContext, mPhoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
            DebugLog.debugLog(TAG, "clearInstance - mPhoneStateListener");
        }

    }

    private synchronized void clearBroadcastReceiver() {
        if (mCommunicationReceiver != null) {
            mContext.unregisterReceiver(mCommunicationReceiver);
            mCommunicationReceiver = null;
            DebugLog.debugLog(TAG, "clearInstance - mCommunicationReceiver");
        }
    }

    /**
     * shutdownNow cancels the pending 5 s timeout, or interrupts it if it is running.
     * onConnectionEnd calls this, so a connection that completes in time never triggers the
     * timeout.
     */
    private synchronized void clearDownloadConnectionTimer() {
        if (mScheduleDownloadConnectionTimer != null) {
            mScheduleDownloadConnectionTimer.shutdownNow();
            mScheduleDownloadConnectionTimer = null;
            DebugLog.debugLog(TAG, "clearDownloadConnectionTimer - mScheduleDownloadConnectionTimer");
        }
        if (mDownloadConnectionTimer != null) {
            mDownloadConnectionTimer = null;
            DebugLog.debugLog(TAG, "clearDownloadConnectionTimer - mDownloadConnectionTimer");
        }
    }

    /**
     * Cancels the pending 20 s read timeout in the same way. Both timeout tasks and
     * onDownloadedEnd call it.
     */
    private synchronized void clearDownloadReadTimer() {
        if (mScheduleDownloadReadTimer != null) {
            mScheduleDownloadReadTimer.shutdownNow();
            mScheduleDownloadReadTimer = null;
            DebugLog.debugLog(TAG, "clearDownloadReadTimer - mScheduleDownloadReadTimer");
        }
        if (mDownloadReadTimer != null) {
            mDownloadReadTimer = null;
            DebugLog.debugLog(TAG, "clearDownloadReadTimer - mDownloadReadTimer");
        }
    }

    /**
     * Stops the one-second sampler. Nulling the task and its executor lets repeated calls from
     * several finishing paths skip the work.
     */
    private synchronized void clearCommunicationTimer() {
        if (mScheduleCommunicationTimer != null) {
            mScheduleCommunicationTimer.shutdownNow();
            mScheduleCommunicationTimer = null;
            DebugLog.debugLog(TAG, "clearCommunicationTimer - mScheduleCommunicationTimer");
        }
        if (mCommunicationTimer != null) {
            mCommunicationTimer = null;
            DebugLog.debugLog(TAG, "clearCommunicationTimer - mCommunicationTimer");
        }
    }

    /**
     * Reads the debug pressure data before clearInstance, while the thread still holds it. join(1)
     * waits at most 1 ms, so the helper may still be finishing after its reference is dropped.
     */
    private synchronized void clearLocationThread() {
        if (mLocationThread != null) {
            if(UtilConstants.mDebugLocationPressureSave) {
                mDebugPressuerData = mLocationThread.getDebugPressureData();
            }
            mLocationThread.clearInstance();
            mLocationThread.clearResultListener();

            try {
                mLocationThread.join(1);
            } catch (InterruptedException e) {
                DebugLog.errorLog(TAG, "InterruptedException1", e);
            }
            mLocationThread = null;
            DebugLog.debugLog(TAG, "clearInstance - mLocationThread");
        }
    }

    /**
     * Computes the pressure values only when onHasPressure reported a sensor; otherwise the
     * pressure data keeps the no-sensor marking.
     */
    private synchronized void getPressureData() {
        if (mCollectionData.getHasPressure()) {
            DebugLog.debugLog(TAG, "getPressureData()");
            mCollectionData.mPressureData.calcPressureData();
        }
    }

    /**
     * Detaches this object as the download listener, then cancels the download and drops the
     * reference.
     */
    private synchronized void clearDownloadThread() {
        if (mDownloadThread != null) {
            mDownloadThread.clearResultListener();
            mDownloadThread.cancel();
            mDownloadThread = null;
            DebugLog.debugLog(TAG, "clearInstance - mDownloadThread");
        }
    }

    /**
     * Returns false without writing when the session or the device state disqualifies the record.
     * Otherwise it returns the result of LogIOManager.write.
     */
    private boolean writeLogData() {
        DebugLog.debugLog(TAG, "start - writeLogData()");
        // A normal session is dropped when the download's error code is -1 or when DataCollection
        // reports nothing was collected.
        if (mLogType == 2000) {
            if (mCollectionData.mDownloadData.getErrorCode() == -1
                    || mCollectionData.isCollectData() == false) {
                DebugLog.debugLog(TAG, "end1 - writeLogData()");
                return false;
            }
        }

        // A GPS fix received during the session replaces the initial location. It undoes the
        // non-GPS count added in run and stamps the GPS log time with this session's start time
        // from shared preferences.
        if (mCollectionData.mGPSLocationData != null) {
            DebugLog.debugLog(TAG, "update LocationData - writeLogData()");
            if (!mCollectionData.mLocationData.getLocationMode()
                    .equals("GPS")) {
                final int collectionNonGPSCnt = UtilSharedPreferences
                        .getCollectionNonGPSCount(mContext);
                UtilSharedPreferences.setCollectionNonGPSCount(mContext,
                        collectionNonGPSCnt - 1);
            }

            final long time;
            if (mLogType == 2000) {
                time = UtilSharedPreferences.getCollectionLogTime(mContext);
            } else {
                time = UtilSharedPreferences.getCollectionRadioLogTime(mContext);
            }
            UtilSharedPreferences.setCollectionGPSLogTime(mContext, time);
            mCollectionData.mLocationData = mCollectionData.mGPSLocationData;
        }

        // Each device-state gate (airplane mode, mock location, background data restriction, app
        // standby) rejects the record outright.
        if (UtilSystem.checkAirPlaneModeOn(mContext)) {
            DebugLog.debugLog(TAG, "end3 - writeLogData()");
            return false;
        }

        if (UtilSystem.getMockLocationSetting(mContext)) {
            DebugLog.debugLog(TAG, "end4 - writeLogData()");
            return false;
        }
        if(UtilSystem.isRestrictBackgroundStatus(mContext)) {
            DebugLog.debugLog(TAG, "end - DataSaver ON - writeLogData()");
            return false;
        }
        if(UtilSystem.isAppStandby(mContext)) {
            DebugLog.debugLog(TAG, "end - isAppStandby true - writeLogData()");
            return false;
        }

        // The record type starts from the location's own type and may be adjusted below.
        int logType = mCollectionData.mLocationData
                .getType();

        if (!mCollectionData.mLocationData.getLocationMode()
                .equals("GPS")) {
            // Off GPS, the record is dropped only on models flagged by isIntentDisableModel while
            // the screen is off.
            if (UtilSystem.isIntentDisableModel() && !UtilSystem.isInteractive(mContext)) {
                DebugLog.debugLog(TAG, "screen off!");
                DebugLog.debugLog(TAG, "end5 - writeLogData()");
                return false;
            }
        } else {
            // With GPS and the screen off, a normal session whose download result is non-zero is
            // dropped.
            if (!UtilSystem.isInteractive(mContext)) {
                if (mLogType == 2000) {
                    if(mCollectionData.mDownloadData.getResult() != 0) {
                        DebugLog.debugLog(TAG, "ConnectionNomarl & GPS & ConnectError");
                        DebugLog.debugLog(TAG, "end6 - writeLogData()");
                        return false;
                    }
                }
            }
            // A location type of 1 is refined by screen state: 15 when interactive, 10 when not.
            if (logType == 1) {
                if (UtilSystem.isInteractive(mContext)) {
                    logType = 15;
                } else {
                    logType = 10;
                }
            }
        }
        // The final type adds the session type. For example, GPS type 1 with the screen on gives
        // 15, plus 2000, so 2015; with the screen off it gives 2010.
        mCollectionData.setLogType(logType+ mLogType);
        // Copies every field the record needs from DataCollection into DataAlogInput, the object
        // LogIOManager writes.
        final DataAlogInput mDataAlogInput = new DataAlogInput();
        mDataAlogInput.setLogFormatVersion(mCollectionData.mTerminalData.getLogVersion());
        mDataAlogInput.setTerminalOSName(mCollectionData.mTerminalData.getOsName());
        mDataAlogInput.setTerminalOSVersion(mCollectionData.mTerminalData.getOsVersion());
        mDataAlogInput.setTerminalModelName(mCollectionData.mTerminalData.getModelName());
        mDataAlogInput.setTerminalAPN(mCollectionData.mCommunicationList.getApn());
        mDataAlogInput.setTerminalAppName(mCollectionData.mTerminalData.getApplicationName());
        mDataAlogInput.setTerminalAppVersion(mCollectionData.mTerminalData
                .getApplicationVersion());
        mDataAlogInput.setTerminalSDKVersion(mCollectionData.mTerminalData.getSdkVersion());
        mDataAlogInput.setTerminalMCCMNC(mCollectionData.mCommunicationList.getNetworkOperator());
        mDataAlogInput.setAreaRSRP(mCollectionData.mCommunicationList.getRsrp());
        mDataAlogInput.setAreaRSRQ(mCollectionData.mCommunicationList.getRsrq());
        mDataAlogInput.setAreaSINR(mCollectionData.mCommunicationList.getSinr());
        mDataAlogInput.setAreaeNBID(mCollectionData.mCommunicationList.getCellId());
        mDataAlogInput.setAreaSectorID(mCollectionData.mCommunicationList.getSectorId());
        mDataAlogInput.setAreaPCI(mCollectionData.mCommunicationList.getPci());
        mDataAlogInput.setAreaTAC(mCollectionData.mCommunicationList.getTac());
        mDataAlogInput.setAreaAntennaPict(mCollectionData.mCommunicationList.getAntennaPict());
        mDataAlogInput.setAreaRadioLink(mCollectionData.mCommunicationList.getDataActivity());
        mDataAlogInput.setFreq(mCollectionData.mCommunicationList.getFreq());
        mDataAlogInput.setSystemStart(mCollectionData.mCommunicationList.getStartNetworkType());
        mDataAlogInput.setSystemEnd(mCollectionData.mCommunicationList.getEndNetworkType());
        mDataAlogInput.setSystemStartCellular(mCollectionData.mCommunicationList.getStartCellularType());
        mDataAlogInput.setSystemEndCellular(mCollectionData.mCommunicationList.getEndCellularType());

        mDataAlogInput.setPositionLatitude(mCollectionData.mLocationData.getLatitude());
        mDataAlogInput.setPositionLongitude(mCollectionData.mLocationData.getLongitude());
        mDataAlogInput.setPositionSpeed(mCollectionData.mLocationData.getSpeed());
        mDataAlogInput.setPositionAltitude(mCollectionData.mLocationData.getAltitude());

        mDataAlogInput.setPositionDirection(mCollectionData.mLocationData.getBearing());
        mDataAlogInput.setPositionPressure(mCollectionData.mPressureData.getPressure());
        mDataAlogInput.setPositionHorizontalAccuracy(mCollectionData.mLocationData
                .getAccuracy());
        mDataAlogInput.setPositionMeasureMode(mCollectionData.mLocationData
                .getLocationMode());
        mDataAlogInput.setPositionGPSSetting(mCollectionData.mLocationData.getLogcationSetting());

        mDataAlogInput.setPositionGPSRecieveCount(mCollectionData.mLocationData
                .getGpsSatellitesCount());
        mDataAlogInput.setPositionGPSRecieveStrength(mCollectionData.mLocationData.getSatellitesList());

        mDataAlogInput.setPositionGPSTime(mCollectionData.mLocationData.getGpsTime());
        mDataAlogInput.setCommunicationResult(mCollectionData.mDownloadData.getResult());
        mDataAlogInput.setCommunicationConnectTime(mCollectionData.mDownloadData
                .getConnectionTime());
        mDataAlogInput.setCommunicationTime(mCollectionData.mDownloadData.getDownloadTime());
        mDataAlogInput.setCommunicationDLSize(mCollectionData.mDownloadData.getDownloadSize());
        mDataAlogInput.setCommunicationErrorCode(mCollectionData.mDownloadData.getErrorCode());
        mDataAlogInput.setEtcStartTime(mCollectionData.mCommunicationList.getStartDatetime());
        mDataAlogInput.setEtcPhoneState(mCollectionData.mCommunicationList.getPhoneActivity());

        mDataAlogInput.setPressureTrend(mCollectionData.mPressureData.getPressureTrend());
        mDataAlogInput.setLogType(mCollectionData.getLotType());

        // Debug header naming the columns of the two body lines that follow.
        DebugLog.debugLog(TAG, "header,ログバージョン,OS,OSバージョン,機種名,APN,アプリ名,アプリバージョン,"
                + "SDKバージョン,MCC/MNC,RSRP,RSRQ,SINR,eNB ID,Sector ID,PCI,TAC,アンテナピクト,"
                + "無線リンク確立情報,"
                + "Wi-Fi SSID,Wi-Fi BSSID,開始システム,終了システム,"
                + "開始セルラー情報,終了セルラー情報,"
                + "緯度,経度,速度,高度,方位,"
                + "気圧,水平精度,垂直精度,測位モード,ユーザーGPS設定,GPS受信数,GPS受信強度,GPS Time,"
                + "結果,接続時間,通信時間,DLサイズ,エラーコード,"
                + "開始時刻,通話状態");
        // Debug dump of the values read straight from DataCollection, in header order.
        DebugLog.debugLog(TAG,"body,"
                + mCollectionData.mTerminalData.getLogVersion()
                + ","
                + mCollectionData.mTerminalData.getOsName()
                + ","
                + mCollectionData.mTerminalData.getOsVersion()
                + ","
                + mCollectionData.mTerminalData.getModelName()
                + ","
                + mCollectionData.mCommunicationList.getApn()
                + ","
                + mCollectionData.mTerminalData.getApplicationName()
                + ","
                + mCollectionData.mTerminalData.getApplicationVersion()
                + ","
                + mCollectionData.mTerminalData.getSdkVersion()
                + ","
                + mCollectionData.mCommunicationList.getNetworkOperator()
                + ","
                + mCollectionData.mCommunicationList.getRsrp()
                + ","
                + mCollectionData.mCommunicationList.getRsrq()
                + ","
                + mCollectionData.mCommunicationList.getSinr()
                + ","
                + mCollectionData.mCommunicationList.getCellId()
                + ","
                + mCollectionData.mCommunicationList.getSectorId()
                + ","
                + mCollectionData.mCommunicationList.getPci()
                + ","
                + mCollectionData.mCommunicationList.getTac()
                + ","
                + mCollectionData.mCommunicationList.getAntennaPict()
                + ","
                + mCollectionData.mCommunicationList.getDataActivity()
                + ","
                + ""
                + ","
                + mCollectionData.mCommunicationList.getFreq()
                + ","
                + mCollectionData.mCommunicationList.getStartNetworkType()
                + ","
                + mCollectionData.mCommunicationList.getEndNetworkType()
                + "," + mCollectionData.mCommunicationList.getStartCellularType() + ","
                + mCollectionData.mCommunicationList.getEndCellularType() + ","
                + mCollectionData.mLocationData.getLatitude() + ","
                + mCollectionData.mLocationData.getLongitude() + ","
                + mCollectionData.mLocationData.getSpeed() + ","
                + mCollectionData.mLocationData.getAltitude() + ","
                + mCollectionData.mLocationData.getBearing() + ","
                + mCollectionData.mPressureData.getPressure() + ","
                + mCollectionData.mLocationData.getAccuracy() + ",,"
                + mCollectionData.mLocationData.getLocationMode() + ","
                + mCollectionData.mTerminalData.getEnableGps() + ","
                + mCollectionData.mLocationData.getGpsSatellitesCount() + ",,"
                + mCollectionData.mLocationData.getGpsTime()
                + ","
                + mCollectionData.mDownloadData.getResult()
                + ","
                + mCollectionData.mDownloadData.getConnectionTime()
                + ","
                + mCollectionData.mDownloadData.getDownloadTime()
                + ","
                + mCollectionData.mDownloadData.getDownloadSize()
                + ","
                + mCollectionData.mDownloadData.getErrorCode()
                + ","
                + mCollectionData.mCommunicationList.getStartDatetime() + ","
                + mCollectionData.mCommunicationList.getPhoneActivity() + ","
                + mCollectionData.mPressureData.getPressureTrend() + ","
                + mCollectionData.getLotType());
        // Debug dump of the same values read back from DataAlogInput, so the two lines can be
        // compared to check the copy.
        DebugLog.debugLog(TAG,"body,"
                + mDataAlogInput.getLogFormatVersion()
                + ","
                + mDataAlogInput.getTerminalOSName()
                + ","
                + mDataAlogInput.getTerminalOSVersion()
                + ","
                + mDataAlogInput.getTerminalModelName()
                + ","
                + mDataAlogInput.getTerminalAPN()
                + ","
                + mDataAlogInput.getTerminalAppName()
                + ","
                + mDataAlogInput.getTerminalAppVersion()
                + ","
                + mDataAlogInput.getTerminalSDKVersion()
                + ","
                + mDataAlogInput.getTerminalMCCMNC()
                + ","
                + mDataAlogInput.getAreaRSRP()
                + ","
                + mDataAlogInput.getAreaRSRQ()
                + ","
                + mDataAlogInput.getAreaSINR()
                + ","
                + mDataAlogInput.getAreaeNBID()
                + ","
                + mDataAlogInput.getAreaSectorID()
                + ","
                + mDataAlogInput.getAreaPCI()
                + ","
                + mDataAlogInput.getAreaTAC()
                + ","
                + mDataAlogInput.getAreaAntennaPict()
                + ","
                + mDataAlogInput.getAreaRadioLink()
                + ","
                + ""
                + ","
                + mDataAlogInput.getFreq()
                + ","
                + mDataAlogInput.getSystemStart()
                + ","
                + mDataAlogInput.getSystemEnd()
                + "," + mDataAlogInput.getSystemStartCellular() + ","
                + mDataAlogInput.getSystemEndCellular() + ","
                + mDataAlogInput.getPositionLatitude() + ","
                + mDataAlogInput.getPositionLongitude() + ","
                + mDataAlogInput.getPositionSpeed() + ","
                + mDataAlogInput.getPositionAltitude() + ","
                + mDataAlogInput.getPositionDirection() + ","
                + mDataAlogInput.getPositionPressure() + ","
                + mDataAlogInput.getPositionHorizontalAccuracy() + ",,"
                + mDataAlogInput.getPositionMeasureMode() + ","
                + mDataAlogInput.getPositionGPSSetting() + ","
                + mDataAlogInput.getPositionGPSRecieveCount() + ",,"
                + mDataAlogInput.getPositionGPSTime()
                + ","
                + mDataAlogInput.getCommunicationResult()
                + ","
                + mDataAlogInput.getCommunicationConnectTime()
                + ","
                + mDataAlogInput.getCommunicationTime()
                + ","
                + mDataAlogInput.getCommunicationDLSize()
                + ","
                + mDataAlogInput.getCommunicationErrorCode()
                + ","
                + mDataAlogInput.getEtcStartTime() + ","
                + mDataAlogInput.getEtcPhoneState() + ","
                + mDataAlogInput.getPressureTrend() + ","
                + mDataAlogInput.getLogType());
        // Null unless the debug flag was set and a location thread existed when it was cleared.
        mDataAlogInput.setDebugPressuerData(mDebugPressuerData);
        // The write result becomes the value that sendAlogResult passes to the end listener.
        final boolean result =  LogIOManager.getLogIOManager().write(mContext, mDataAlogInput, mMaxLogCnt, mMaxSendLogCnt);
        DebugLog.debugLog(TAG, "end - writeLogData()");
        return result;
    }

    /**
     * Called by run while run holds objLock. It sets the initial call activity, records the first
     * sample and arms the timers.
     */
    public void startThread() {
        DebugLog.debugLog(TAG, "start - start()");
        // Maps the latest call state to the activity code. The initial value 3 matches no branch
        // here and leaves mPhoneActivity as it was.
        final int callState = mCallState;
        if(callState == TelephonyManager.CALL_STATE_IDLE) {
            mPhoneActivity = 3;
        } else if(callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            mPhoneActivity = 0;
        } else if(callState == TelephonyManager.CALL_STATE_RINGING) {
            mPhoneActivity = 1;
        }
        // Logging is switched on before the first sample and the sampler start, so the timer's
        // immediate first tick is recorded.
        mCollectionData.setLogging(true);
        getTerminalData();
        getStartCommunicationData();
        mCommunicationTimer = new CommunicationTimerTask();
        mScheduleCommunicationTimer = Executors
                .newSingleThreadScheduledExecutor();
        // Samples every 1000 ms starting at once, on its own single-thread executor, until a
        // finishing path shuts the executor down.
        mScheduleCommunicationTimer.scheduleAtFixedRate(mCommunicationTimer,
                0, 1000L,
                TimeUnit.MILLISECONDS);
        if (mLogType == 2000) {
            DebugLog.debugLog(TAG, "SDK Normal Mode Start!");
            // Connection Timeout
            mDownloadConnectionTimer = new DownloadConnectionTimerTask();
            // Fires after 5000 ms unless onConnectionEnd cancels it first. It ends the session
            // with error code 1.
            mScheduleDownloadConnectionTimer = Executors
                    .newSingleThreadScheduledExecutor();
            mScheduleDownloadConnectionTimer.schedule(
                    mDownloadConnectionTimer,
                    5000L,
                    TimeUnit.MILLISECONDS);

            // Download End Timeout
            mDownloadReadTimer = new DownloadReadTimerTask();
            // Fires after 20000 ms unless onDownloadedEnd or the connection timeout cancels it
            // first. It ends the session with error code 2.
            mScheduleDownloadReadTimer = Executors
                    .newSingleThreadScheduledExecutor();
            mScheduleDownloadReadTimer.schedule(mDownloadReadTimer,
                    20000L,
                    TimeUnit.MILLISECONDS);

            // Start Download
            mDownloadThread = new ThreadDownload();
            mDownloadThread.setResultListener(mThreadCommunication);
            mDownloadThread.execute();
        } else {
            DebugLog.debugLog(TAG, "SDK Radio Mode Start!");
        }
        DebugLog.debugLog(TAG, "end - start()");
    }

    /**
     * Reads the static flag, so it reports whether any instance's session is still running.
     */
    public static boolean isRunningLog() {
        return mRunningLog;
    }

    /**
     * Synchronized test-and-set. The first caller gets true and stops sampling; every later caller
     * gets false until run or clearInstance resets the flag. This lets only one of download end
     * and the two timeouts finish the session.
     */
    private synchronized boolean isSavingLog() {
        if (mSavingLog) {
            return false;
        } else {
            mCollectionData.setLogging(false);
            mSavingLog = true;
            return true;
        }
    }

    /**
     * With no listener nothing is written. With onResult false the listener gets false without a
     * write. mRunningLog is cleared in every case.
     */
    private void sendAlogResult(final boolean onResult) {
        DebugLog.debugLog(TAG, "start - sendAlogResult(boolean)");
        if (mAlogCollectionEndListener != null) {
            final boolean result;
            if (onResult) {
                result = writeLogData();
            } else {
                result = false;
            }
            DebugLog.debugLog(TAG, "call onAlogRsult - sendAlogResult(boolean)");
            mAlogCollectionEndListener.onAlogRsult(result);
        }
        mRunningLog = false;
        DebugLog.debugLog(TAG, "end - sendAlogResult(boolean)");
    }

    @Override
    public void onConnectionStart(final long connectionStartTime) {
        DebugLog.debugLog(TAG, "ResultListener - mDownloadThread:onConnectionStart(long)");
        mCollectionData.setConnectionStart(connectionStartTime);
    }

    @Override
    public boolean onConnectionEnd(final long connectionEndTime) {
        DebugLog.debugLog(TAG, "ResultListener - mDownloadThread:onConnectionEnd(long)");
        clearDownloadConnectionTimer();
        return mCollectionData.setConnectionEnd(connectionEndTime);
    }

    @Override
    public void onDownloadedEnd(final int errorCode,
            final long connectionTime, final long endTime,
            final long dlSize) {
        DebugLog.debugLog(TAG, "ResultListener - mDownloadThread:onDownloadedEnd(int, long, long, long)");
        if (isSavingLog()) {
            clearDownloadConnectionTimer();
            clearDownloadReadTimer();
            clearCommunicationTimer();
            clearDownloadThread();
            clearPhoneStateListener();
            clearBroadcastReceiver();
            final DataCommunication communicationData = getCommunicationData();
            mCollectionData.addEndCommunicationData(communicationData);
            mCollectionData.setDownloadEnd(mContext, errorCode, connectionTime, endTime, dlSize);
            // objLock pairs this check with onCollectComplete's update of
            // mPressureCollectComplete, so exactly one of the two reports the result.
            synchronized (objLock) {
                if (mPressureCollectComplete) {
                    mCollectionData.setLocationLogging(false);
                    clearLocationThread();
                    getPressureData();
                    sendAlogResult(true);
                }
            }
        }
    }

    @Override
    public void onDownloadDSize(final long dlSize) {
        DebugLog.debugLog(TAG, "ResultListener - mDownloadThread:onDownloadDSize(long)");
        mCollectionData.setDownloadDSize(dlSize);
    }

    @Override
    public void onPressure(PressureData data) {
        DebugLog.debugLog(TAG, "ResultListener - mLocationThread:onPressure(float)");
        mCollectionData.setPressure(data);
    }

    @Override
    public void onHasPressure(boolean hasPressure) {
        DebugLog.debugLog(TAG, "ResultListener - onHasPressure(float)");
        mCollectionData.setHasPressure(hasPressure);
        if(!hasPressure) {
            mCollectionData.mPressureData.setNonePressureSensor();
        }
    }

    @Override
    public void onCollectComplete() {
        DebugLog.debugLog(TAG, "ResultListener - mLocationThread:onCollectComplete()");
        // In 2100 it sets mSavingLog directly rather than through isSavingLog. It ends with zero
        // download values and calls setResult before writing.
        if(mSignalStrength != null && mLogType == 2100) {
            mSavingLog = true;
            clearCommunicationTimer();
            getPressureData();
            clearPhoneStateListener();
            clearBroadcastReceiver();
            final DataCommunication communicationData = getCommunicationData();
            mCollectionData.addEndCommunicationData(communicationData);
            mCollectionData.setDownloadEnd(mContext, 0, 0, 0, 0);
            mCollectionData.setResult(mContext);
            sendAlogResult(true);
        } else if (mLogType == 2000) {
            synchronized (objLock) {
                mPressureCollectComplete = true;
                if (mSavingLog && mLocationThread != null) {
                    mCollectionData.setLocationLogging(false);
                    getPressureData();
                    sendAlogResult(true);
                }
            }
        }
    }

    /**
     * Fires 20 s after the start. If no other path has finished, it cancels the download, records
     * error code 2 with the current time as the end time, and reports without waiting for pressure
     * collection.
     */
    private class DownloadReadTimerTask implements Runnable {

        @Override
        public void run() {
            DebugLog.debugLog(TAG, "start - DownloadReadTimerTask:run() thread name = "
                            + Thread.currentThread().getName());
            synchronized (objLock) {
            // The gate check sits inside objLock, so it cannot interleave with run's setup or with
            // the pressure handshake.
            if (isSavingLog()) {
                mDownloadThread.cancel();
                clearCommunicationTimer();
                clearDownloadThread();
                clearLocationThread();
                clearPhoneStateListener();
                clearBroadcastReceiver();
                final long time = System.currentTimeMillis();
                final DataCommunication communicationData = getCommunicationData();
                mCollectionData.addEndCommunicationData(communicationData);
                mCollectionData.setDownloadEnd(mContext, 2, 0, time, 0);
                mCollectionData.setLocationLogging(false);
                sendAlogResult(true);
            }
            }
            DebugLog.debugLog(TAG, "end - DownloadReadTimerTask:run()");
        }
    }

    /**
     * Fires 5 s after the start unless the connection ended first. It records error code 1 with
     * the current time in the connection-time slot, and also cancels the read timeout.
     */
    private class DownloadConnectionTimerTask implements Runnable {

        @Override
        public void run() {
            DebugLog.debugLog(TAG, "start - DownloadConnectionTimerTask:run() thread name = "
                            + Thread.currentThread().getName());
            synchronized (objLock) {
            if (isSavingLog()) {
                mDownloadThread.cancel();
                // The read timeout is cancelled here so it cannot fire after this path has already
                // reported.
                clearDownloadReadTimer();
                clearCommunicationTimer();
                clearDownloadThread();
                clearLocationThread();
                clearPhoneStateListener();
                clearBroadcastReceiver();
                final long time = System.currentTimeMillis();
                final DataCommunication communicationData = getCommunicationData();
                mCollectionData.addEndCommunicationData(communicationData);
                mCollectionData.setDownloadEnd(mContext, 1, time, 0, 0);
                mCollectionData.setLocationLogging(false);
                sendAlogResult(true);
            }
            }
            DebugLog.debugLog(TAG, "end - DownloadConnectionTimerTask:run()");
        }
    }

    /**
     * Adds a sample each second while logging is on. In 2100 the first tick after a
     * signal-strength callback triggers onCollectComplete, which shuts this sampler down.
     */
    private class CommunicationTimerTask implements Runnable {

        @Override
        public void run() {
            DebugLog.debugLog(TAG, "start - CommunicationTimerTask:run() thread name = "
                            + Thread.currentThread().getName());
            if (mCollectionData.getLogging()) {
                final DataCommunication communicationData = getCommunicationData();
                mCollectionData.addCommunicationData(communicationData);
                if(mSignalStrength != null && mLogType == 2100) {
                    onCollectComplete();
                }
            }
            DebugLog.debugLog(TAG, "end - CommunicationTimerTask:run()");
        }

    }

    /**
     * Reacts to the filtered broadcasts registered in setBroadcastReceiver.
     */
    private class CommunicationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debugLog(TAG, "start - onReceive(Context, Intent)");
            // A null intent is ignored.
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            DebugLog.debugLog(TAG, "action=" + action);
            // On shutdown the session is torn down and reported as false, without writing a
            // record.
            if (Intent.ACTION_SHUTDOWN.equals(action)) {
                clearInstance();
                sendAlogResult(false);
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                DebugLog.debugLog(TAG, "WiFi state change");
                final int[] networkInfo = UtilCommunication
                        .getNetworkInfo(mContext);
                mNetworkType = networkInfo[0];
                mCellularType = networkInfo[1];
            }
            DebugLog.debugLog(TAG, "end - onReceive(Context, Intent)");
        }
    }
}
