package jp.selnerex.android.ble.beacon;

import java.util.UUID;

public class BeaconId {

    public static final String LOG_NAME = BeaconId.class.getSimpleName() + ".";
    public static final String LOG_TAG = "BeaconSdk";

    public static final boolean DEBUG = false;
    public static final boolean VERBOSE = false;

    /** Major:Minorで表現できるBeacon全機器 */
    public static final long ALL_MAJORMINOR = -1;

    /** Minor全てに該当することを示すマスク */
    public static final long ALL_MINOR_MASK = 0xFFFFFFFFL;

    public final UUID mProximityUuid;
    public final long mMajorMinor;
    public final int mMajor;
    public final int mMinor;

    /**
     * Minor部がALL_MINOR_MASK（全Minor）となっているかを返す。
     * 
     * @param majorminor 調べたいMajorMinor値（結合値）
     * @return true - Minor部が全Minorを示す場合
     */
    public static boolean isMajorGroup(long majorminor) {
        // True when the low 32 bits are all set, which also holds for ALL_MAJORMINOR.
        return (majorminor & ALL_MINOR_MASK) == ALL_MINOR_MASK;
    }

    /**
     * MajorMinor値を結合します。
     * 
     * @param major メジャー要素
     * @param minor マイナー要素
     * @return Major及びMinorが分離できない結合値
     */
    public static long joinMajorMinor(int major, int minor) {
        if (major == -1) return ALL_MAJORMINOR; // 全ての組み合わせ
        if (minor == -1) return (long) major << 32 | ALL_MINOR_MASK; // Majorベース
        // Minor is masked so a negative value cannot sign-extend over the major bits. Major 1 and
        // minor 2 give 0x0000000100000002.
        return minor & ALL_MINOR_MASK | (long) major << 32;
    }

    public BeaconId(UUID uuid, int major, int minor) {
        mProximityUuid = uuid;
        // Same packing as joinMajorMinor, except that major -1 gives ALL_MAJORMINOR only when
        // minor is also -1.
        mMajorMinor = (long) major << 32 | minor & ALL_MINOR_MASK;
        mMajor = major;
        mMinor = minor;
    }

    /**
     * このインスタンスが天秤の左にきてthatを包含するか
     * また仕様的に一致していても包含とする
     * 
     * @param that 天秤の右
     * @return true - this はthatのbeacon情報を包含できる
     */
    public boolean covers(BeaconId that) {
        /* そもそも比較できないものは対象外 */
        if (that == null) return false;

        /* UUIDが違ったらどう足掻いても違うわけで */
        if (!this.mProximityUuid.equals(that.mProximityUuid)) return false;

        /* Exactな値、又は自身がサブグループだった場合に一致とみなす */
        if (this.mMajorMinor == that.mMajorMinor
                || this.mMajorMinor == (that.mMajorMinor | ALL_MINOR_MASK)
                || this.mMajorMinor == ALL_MAJORMINOR) return true;
        // The uuids match here, but this is neither equal to that, nor its major group, nor the
        // wildcard.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null || !(o instanceof BeaconId)) return false;

        BeaconId that = (BeaconId) o;
        return this.mProximityUuid.equals(that.mProximityUuid) && this.mMajorMinor == that.mMajorMinor;
    }

    @Override
    public int hashCode() {
        return 31 * mProximityUuid.hashCode() + (int) (mMajorMinor ^ (mMajorMinor >>> 32));
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public UUID getUuid() {
        return mProximityUuid;
    }

    /**
     * このインスタンスが天秤の右にきてthatに包含されるか
     * また仕様的に一致していても包含とする
     * 
     * @param that 天秤の左
     * @return true - that はthisのbeacon情報を包含できる
     */
    public boolean isOneOf(BeaconId that) {
        // A null that returns false instead of failing inside covers.
        if (that == null) return false;

        /* chain covers method */
        return that.covers(this);
    }
}
