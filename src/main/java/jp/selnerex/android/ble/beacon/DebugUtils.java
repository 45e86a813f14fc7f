package jp.selnerex.android.ble.beacon;

public class DebugUtils {

    /** ユニットテスト中か否か */
    public static final boolean UNIT_TEST = false;

    /** デバグしてんのか？ */
    public static final boolean DEBUG = false;

    /** デバグスタックトレースする時のフラグ */
    public static final boolean DEBUG_STACKTRACE = false;

    /** スキャンパケット全部見るかのフラグ */
    public static final boolean VERBOSE_ADVDUMP = false;

    /** パースしたデータ表示フラグ */
    public static final boolean VERBOSE_ADVDUMP_BLD = VERBOSE_ADVDUMP || false;

    /** 生データ表示フラグ */
    public static final boolean VERBOSE_ADVDUMP_RAW = VERBOSE_ADVDUMP || false;

    public static final String LOG_TAG = "BeaconSdk";

    /** BtSe専用のモック */
    public static IMockBluetoothAdapter sMockBluetoothAdapter;

    /** BtSe専用のモックを使うのか？(テスト時のみ） */
    public static boolean sUseMock = UNIT_TEST;

    public static boolean MINIMAL_LOG = true;

    /**
     * Copied only at class load and in setEnabledMinimalLog. Assigning MINIMAL_LOG directly leaves
     * ERROR_LOG unchanged.
     */
    public static boolean ERROR_LOG = DebugUtils.MINIMAL_LOG;

    /**
     * Does nothing, whatever DEBUG_STACKTRACE is set to.
     */
    public static void dumpStackTrace(final String msg) {
    }

    /**
     * モックは無効化されているため常にnullを返す。
     * 
     * @return BtSe用のモック
     */
    public static IMockBluetoothAdapter getMockBluetoothAdapter() {
        // Ignores sMockBluetoothAdapter. isUseMock likewise ignores sUseMock and returns false.
        return null;
    }

    public static boolean isUseMock() {
        return false;
    }

    /**
     * ログ出力を最小限にするモードのフラグを立てます。
     * 
     * @param enbaledMinimalLog true指定で有効化
     */
    public static void setEnabledMinimalLog(boolean enbaledMinimalLog) {
        MINIMAL_LOG = enbaledMinimalLog;
        ERROR_LOG = MINIMAL_LOG;
    }

    /** モックは無効化されているため何もしない。 */
    public static void setMockBluetoothAdapter(IMockBluetoothAdapter mock) {
    }

    /** モックは無効化されているため何もしない。 */
    public static void setUseMock(boolean useMock) {
    }
}
