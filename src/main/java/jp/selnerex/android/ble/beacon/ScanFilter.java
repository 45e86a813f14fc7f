/*
 * Keeps a list of major/minor keys for each proximity UUID and checks scanned beacons against it,
 * with -1 standing for every major and minor. The synchronized add overloads keep -1 first, group
 * keys next and single keys last. remove drops a UUID once its list is empty.
 */
package jp.selnerex.android.ble.beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/** BLE-Beacon スキャン用フィルター. */
public class ScanFilter extends HashMap<UUID, ArrayList<Long>> {
	public static final String LOG_TAG = "BeaconSdk";

	public static final String LOG_NAME = ScanFilter.class.getSimpleName() + ".";

	public static final boolean DEBUG = false;

	public static final boolean VERBOSE = false;

	public synchronized boolean add(UUID uuid, int major, int minor) {
		return add(uuid, BeaconId.joinMajorMinor(major, minor));
	}

	/**
	 * Returns false for a duplicate key, and the first key for a UUID starts a new list.
	 */
	public synchronized boolean add(UUID uuid, long majorMinor) {
		ArrayList<Long> majmin = get(uuid);
		if (majmin == null) {
			majmin = new ArrayList<>();
			majmin.add(majorMinor);
			put(uuid, majmin);
		} else {
			// すでに加入済チェック.
			if (majmin.contains(majorMinor))
				return false;

			// -1 は ALL-ALL を表す. ALL-ALL は常に先頭に追加する.
			if (majorMinor != -1L) {
				if (!BeaconId.isMajorGroup(majorMinor)) {
					// majorGroup でない場合は末尾に追加する.
					majmin.add(majorMinor);
					return true;
				}
				if (majmin.get(0) == -1L) {
					// 先頭が ALL-ALL の場合は２件目に追加する.
					majmin.add(1, majorMinor);
					return true;
				}
			}
			majmin.add(0, majorMinor);
		}

		// 加入完了.
		return true;
	}

	public boolean add(BeaconId beaconId) {
		return add(beaconId.mProximityUuid, beaconId.mMajorMinor);
	}

	public synchronized boolean contains(BeaconId beaconId) {
		// 登録済みリストの取得.
		ArrayList<Long> majmin = get(beaconId.mProximityUuid);
		if (majmin == null)
			return false;

		return majmin.contains(beaconId.mMajorMinor);
	}

	/**
	 * Unlike contains, this also accepts a -1 entry, or a group entry equal to the key with its
	 * low 32 bits all set.
	 */
	public synchronized boolean matches(BeaconId beaconId) {
		// 登録済みリストの取得.
		ArrayList<Long> majmin = get(beaconId.mProximityUuid);
		if (majmin == null)
			return false;

		final long mm = beaconId.mMajorMinor;
		final long anyOfGrp = mm | 0xffffffffL;
		for (final long elem : majmin) {
			// -1 は ALL-ALL.
			if ((elem == mm) ||
					(elem == anyOfGrp) ||
					(elem == -1L)) {
				return true;
			}
		}

		// 一致なし.
		return false;
	}

	public synchronized boolean remove(BeaconId beaconId) {
		final UUID uuid = beaconId.mProximityUuid;
		ArrayList<Long> majmin = get(uuid);
		if (majmin != null) {
			// Boxing to Long selects remove(Object), so the key is removed by value rather than
			// treated as an index.
			if (majmin.remove(Long.valueOf(beaconId.mMajorMinor))) {
				if (majmin.isEmpty())
					remove(uuid);
				return true;
			}
		}
		return false;
	}
}
