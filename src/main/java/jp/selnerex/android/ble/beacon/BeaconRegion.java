package jp.selnerex.android.ble.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class BeaconRegion implements Cloneable, Parcelable {

    public static final String LOG_NAME = BeaconRegion.class.getSimpleName() + ".";
    public static final String LOG_TAG = "BeaconSdk";

    /** デバグしてんのか？ */
    public static final boolean DEBUG = false;
    public static final boolean VERBOSE = false;

    public enum RegionState {
        Unknown,
        Inside,
        Outside
    }

    /** Major/Minor未設定時にこの値が入っているものとする */
    public static final int DEFAULT = -1;

    /** Major/Minorに設定可能な最小の値 */
    public static final int VALID_MIN = 0;

    /** Major/Minorに設定可能な最大の値 */
    public static final int VALID_MAX = 65535;

    public final UUID mUuid;

    public final int mMajor;

    public final int mMinor;

    public final String mIdentifier;

    /** Region進入時に通知するかのフラグ */
    public boolean mNotifyOnEntry = true;

    /** Region退出時に通知するかのフラグ */
    public boolean mNotifyOnExit = true;

    /** ディスプレイオン時に領域状態を通知するかのフラグ */
    public boolean mNotifyOnDisplay = false;

    /**
     * BeaconRegionを作ります。
     * 
     * @param uuid 対象のProximityUUID
     * @param minor 対象Minor
     * @param major 対象Major
     * @param identifier ほそかい領域分け時識別名
     * @throws NullPointerException uuidとidentifierが未指定の場合は送出
     * @throws IllegalArgumentException Major/Minor値が範囲外の場合に送出
     */
    public BeaconRegion(UUID uuid, int major, int minor, String identifier)
            throws NullPointerException, IllegalArgumentException {
        // uuid and identifier must be non-null. regionMatch dereferences mUuid without a check.
        if (uuid == null || identifier == null) throw new NullPointerException();

        /* 対象major/minorの範囲チェック */
        if (major != DEFAULT) {
            // Major and minor are 16-bit values from 0 to 65535, or DEFAULT (-1) as a wildcard.
            if (major < VALID_MIN || VALID_MAX < major) {
                throw new IllegalArgumentException("invalid major value");
            }
            // With a real major, minor may be a value or the wildcard. A minor given without a
            // major is rejected below.
            if (minor != DEFAULT && (minor < VALID_MIN || VALID_MAX < minor)) {
                throw new IllegalArgumentException("invalid minor value");
            }
        } else if (minor != DEFAULT) { throw new IllegalArgumentException("invalid minor "
                + "for implicit major"); }

        /* フィールド反映 */
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
        mIdentifier = identifier;
    }

    /**
     * BeaconRegionを作ります。
     * 
     * @param uuid 対象のProximityUUID
     * @param major 対象Major
     * @param identifier ほそかい領域分け時識別名
     * @throws NullPointerException uuidとidentifierが未指定の場合は送出
     * @throws IllegalArgumentException major値が範囲外の場合に送出
     */
    public BeaconRegion(UUID uuid, int major, String identifier) throws NullPointerException,
            IllegalArgumentException {
        // minor is left as the wildcard, so every minor under this major matches.
        this(uuid, major, DEFAULT, identifier);
    }

    /**
     * シンプルにUUIDで領域を分けるコンストラクタ
     * 
     * @param uuid 対象のProximityUUID
     * @param identifier ほそかい領域分け時識別名
     * @throws NullPointerException uuidとidentifierが未指定の場合は送出
     */
    public BeaconRegion(UUID uuid, String identifier) throws NullPointerException,
            IllegalArgumentException {
        // Both are wildcards, so the region matches on uuid alone.
        this(uuid, DEFAULT, DEFAULT, identifier);
    }

    @Override
    public Object clone() {
        try {
            // Shallow copy. Every field is a primitive, a UUID or a String, so the copy shares
            // nothing mutable and keeps the notify flags.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e); // should not happen
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        if (!(o instanceof BeaconRegion)) return false;

        BeaconRegion r = (BeaconRegion) o;

        // Notify flags are not compared, so regions that differ only in flags are equal.
        if (this.mMajor != r.mMajor) return false;
        if (this.mMinor != r.mMinor) return false;
        if (this.mIdentifier != null && !this.mIdentifier.equals(r.mIdentifier)) return false;
        if (this.mIdentifier == null && r.mIdentifier != null) return false;
        if (this.mUuid != null && !this.mUuid.equals(r.mUuid)) return false;
        if (this.mUuid == null && r.mUuid != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mUuid != null ? mUuid.hashCode() : 0;
        result = 31 * result + mMajor;
        result = 31 * result + mMinor;
        result = 31 * result + (mIdentifier != null ? mIdentifier.hashCode() : 0);
        return result;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public boolean getNotifyEntryStateOnDisplay() {
        return mNotifyOnDisplay;
    }

    public boolean getNotifyOnEntry() {
        return mNotifyOnEntry;
    }

    public boolean getNotifyOnExit() {
        return mNotifyOnExit;
    }

    public UUID getUuid() {
        return mUuid;
    }

    /**
     * パラメータとして渡されたBeaconがBeaconRegionの条件に一致するかを調べます。
     * MINORは条件を満たしてもMAJORが一致しなければ不一致扱いとします。
     */
    public boolean regionMatch(Beacon b) {
        /* UUIDが一致しない場合は一切無視とする */
        if (!this.mUuid.equals(b.getUuid())) return false;

        /* MayorのみでRegion作成の場合は、これのみで良い */
        if (this.mMajor != DEFAULT && this.mMajor != b.getMajor()) return false;

        /* MayorがマッチしてるのにMinorが合わない場合は違う */
        return this.mMinor != DEFAULT && this.mMinor != b.getMinor() ? false : true;
    }

    public void setNotifyEntryStateOnDisplay(boolean notifyOnDisplay) {
        mNotifyOnDisplay = notifyOnDisplay;
    }

    public void setNotifyOnEntry(boolean notifyOnEntry) {
        mNotifyOnEntry = notifyOnEntry;
    }

    public void setNotifyOnExit(boolean notifyOnExit) {
        mNotifyOnExit = notifyOnExit;
    }

    @Override
    public String toString() {
        // DEFAULT fields print as -0001, because %05d counts the sign in the width.
        return String.format("Region[%s:%05d:%05d]%d,%d,%d:%s",
                getUuid(), getMajor(), getMinor(),
                getNotifyOnEntry() ? 1 : 0,
                getNotifyOnExit() ? 1 : 0,
                getNotifyEntryStateOnDisplay() ? 1 : 0,
                getIdentifier());
    }

    /**
     * Reads in the order writeToParcel writes, and skips the constructor's range and null checks.
     */
    public BeaconRegion(Parcel in) {
        mUuid = (UUID) in.readSerializable();
        mMajor = in.readInt();
        mMinor = in.readInt();
        mIdentifier = in.readString();
        // Each flag travels as one byte, and any nonzero byte reads as true.
        mNotifyOnEntry = in.readByte() != 0;
        mNotifyOnExit = in.readByte() != 0;
        mNotifyOnDisplay = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(mUuid);
        out.writeInt(mMajor);
        out.writeInt(mMinor);
        out.writeString(mIdentifier);
        out.writeByte((byte) (mNotifyOnEntry ? 1 : 0));
        out.writeByte((byte) (mNotifyOnExit ? 1 : 0));
        out.writeByte((byte) (mNotifyOnDisplay ? 1 : 0));
    }

    public static final Parcelable.Creator<BeaconRegion> CREATOR = new
            Parcelable.Creator<BeaconRegion>() {
        @Override
        public BeaconRegion createFromParcel(Parcel in) {
            return new BeaconRegion(in);
        }

        @Override
        public BeaconRegion[] newArray(int size) {
            return new BeaconRegion[size];
        }
    };

}
