/*
 * Holds constants and small helpers for the BLE beacon scanner. The device model string is
 * upper-cased once and matched against model prefixes, and the result selects timing values.
 * NOT_LESCAN_RECOVERY and NEED_LESCAN_RECOVERY are computed from those prefix checks at class
 * load, and the recovery-aware methods consult them together with a caller-supplied recovery flag.
 * Scan callback timeouts and restart delays come from two fixed arrays walked round-robin by
 * shared counters under the class lock, so each call advances the sequence for every caller.
 */
package jp.selnerex.android.ble.beacon;

import android.os.Build;
import android.os.SystemClock;

/**
 * SDKが利用するパラメータ・内部システム向けの設定値
 */
public class SdkConfig {
    public static final String LOG_NAME = SdkConfig.class.getSimpleName() + ".";
    public static final String LOG_TAG = "BeaconSdk";

    public static final boolean DEBUG = false;
    public static final boolean VERBOSE = false;

    /**
     * Upper-cased so the prefix checks below can use upper-case literals. It must stay declared
     * before NOT_LESCAN_RECOVERY, because static fields initialize in source order and the checks
     * would otherwise call startsWith on a null MODEL.
     */
    public static final String MODEL = Build.MODEL.toUpperCase();

    /**
     * Evaluated once at class load. It is true when the model matches any prefix listed in
     * notLeScanRecovery(), and it makes the recovery-aware getters return -1 when their recovery
     * flag is false.
     */
    public static final boolean NOT_LESCAN_RECOVERY = notLeScanRecovery();

    /**
     * Each is* check is a case-sensitive prefix test on the upper-cased model, so a longer model
     * name sharing the prefix also matches.
     */
    public static boolean isNexus5() {
        return MODEL.startsWith("NEXUS 5");
    }

    public static boolean isGalaxyS4Grobal() {
        return MODEL.startsWith("GT-I9505G");
    }

    public static boolean isGalaxyS4Docomo() {
        return MODEL.startsWith("SC-04E");
    }

    public static boolean isNexus4() {
        return MODEL.startsWith("NEXUS 4");
    }

    public static boolean isNexus7() {
        return MODEL.startsWith("NEXUS 7");
    }

    public static boolean isGalaxyJ() {
        return MODEL.startsWith("SC-02F");
    }

    public static boolean isGalaxyS5Docomo() {
        return MODEL.startsWith("SC-04F");
    }

    public static boolean isGalaxyS5Au() {
        return MODEL.startsWith("SCL23");
    }

    public static boolean isGalaxyNote3Au() {
        return MODEL.startsWith("SCL22");
    }

    public static boolean isGalaxyNote3Docomo() {
        return MODEL.startsWith("SC-01F");
    }

    public static boolean isGalaxySTab8() {
        return MODEL.startsWith("SM-T700");
    }

    public static boolean isGalaxySTab10() {
        return MODEL.startsWith("SM-T800");
    }

    public static boolean isXperiaZ2Au() {
        return MODEL.startsWith("SOL25");
    }

    public static boolean isXperiaZ2docomo() {
        return MODEL.startsWith("SO-03F");
    }

    public static boolean isXperiaZ2TabletAu() {
        return MODEL.startsWith("SOT21");
    }

    public static boolean isXperiaZ2TabletDocomo() {
        return MODEL.startsWith("SO-05F");
    }

    public static boolean isAsusMemoPad7() {
        return MODEL.startsWith("K013");
    }

    public static boolean isAsusMemoPad8AST() {
        return MODEL.startsWith("AST21");
    }

    public static boolean isAsusMemoPad8() {
        return MODEL.startsWith("K011");
    }

    public static boolean isAsusPadTF103C() {
        return MODEL.startsWith("K010");
    }

    public static boolean isAsusPadTF303CL() {
        return MODEL.startsWith("K014");
    }

    public static boolean is304SH() {
        return MODEL.startsWith("304SH");
    }

    public static boolean isStreamS302HW() {
        return MODEL.startsWith("302HW");
    }

    public static boolean isFLEAZF5() {
        return MODEL.startsWith("CP-F50AK");
    }

    public static boolean isVenue8() {
        return MODEL.startsWith("VENUE 8 3840");
    }

    /**
     * Drives only the parameterless BEACON_EXPIRED_TIME; the recovery-aware variants consult
     * NOT_LESCAN_RECOVERY instead.
     */
    public static final boolean NEED_LESCAN_RECOVERY = isNexus4() || isNexus7();

    public static final boolean notLeScanRecovery() {
        return isNexus5() || isGalaxyS4Grobal() || isGalaxyS4Docomo() ||
                isGalaxyNote3Au() || isGalaxyNote3Docomo() || isGalaxyJ() ||
                isGalaxyS5Docomo() || isGalaxyS5Au() || isGalaxySTab8() || isGalaxySTab10() ||
                isXperiaZ2docomo() || isXperiaZ2Au() || isXperiaZ2TabletDocomo() || isXperiaZ2TabletAu() ||
                isAsusMemoPad7() || isAsusMemoPad8() || isAsusPadTF103C() || isAsusPadTF303CL() || isAsusMemoPad8AST() ||
                isStreamS302HW() || isFLEAZF5() || isVenue8();
    }

