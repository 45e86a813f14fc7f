package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class Beacon implements Parcelable {

    public static final String LOG_NAME = Beacon.class.getSimpleName() + ".";
    public static final String LOG_TAG = "BeaconSdk";

    public static final boolean DEBUG = false;
    public static final boolean VERBOSE = false;

    /**
     * ビーコンの現在位置
     */
    public enum Proximity {
        Unknown,
        Immediate,
        Near,
        Far
    }

    public static class BeaconAccuracyComparator implements Comparator<Beacon> {
        @Override
        public int compare(Beacon lhs, Beacon rhs) {
            // A negative accuracy means unknown. Mapping it to MAX_VALUE sorts it after every
            // known value.
            double a = lhs.mAccuracy < 0 ? Double.MAX_VALUE : lhs.mAccuracy;
            double b = rhs.mAccuracy < 0 ? Double.MAX_VALUE : rhs.mAccuracy;
            double c = a - b;
            // Returns the sign instead of casting the difference. 0.3 against 0.5 gives -0.2,
            // which a cast to int would truncate to 0.
            return c < 0 ? -1 : c == 0 ? 0 : 1;
        }
    }

    /**
     * The comparator keeps no state, so one shared instance serves every sort.
     */
    public static BeaconAccuracyComparator sComparator = new BeaconAccuracyComparator();

    /** Android SDKからBeacon検出時に受け取った値をままに持つ場所 */
    public final BluetoothDevice mDevice;

    public final UUID mUuid;
    
    /** 少数の数値 */
    public final int mMinor;

    /** 多数の数値 */
    public final int mMajor;

    /** Peripheralが申告した１ｍ地点でのRSSI */
    public int mdBm;

    /** このBeaconを計測するために行ったScanのタイミング */
    public long mScanTime;

    /** RSSI値（平均） */
    public int mRssiAverage;

    /** 比較的傾向を捕まえやすく、大雑把に物理的な距離概念に変換することを念頭にした値 */
    public double mAccuracy = -1;

    /** 位置フラグ */
    public Proximity mProximity;

    /**
     * Cache for toString. It is built only from final fields, so it never goes stale.
     */
    public String mStr = null;

    /**
     * 解析されたBLEペイロードを基に作る。
     * 
     * @param parsedData Beaconのパケットをパースした部分
     */
    public Beacon(ParsedBeaconData parsedData) {
        this(parsedData.getDevice(), parsedData.getUuid(), parsedData.getMajor(), parsedData.getMinor());
        mRssiAverage = parsedData.getMeanRssi();
        mProximity = parsedData.getProximity();
        mAccuracy = parsedData.getAccuracy();
        mScanTime = parsedData.getScanTime();
        mdBm = parsedData.getMeasuredPower();
    }

    /**
     * Beaconインスタンスを作る。
     * 可能な限りScanCallbackで渡されるデータを包み込むことを念頭に置く。
     * 
     * @param device Android SDKから得られるデバイス情報を包み込んで保持する
     * @param uuid UUID（MajorMinorと組合せてユニークとする想定）
     * @param major IDの多数の値
     * @param minor IDの少数の値
     */
    public Beacon(BluetoothDevice device, UUID uuid, int major, int minor) {
        mDevice = device;
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them.
     */
    public Beacon(Parcel in) {
        mDevice = in.readParcelable(ClassLoader.getSystemClassLoader());
        mUuid = (UUID) in.readSerializable();
        mMajor = in.readInt();
        mMinor = in.readInt();
        mAccuracy = in.readDouble();
        mProximity = (Proximity) in.readValue(Proximity.class.getClassLoader());
        mdBm = in.readInt();
        mScanTime = in.readLong();
        mRssiAverage = in.readInt();
    }

    /**
     * Beaconを信号強度（距離）に応じてソートする。
     * -値が小さい順（＝距離が近い順）、不明（負値）は末尾
     */
    public static void sortByAccuracy(List<Beacon> beacons) {
        // Sorts the given list in place.
        Collections.sort(beacons, sComparator);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // uuid:major:minorに加えてBluetoothDeviceも比較する。
        if (o != null && o instanceof Beacon) {
            Beacon b = (Beacon) o;
            BluetoothDevice device = b.getBluetoothDevice();
            // Devices match when both are null or when they are equal. The same uuid, major and
            // minor from another device is not equal.
            boolean deviceCheck = !(device == null && mDevice != null || device != null && !device.equals(mDevice));
            return deviceCheck && mUuid.equals(b.getUuid()) && mMajor == b.getMajor()
                    && mMinor == b.getMinor();
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = mDevice == null ? 0 : mDevice.hashCode();
        result = 31 * result + (mUuid == null ? 0 : mUuid.hashCode());
        result = 31 * result + mMajor;
        result = 31 * result + mMinor;
        return result;
    }

    /**
     * ビーコンからの情報から推定した距離値。
     * -1を返す場合は不明なケース。
     * 
     * @return 距離（m）、-1 - 不明
     */
    public double getAccuracy() {
        return mAccuracy;
    }

    /**
     * 内部のBLEデバイスを返す。
     * 
     * @return このBeaconとリンクするBluetoothデバイス
     */
    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    /**
     * IDのMajor部を返す。
     * 
     * @return IDのサブ
     */
    public int getMajor() {
        return mMajor;
    }

    /**
     * IDのminor部を返す。
     * 
     * @return IDの最小部
     */
    public int getMinor() {
        return mMinor;
    }

    /**
     * AdvertisingData中の生データを見るための関係で公開する。
     * 
     * @return １ｍの位置でのRSSI
     */
    public int getPeripheralMeasuredPower() {
        return mdBm;
    }

    /**
     * ビーコンからの静的な情報も加味し、端末のおかれた距離感を表す変数
     * 
     * @return 端末の現在距離
     */
    public Proximity getProximity() {
        return mProximity;
    }

    /**
     * RSSI値を平均値で返す
     * 
     * @return RSSI値の平均値
     */
    public int getRssi() {
        return mRssiAverage;
    }

    /**
     * 計測時刻を返す
     * 
     * @return 計測したScanのあったタイミング
     */
    public long getScanTime() {
        return mScanTime;
    }

    /**
     * ProximityUUIDを返す。
     * 
     * @return Bluetoothビーコンで設定されたProximityUUID
     */
    public UUID getUuid() {
        return mUuid;
    }

    @Override
    public String toString() {
        if (mStr == null) {
            // %05d pads to five digits, so major 42 prints as 00042.
            mStr = String.format("Beacon[%s:%05d:%05d]%s", getUuid(), getMajor(), getMinor(), mDevice);
        }
        return mStr;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the Parcel constructor.
        out.writeParcelable(mDevice, 0);
        out.writeSerializable(mUuid);
        out.writeInt(mMajor);
        out.writeInt(mMinor);
        out.writeDouble(mAccuracy);
        out.writeValue(mProximity);
        out.writeInt(mdBm);
        out.writeLong(mScanTime);
        out.writeInt(mRssiAverage);
    }

    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
