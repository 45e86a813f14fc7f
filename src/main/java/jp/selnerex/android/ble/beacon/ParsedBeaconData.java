/*
 * Parses an iBeacon-style manufacturer-specific payload from a BLE scan record into a beacon
 * identity with its device, measured power and latest RSSI, then keeps a 64-entry RSSI history for
 * that beacon. parse drives AdvertisingDataParser and builds the object through
 * fromManufacturerSpecificData, and later sightings are folded in with update. The inner
 * Statistics writes the outer mean RSSI, accuracy and proximity fields. The getters recompute
 * these lazily, and only when addRssi has set mNeedCalc since the last calculation. A change of
 * measured power resets the history and all derived values through clearHistory.
 */
package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

import jp.selnerex.android.ble.AdvertisingDataParser;
import jp.selnerex.android.ble.proximity.ProximityDeterminer;

/** ビーコンの発信情報(ad-manufacture-data 以降の部分) を保持する. */
public class ParsedBeaconData extends BeaconId {
	public static final String LOG_TAG = "BeaconSdk";

	public static final String LOG_NAME = ParsedBeaconData.class.getSimpleName() + ".";

	public static final int CAMPANY_ID_APPLE = 0x004c;

	public static final boolean DEBUG = false;

	public static final boolean VERBOSE = false;

	public static final boolean VERBOSE_DUMP = false;

	public static final boolean VERBOSE_DUMP_RAW = false;

	public static final boolean VERBOSE_DUMP_BLD = false;

	public final BluetoothDevice mDevice;
	public int mMeasuredPower;

	public int mScanRssi;
	public long mScanTime;

	public final Statistics mStatistics = new Statistics();

	public int mMeanRssi = 0;
	public double mAccuracy = -1.0;
	public Beacon.Proximity mProximity = Beacon.Proximity.Unknown;

	/**
	 * Set by addRssi and cleared by calculate or clearHistory, so the getters only recalculate
	 * when new samples have arrived.
	 */
	public boolean mNeedCalc = false;

	/**
	 * Set only when the parser reports a service UUID after the manufacturer data has already
	 * produced this object.
	 */
	public boolean mServiceUUID = false;

	/**
	 * Filled by the first toString call and never cleared afterwards.
	 */
	public String mStr = null;

	public ParsedBeaconData(BluetoothDevice device, UUID proximityUuid,
			int major, int minor,
			int measuredPower, int rssi, long scanTime) {
		super(proximityUuid, major, minor);

		mDevice = device;
		mMeasuredPower = measuredPower;

		mScanRssi = rssi;
		mScanTime = scanTime;

		// The first sighting's RSSI seeds the history, so the first getter call has a sample to
		// compute from.
		mStatistics.addRssi(rssi);
	}

	public void clearHistory() {
		mStatistics.clearHistory();
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when BeaconId equality holds and both objects also carry the same device by
		// isSameDevice's rules.
		if (super.equals(o)) {
			if (o instanceof ParsedBeaconData)
				// device の比較は isSameDevice で行う.
				return isSameDevice(o);
		}
		return false;
	}

	public static ParsedBeaconData fromManufacturerSpecificData(BluetoothDevice dev, byte[] manu, int rssi) {
		int pos = 0;
		// 先頭の type バイトは読み飛ばす.
		pos++;

		// sz が manu の残りより小さい場合は終了.
		int sz = (manu[pos++] & 0xff);
		if (sz < ((manu.length - 2)))
			return null;

		// sz は required レコードの長さ(UUID, Major, Minor, PowLv が必須) と同じか大きい事.
		if (sz < (16 + 4 + 1))
			return null;

		// UUID
		long uuidMsb = 0;
		// Bytes are read big-endian: 16 bytes fill the two UUID halves, then two bytes each for
		// major and minor; an array shorter than the declared length throws, which parse turns
		// into null.
		for (int wrk = 0; wrk < 8; wrk++)
			uuidMsb = (uuidMsb << 8) | (manu[pos++] & 0xff);

		long uuidLsb = 0;
		for (int wrk = 0; wrk < 8; wrk++)
			uuidLsb = (uuidLsb << 8) | (manu[pos++] & 0xff);

		// UUID 変換
		UUID uuid = new UUID(uuidMsb, uuidLsb);

		// Major
		final int major = (manu[pos++] & 0xff) << 8 | (manu[pos++] & 0xff);

		// Minor
		final int minor = (manu[pos++] & 0xff) << 8 | (manu[pos++] & 0xff);

		// Power Level
		final int measuredPower = manu[pos];

		long scanTime = SdkConfig.elapsedRealtime();

		// The power byte is not masked, so it stays signed: a byte 0xC5 gives -59.
		return new ParsedBeaconData(dev, uuid, major, minor, measuredPower, rssi, scanTime);
	}

