/*
 * Static helpers that read and write beacon areas and their tags across two SQLite databases:
 * areas live in the database from MainDbHelper and tags in the one from BeaconDbHelper. Each
 * method wraps its work in an anonymous DbTask whose run() gets a helper, opens a database, builds
 * a DAO over it and returns a result, which execute() hands back to be cast. A missing helper
 * becomes false, null or 0 instead of an exception, and exceptions caught inside run() are
 * rethrown unchanged. Only saveBeaconDataList uses transactions, and it is the one method that
 * writes to both databases.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.evvetro.android.data.dao.BeaconTagDao;
import jp.evvetro.android.data.db.BeaconDbHelper;
import jp.evvetro.android.data.model.BeaconArea;
import jp.evvetro.android.db.DbTask;
import jp.evvetro.android.db.dao.BeaconAreaDao;
import jp.evvetro.android.db.helper.MainDbHelper;

public final class BeaconDataStore {

	/**
	 * Reports whether the area table in the main database has any row; context is not checked here
	 * and goes straight to MainDbHelper.getInstance.
	 */
	public static boolean hasBeaconDataRows(final Context context) {

		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() {
				try {
					MainDbHelper helper = MainDbHelper.getInstance(context);
					if (helper == null)
						return false;
					SQLiteDatabase db = helper.getReadableDatabase();
					BeaconAreaDao dao = new BeaconAreaDao(db);
					return dao.hasRows();
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
		// A null result from execute() counts as false, so false covers both an empty table and no
		// usable result.
		return (ret != null && ret.booleanValue());
	}

	/**
	 * Saves all areas through BeaconAreaDao.saveAll, then inserts each area's tags into the beacon
	 * database, each database in its own transaction. An empty list still opens and commits both
	 * transactions and returns true.
	 */
	public static boolean saveBeaconDataList(final Context context, final List<BeaconArea> areas) {
		if (context == null || areas == null)
			return false;

		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() {
				// Declared outside the try so the finally block can end whichever transactions
				// were started; they stay null when a helper is missing, and finally then skips
				// them.
				SQLiteDatabase db1 = null;
				SQLiteDatabase db2 = null;
				try {
					MainDbHelper helper1 = MainDbHelper.getInstance(context);
					BeaconDbHelper helper2 = BeaconDbHelper.getInstance(context);
					if (helper1 == null || helper2 == null)
						return false;
					db1 = helper1.getWritableDatabase();
					db2 = helper2.getWritableDatabase();
					db1.beginTransaction();
					db2.beginTransaction();

					// BEACON AREA
					BeaconAreaDao areaDao = new BeaconAreaDao(db1);
					areaDao.saveAll(areas);

					// BEACON TAGs
					for (BeaconArea area : areas) {
						// Areas with null tags are skipped, and a new BeaconTagDao is built for
						// each remaining area over the same db2.
						if (area.tags != null)
							new BeaconTagDao(db2).insertTags(area.tags);
					}

					// Both are marked successful only after every area and tag write has returned,
					// so an exception in any write skips these and the endTransaction calls roll
					// back both databases.
					db1.setTransactionSuccessful();
					db2.setTransactionSuccessful();
				}
				catch (Exception e) {
					throw e;
				}
				finally {
					// Runs on success and on exception; endTransaction commits a transaction
					// marked successful and rolls it back otherwise.
					if (db1 != null)
						db1.endTransaction();
					if (db2 != null)
						db2.endTransaction();
				}
				return true;
			}
		}.execute();
		return (ret != null && ret.booleanValue());
	}

	/**
	 * save beacon data
	 * @param context
	 * @param area
	 * @return true if succeeded, otherwise false.
	 */
	public static boolean hasBeaconData(final Context context, final BeaconArea area) {

		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() {
				try {
					MainDbHelper helper = MainDbHelper.getInstance(context);
					if (helper == null)
						return false;
					SQLiteDatabase db = helper.getWritableDatabase();
					BeaconAreaDao dao = new BeaconAreaDao(db);
					// Inserts area into the main database and treats a result above zero as
					// success, so 0 or a negative value from insert gives false.
					return (0 < dao.insert(area));
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
		return (ret != null && ret.booleanValue());
	}

	/**
	 * load beacon data by key
	 * @param context
	 * @param key beacon key
	 * @return beacon data as BeaconArea instance if found, otherwise null.
	 */
	public static BeaconArea loadBeaconData(final Context context, final String key) {

		return (BeaconArea) new DbTask() {
			@Override
			public final Object run() {
				try {
					MainDbHelper helper1 = MainDbHelper.getInstance(context);
					if (helper1 == null)
						return null;
					SQLiteDatabase db1 = helper1.getReadableDatabase();

					BeaconAreaDao dao1 = new BeaconAreaDao(db1);

					// Tags are fetched only when the area exists, matching the _beacon_data_id
					// column against the same key used to find the area.
					BeaconArea beaconData = dao1.findByKey(key);
					if (beaconData != null) {
						BeaconDbHelper helper2 = BeaconDbHelper.getInstance(context);
						// When the tag database helper is missing, the area already found is
						// dropped and null is returned, which callers cannot tell apart from an
						// unknown key.
						if (helper2 == null)
							return null;
						SQLiteDatabase db2 = helper2.getReadableDatabase();
						BeaconTagDao dao2 = new BeaconTagDao(db2);
						beaconData.tags = dao2.selectByColumn("_beacon_data_id", key);
					}
					return beaconData;
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
	}

	public static boolean clearBeaconData(final Context context) {
		if (context == null)
			return false;

		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() {
				try {
					MainDbHelper helper = MainDbHelper.getInstance(context);
					if (helper == null)
						return false;
					SQLiteDatabase db = helper.getWritableDatabase();
					// Clears only the area table in the main database; tags in the beacon database
					// are not touched.
					new BeaconAreaDao(db).clear();
					return true;
				}
				catch (SQLException e) {
					throw e;
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
		return (ret != null && ret.booleanValue());
	}

	public static int countBeaconData(final Context context) {
		Integer ret = (Integer) new DbTask() {
			@Override
			public final Object run() {
				try {
					MainDbHelper helper = MainDbHelper.getInstance(context);
					if (helper == null)
						return null;
					SQLiteDatabase db = helper.getReadableDatabase();
					return new BeaconAreaDao(db).count();
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
		// A null result, such as when MainDbHelper is missing, becomes 0, the same value an empty
		// table gives.
		return (ret != null) ? ret.intValue() : 0;
	}

	public static BeaconArea loadBeaconDataByKey(final Context context, final String key) {

		return (BeaconArea) new DbTask() {
			@Override
			public final Object run() {
				try {
					MainDbHelper helper1 = MainDbHelper.getInstance(context);
					if (helper1 == null)
						return null;
					SQLiteDatabase db1 = helper1.getReadableDatabase();

					BeaconAreaDao dao1 = new BeaconAreaDao(db1);

					// Unlike loadBeaconData, this uses findDetailByKey and looks tags up by the
					// area's productNo rather than by key, so the two methods can return different
					// tags for the same key.
					BeaconArea beaconData = dao1.findDetailByKey(key);
					if (beaconData != null) {
						BeaconDbHelper helper2 = BeaconDbHelper.getInstance(context);
						if (helper2 == null)
							return null;
						SQLiteDatabase db2 = helper2.getReadableDatabase();
						BeaconTagDao dao2 = new BeaconTagDao(db2);
						beaconData.tags = dao2.selectByColumn("_beacon_data_id", beaconData.productNo);
					}
					return beaconData;
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
	}
}