    /**
     * {@link android.os.SystemClock#elapsedRealtime()} alias.
     *
     * @return the elapsed realtime in millisecond
     */
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * 20000 ms on models matching NEED_LESCAN_RECOVERY, otherwise 10000 ms.
     */
    public static final long BEACON_EXPIRED_TIME = (NEED_LESCAN_RECOVERY ? 20 : 10) * 1000L;
    public static final long BEACON_EXPIRED_TIME(boolean recovery) {
        // 20000 ms only when recovery is requested and the model is not in the no-recovery list.
        // For example, recovery true gives 20000 on an unlisted model and 10000 on a listed one.
        return (!NOT_LESCAN_RECOVERY && recovery ? 20 : 10) * 1000;
    }
    /**
     * Expiry minus 9 s, so 11000 ms or 1000 ms for the two possible expiry values.
     */
    public static final long BEACON_PROXIMITY_TIMEOUT = BEACON_EXPIRED_TIME - 9000L;
    public static final long BEACON_PROXIMITY_TIMEOUT(boolean recovery) {
        return BEACON_EXPIRED_TIME(recovery) - 9000L;
    }
    /**
     * expiration timeout for region-entry / region-exit monitoring.
     */
    public static final long MONITORING_EXPIRATION_TIMEOUT = 10000L;
    /**
     * minimal interval time for sweep recently seen beacons in millisecond.
     */
    public static final long BEACON_SWEEP_INTERVAL = 1000L;


    /**
     * timeout for BluetoothAdapter.startLeScan(LeScanCallback) in millisecond.
     */
    public static final long[] LESCAN_CALLBACK_TIMEOUT = {800L, 1000L, 700L, 1200L, 1100L};
    public static final long LESCAN_CALLBACK_TIMEOUT_DEFAULT = 800;
    /**
     * Starts at -1 so the first increment selects index 0; it is shared by every caller in the
     * process.
     */
    public static volatile int sLeScanCallbackTimeoutCounter = -1;

    public static final long getLeScanCallbackTimeout(boolean recovery) {
        // Returns -1 for listed models unless the caller forces recovery.
        if (!recovery && NOT_LESCAN_RECOVERY) {
            return -1L;
        }
        synchronized (SdkConfig.class) {
            // Increment and wrap under the class lock, because ++ on a volatile field is not
            // atomic. Successive calls return 800, 1000, 700, 1200, 1100, then 800 again.
            ++sLeScanCallbackTimeoutCounter;
            sLeScanCallbackTimeoutCounter %= LESCAN_CALLBACK_TIMEOUT.length;
            return LESCAN_CALLBACK_TIMEOUT[sLeScanCallbackTimeoutCounter];
        }
    }

    public static final long getLeScanCallbackTimeoutInSweep(boolean recovery) {
        if (!recovery && NOT_LESCAN_RECOVERY) {
            return -1L;
        }
        // Adds 900 ms to the next restart delay, which also advances the restart-delay counter.
        // The first call gives 900 + 200 = 1100 ms, and a following getLeScanRestartDelay then
        // returns 70.
        return 900L + getLeScanRestartDelay(recovery);
    }

    /**
     * timeout for automatically stop BluetoothAdapter.startLeScan(LeScanCallback) in millisecond.
     */
    public static final long LESCAN_AUTOSTOP_TIMEOUT = 30* SdkConfig.TIMEUNIT_MIN;


    /**
     * delay time between call BluetoothAdapter.stopLeScan(LeScanCallback) and call BluetoothAdapter.startLeScan(LeScanCallback).
     * time count in millisecond.
     */
    public static final long[] LESCAN_RESTART_DELAY = {200L, 70L, 130, 110L};
    public static final long LESCAN_RESTART_DELAY_DEFAULT = 200L;
    public static volatile int sLeScanRestartDelayCounter = -1;

    public static final long getLeScanRestartDelay(boolean recovery) {
        if (!recovery && NOT_LESCAN_RECOVERY) {
            return -1L;
        }
        synchronized (SdkConfig.class) {
            // Same round-robin as the callback timeout, with its own counter but the same class
            // lock: 200, 70, 130, 110, then 200.
            ++sLeScanRestartDelayCounter;
            sLeScanRestartDelayCounter %= LESCAN_RESTART_DELAY.length;
            return LESCAN_RESTART_DELAY[sLeScanRestartDelayCounter];
        }
    }

    /**
     * timeout for over wait when cancel region ranging from API.
     */
    public static final long REGION_REQUEST_STATE_TIMEOUT = SdkConfig.TIMEUNIT_SEC * 3;


    /**
     * TIMEUNIT_* are compile-time constants. That is why the fields above, which reference them
     * before their declaration, still get 1800000 ms and 3000 ms rather than zero.
     */
    public static final long TIMEUNIT_SEC = 1000L;
    public static final long TIMEUNIT_MIN = 60 * TIMEUNIT_SEC;
    public static final long TIMEUNIT_HOUR = 60 * TIMEUNIT_MIN;
}