	/**
	 * Stays -1.0 while no nonzero RSSI has been recorded since construction or clearHistory.
	 */
	public double getAccuracy() {
		if (mNeedCalc)
			mStatistics.calculate();
		return mAccuracy;
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	public int getMeanRssi() {
		if (mNeedCalc)
			mStatistics.calculate();
		return mMeanRssi;
	}

	public int getMeasuredPower() {
		return mMeasuredPower;
	}

	public Beacon.Proximity getProximity() {
		if (mNeedCalc)
			mStatistics.calculate();
		return mProximity;
	}

	public long getScanTime() {
		return mScanTime;
	}

	public boolean getServiceUUID() {
		return mServiceUUID;
	}

	/**
	 * Null devices on both sides count as the same; a null device on only one side does not.
	 */
	public boolean isSameDevice(Object o) {
		if (o != null) {
			if (o instanceof ParsedBeaconData) {
				BluetoothDevice dev = ((ParsedBeaconData) o).getDevice();
				if ((dev == null) && (mDevice != null))
					return false;
				if (dev != null)
					return dev.equals(mDevice);
				return true;
			}
		}

		return false;
	}

	/**
	 * Any exception while parsing, including a payload too short for fromManufacturerSpecificData,
	 * yields null, as does a record with no data for company id CAMPANY_ID_APPLE.
	 */
	public static ParsedBeaconData parse(final BluetoothDevice device, final int rssi, byte[] originalScanRecord) {
		byte[] scanRecord = new byte[originalScanRecord.length];
		System.arraycopy(originalScanRecord, 0, scanRecord, 0, originalScanRecord.length);

		// A one-element array lets the anonymous listener hand the parsed object back.
		final ParsedBeaconData[] result = new ParsedBeaconData[1];
		AdvertisingDataParser parser = new AdvertisingDataParser();
		try {
			parser.parse(scanRecord, new AdvertisingDataParser.ParserListener() {
				@Override
				public void setManufacturerSpecificData(int companyId, byte[] serviceData) {
					if (companyId == CAMPANY_ID_APPLE) {
						result[0] = fromManufacturerSpecificData(device, serviceData, rssi);
					}
				}

				@Override
				public void setServiceUUID(byte[] serviceUuid) {
					// A service UUID reported before the manufacturer data finds no object and is
					// not recorded.
					if (result[0] != null) {
						result[0].mServiceUUID = true;
					}
				}

				@Override
				public void setTxPowerLevel(byte txPowerLevel) {
					// The TX power level goes to ProximityDeterminer, keyed by device, rather than
					// into this object.
					ProximityDeterminer.reportTxPowerLevel(device, txPowerLevel);
				}
			});
		} catch (Exception e) {
			return null;
		}

		return result[0];
	}

	@Override
	public String toString() {
		if (mStr == null) {
			mStr = String.format("PBeacon[%s:%05d:%05d]%s",
					mProximityUuid.toString(), getMajor(), getMinor(),
					mDevice);
		}
		return mStr;
	}

	/**
	 * Samples taken against the old measured power are discarded, and the new RSSI then becomes
	 * the first sample of the fresh history.
	 */
	public void update(ParsedBeaconData newData) {
		if (mMeasuredPower != newData.mMeasuredPower) {
			if (DebugUtils.ERROR_LOG) {
				String s = LOG_NAME + "update - different measured-power: for " + toString() +
						"\n  old{mpw:" + mMeasuredPower + ", rssi:" + mScanRssi + ", dev:" + mDevice + "}" +
						"\n  new{mpw:" + newData.mMeasuredPower + ", rssi:" + newData.mScanRssi + ", dev:" + newData.mDevice + "}";
			}
			// 今までの測定値等を廃棄.
			clearHistory();

			mMeasuredPower = newData.mMeasuredPower;
		}

		mScanRssi = newData.mScanRssi;
		mScanTime = newData.mScanTime;

		mStatistics.addRssi(newData.mScanRssi);
	}

	/**
	 * Non-static inner class: it writes the outer object's mMeanRssi, mAccuracy, mProximity and
	 * mNeedCalc.
	 */
	private class Statistics {
		public static final int RSSI_BUFSIZE = 64;
		/**
		 * The buffer size is a power of two, so masking the ever-growing index wraps it; for
		 * example, index 70 & 63 lands in slot 6.
		 */
		public static final int RSSI_IDXMASK = RSSI_BUFSIZE - 1;
		public static final int RSSI_SHORTWINDOW = 16;

		public int mCurrIndex = 0;
		public int mLastIndex = 0;
		public final int[] mRssi = new int[RSSI_BUFSIZE];

		/**
		 * Zero readings are dropped and do not trigger a recalculation.
		 */
		public synchronized void addRssi(int rssi) {
			if (rssi != 0) {
				mRssi[mCurrIndex++ & RSSI_IDXMASK] = rssi;
				mNeedCalc = true;
			}
		}

		public void calculate() {
			synchronized (this) {
				int curIdx = mCurrIndex;
				// sampleCount is every sample still held in the buffer, up to 64, and shortCount
				// is the samples added since the last run, capped at 16; for example, 100 adds
				// with 90 already calculated give 64 and 10.
				int sampleCount = Math.min(curIdx, RSSI_BUFSIZE);
				int shortCount = Math.min(curIdx - mLastIndex, RSSI_SHORTWINDOW);
				shortCount = Math.min(shortCount, sampleCount);

				// Returns without touching the results when nothing was added since the last run.
				if (shortCount == 0)
					return;

				// 有効値を拾った結果の平均/分散を算出.
				long totalRssi = 0;
				long totalRssiSquare = 0;

				// Walks backward from the newest sample, so the short window holds the most recent
				// values.
				int idx = curIdx - 1;
				int itr = 0;

				// 短期の平均値を先に算出する(画面表示用).
				for (itr = 0; itr < shortCount; itr++) {
					final int rssi = mRssi[idx-- & RSSI_IDXMASK];

					totalRssi += rssi;
					totalRssiSquare += (rssi * rssi);
				}
				int shortMeanRssi = (int) (totalRssi / shortCount);

				// 短期の測定は終わり, しかしまだある場合.
				for (; itr < sampleCount; itr++) {
					final int rssi = mRssi[idx-- & RSSI_IDXMASK];

					totalRssi += rssi;
					totalRssiSquare += (rssi * rssi);
				}

				// The mean and variance (the mean of squares minus the square of the mean) cover
				// every buffered sample, not just the short window.
				double meanValue = totalRssi / (double) sampleCount;
				double square = totalRssiSquare / (double) sampleCount;
				double variance = square - (meanValue * meanValue);
				double stddev = Math.sqrt(variance);

				double minValue = meanValue - stddev;
				double maxValue = meanValue + stddev;

				// 合計から meanValue ± stddev の範囲外の値を除いて平均を取り直す.
				int totalCount = sampleCount;
				idx = curIdx - 1;
				// Samples outside the mean ± one standard deviation are subtracted back out, and
				// the guard below keeps the untrimmed mean if every sample was excluded.
				for (itr = 0; itr < sampleCount; itr++) {
					int sample = mRssi[idx-- & RSSI_IDXMASK];

					if ((sample < minValue) || (maxValue < sample)) {
						totalRssi -= sample;
						totalCount--;
					}
				}

				if (totalCount > 0)
					meanValue = totalRssi / (double) totalCount;

				// The displayed mean is the short-window mean, while proximity and accuracy use
				// the trimmed mean over the whole buffer.
				mMeanRssi = shortMeanRssi;
				mProximity = ProximityDeterminer.determine(mDevice, (int) meanValue, mMeasuredPower);
				// Accuracy is 10^((power - mean)/20); a trimmed mean of -69 against a power of -59
				// gives 10^0.5, about 3.16.
				mAccuracy = Math.pow(10, -((meanValue - mMeasuredPower) / (10 * 2) + 0));

				// Recording the index marks these samples as seen, so the next short window starts
				// after them.
				mLastIndex = curIdx;
				mNeedCalc = false;
			}
		}

		public synchronized void clearHistory() {
			// Resetting the index is enough, because sampleCount derives from mCurrIndex and stale
			// array contents are never read again.
			mLastIndex = mCurrIndex = 0;
			mAccuracy = -1.0;
			mMeanRssi = 0;
			mProximity = Beacon.Proximity.Unknown;
			mNeedCalc = false;
		}
	}
}
