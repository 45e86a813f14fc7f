/*
 * Static helpers that list and save RecordItem rows in the database from RecordDbHelper, each
 * running one RecordDao call inside an anonymous DbTask. A null context gives null or false
 * without running a task.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.List;

import jp.evvetro.android.db.DbTask;
import jp.evvetro.android.db.dao.RecordDao;
import jp.evvetro.android.db.entity.RecordItem;
import jp.evvetro.android.db.helper.RecordDbHelper;

public final class RecordStore2 {

	/**
	 * list all record items
	 * @param context
	 * @return a list of {@link RecordItem} objects.
	 */
	public static List<RecordItem> listRecords(final Context context) {
		if (context == null)
			return null;

		return (List) new DbTask() {
			@Override
			public final Object run() {
				try {
					RecordDbHelper helper = RecordDbHelper.getInstance(context);
					if (helper == null)
						return null;
					SQLiteDatabase db = helper.getReadableDatabase();
					// Null comes back for a null context or a missing helper; otherwise the result
					// is whatever listAll returns.
					return new RecordDao(db).listAll();
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
	}

	public static boolean saveRecords(final Context context, final List<Pair<Boolean, RecordItem>> records) {
		if (context == null || records == null)
			return false;

		// An empty list counts as success and never touches the database, unlike a null list,
		// which returns false.
		if (records.size() == 0)
			return true;

		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() {
				try {
					RecordDbHelper helper = RecordDbHelper.getInstance(context);
					if (helper == null)
						return false;
					SQLiteDatabase db = helper.getWritableDatabase();
					// Each Pair's Boolean and item go to RecordDao.saveAll unchanged, and saveAll
					// decides how the Boolean is used.
					new RecordDao(db).saveAll(records);
					return true;
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
		return (ret != null && ret.booleanValue());
	}
}
