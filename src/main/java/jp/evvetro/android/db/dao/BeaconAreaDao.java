/*
 * Stores and looks up PP beacon rows in beacon_areas on a database the caller supplies. toValues
 * maps a BeaconArea to columns for inserts, and find reads the first matching row back by COLUMNS
 * position, so the two lists and the cursor indexes must change together. Lookups go either by
 * exact product number or by a hash-key prefix of an identifier read from a frame.
 */
package jp.evvetro.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.evvetro.android.data.model.BeaconArea;

/**
 * Rows of the beacon_areas table (PP beacons) by product number: the beacon list's, and each beacon
 * that beacon auth confirmed. Their tags are kept by BeaconTagDao.
 */
public final class BeaconAreaDao {

	/**
	 * This order fixes the cursor indexes read in find, from product_no at 0 to server_date at 8.
	 */
	private static final String[] COLUMNS = {"product_no", "name", "latitude", "longitude", "property",
			"beacon_key", "hash_key", "beacon_date", "server_date"};

	private final SQLiteDatabase db;

	public BeaconAreaDao(SQLiteDatabase db) {
		this.db = db;
	}

	public boolean hasRows() {
		return DatabaseUtils.queryNumEntries(db, "beacon_areas") > 0;
	}

	public Integer count() {
		return (int) DatabaseUtils.queryNumEntries(db, "beacon_areas");
	}

	/**
	 * Rows are appended and duplicates are not checked, so call clear first to replace the list.
	 * insertOrThrow stops at the first failing row, and rows written before it stay unless the
	 * caller holds a transaction.
	 */
	public void saveAll(List<BeaconArea> areas) {
		for (BeaconArea area : areas) {
			db.insertOrThrow("beacon_areas", null, toValues(area));
		}
	}

	/**
	 * Unlike saveAll, a failed insert returns -1 instead of throwing.
	 */
	public long insert(BeaconArea area) {
		return db.insert("beacon_areas", null, toValues(area));
	}

	private static ContentValues toValues(BeaconArea area) {
		ContentValues v = new ContentValues();
		v.put("product_no", area.productNo);
		v.put("name", area.name);
		v.put("latitude", area.latitude);
		v.put("longitude", area.longitude);
		v.put("property", area.property);
		v.put("beacon_key", area.beaconKey);
		v.put("hash_key", area.hashKey);
		v.put("beacon_date", area.beaconDate);
		v.put("server_date", area.serverDate);
		return v;
	}

	public BeaconArea findByKey(String key) {
		return find("product_no = ?", key);
	}

	/**
	 * The beacon whose hash key begins the identifier read from its frame (lower-case hex).
	 */
	public BeaconArea findDetailByKey(String key) {
		// For example, hash_key 'AB12' matches key 'ab12ff…' because lower(hash_key) is 'ab12' and
		// the key's first four characters are 'ab12'. An empty hash_key is excluded because
		// substr(?, 1, 0) is '' and would match every key.
		return find("hash_key <> '' AND substr(?, 1, length(hash_key)) = lower(hash_key)", key);
	}

	private BeaconArea find(String selection, String key) {
		// String.valueOf turns a null key into the text "null" rather than a null argument. With
		// no ORDER BY, which of several matching rows comes first is not fixed.
		Cursor c = db.query("beacon_areas", COLUMNS, selection, new String[]{String.valueOf(key)}, null, null, null);
		try {
			if (!c.moveToFirst())
				return null;
			BeaconArea a = new BeaconArea();
			a.productNo = c.getString(0);
			a.name = c.getString(1);
			a.latitude = c.getDouble(2);
			a.longitude = c.getDouble(3);
			a.property = c.getString(4);
			a.beaconKey = c.getString(5);
			a.hashKey = c.getString(6);
			a.beaconDate = c.getString(7);
			a.serverDate = c.getString(8);
			return a;
		} finally {
			c.close();
		}
	}

	/**
	 * A null where clause deletes every row.
	 */
	public void clear() {
		db.delete("beacon_areas", null, null);
	}
}
