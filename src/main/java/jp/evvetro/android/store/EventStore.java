/*
 * Static helpers over the event log database from EventDbHelper, each running one LogDao call
 * inside an anonymous DbTask and returning what execute() yields. A null context returns early
 * before any task runs, and a missing helper inside the task becomes null, false or -1 depending
 * on the return type. Writes use the writable database and lookups the readable one.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.db.DbTask;
import jp.evvetro.android.db.dao.LogDao;
import jp.evvetro.android.db.entity.LogEntity;
import jp.evvetro.android.db.helper.EventDbHelper;

public final class EventStore {

	/**
	 * save event
	 * @param event event to be stored.
	 * @return the value returned by the insert, or -1 if the event could not be saved.
	 */
	public static long saveEvent(final Context context, final LogEntity event) {
		if (context == null || event == null)
			return -1L;

		Long ret = (Long) new DbTask() {
			@Override
			public final Object run() throws Exception {
				try {
					EventDbHelper helper = EventDbHelper.getInstance(context);
					if (helper == null)
						return null;
					SQLiteDatabase db = helper.getWritableDatabase();
					return new LogDao(db).insert(event);
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
		// -1 stands for both a rejected argument and a null task result, such as a missing helper;
		// any other value is whatever LogDao.insert returned.
		return (ret != null) ? ret.longValue() : -1L;
	}

	public static List<LogEntity> listEvents(final Context context) {
		if (context == null)
			return null;

		// Cast to a raw List; null comes back both when context is null and when the helper is
		// missing.
		return (List) new DbTask() {
			@Override
			public final Object run() throws Exception {
				try {
					EventDbHelper helper = EventDbHelper.getInstance(context);
					if (helper == null)
						return null;
					SQLiteDatabase db = helper.getReadableDatabase();
					return new LogDao(db).listAll();
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
	}

	public static List<LogEntity> findEventsByName(final Context context, final String name) {
		if (context == null)
			return null;

		return (List) new DbTask() {
			@Override
			public final Object run() throws Exception {
				try {
					EventDbHelper helper = EventDbHelper.getInstance(context);
					if (helper == null)
						return null;
					SQLiteDatabase db = helper.getReadableDatabase();
					// name is passed on unchecked, so a null name reaches findByName.
					return new LogDao(db).findByName(name);
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
	}

	public static LogEntity loadEvent(final Context context, final long rowid) {
		if (context == null)
			return null;

		return (LogEntity) new DbTask() {
			@Override
			public final Object run() throws Exception {
				try {
					EventDbHelper helper = EventDbHelper.getInstance(context);
					if (helper == null)
						return null;
					SQLiteDatabase db = helper.getReadableDatabase();
					return new LogDao(db).findById(rowid);
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
	}

	public static boolean deleteEvent(final Context context, final long rowid) {
		if (context == null)
			return false;

		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() throws Exception {
				try {
					EventDbHelper helper = EventDbHelper.getInstance(context);
					if (helper == null)
						return false;
					SQLiteDatabase db = helper.getWritableDatabase();
					// The outcome of deleteById is not read, so true only means the call finished
					// without an exception, even if no row had that rowid.
					new LogDao(db).deleteById(rowid);
					return true;
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
		return (ret != null && ret.booleanValue());
	}

	public static boolean deleteEventByName(final Context context, final String name) {
		// TextUtils.isEmpty rejects both a null and an empty name before any task runs.
		if (context == null || TextUtils.isEmpty(name))
			return false;

		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() throws Exception {
				try {
					EventDbHelper helper = EventDbHelper.getInstance(context);
					if (helper == null)
						return false;
					SQLiteDatabase db = helper.getWritableDatabase();
					// As in deleteEvent, true does not tell whether any row matched name.
					new LogDao(db).deleteByName(name);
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
