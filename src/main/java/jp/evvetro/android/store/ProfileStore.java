/*
 * Static helpers over the profile database from ProfileDbHelper, split between two DAOs:
 * FileEntryDao handles the whole set of entries (presence check, bulk save, listing, clearing)
 * while StoredFileDao handles single entries addressed by key or by index. Each method runs one
 * DAO call inside an anonymous DbTask and turns a null task result into false or null. Apart from
 * hasProfiles, the boolean methods return true once the DAO call ends without an exception, not
 * from anything the DAO reports.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.evvetro.android.data.model.FileEntry;
import jp.evvetro.android.data.model.StoredFileEntry;
import jp.evvetro.android.db.DbTask;
import jp.evvetro.android.db.dao.FileEntryDao;
import jp.evvetro.android.db.dao.StoredFileDao;
import jp.evvetro.android.db.helper.ProfileDbHelper;

public final class ProfileStore {

	/**
	 * No context check here; context goes straight to ProfileDbHelper.getInstance.
	 */
	public static boolean hasProfiles(final Context context) {

		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() {
				try {
					ProfileDbHelper helper = ProfileDbHelper.getInstance(context);
					if (helper == null)
						return false;
					SQLiteDatabase db = helper.getReadableDatabase();
					FileEntryDao dao = new FileEntryDao(db);
					return dao.hasRows();
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
		return (ret != null && ret.booleanValue());
	}

	public static boolean saveProfiles(final Context context, final List<FileEntry> entries) {
		// An empty list is rejected as false before any task runs, as is a null one.
		if (context == null || entries == null || entries.size() == 0)
			return false;

		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() {
				try {
					ProfileDbHelper helper = ProfileDbHelper.getInstance(context);
					if (helper == null)
						return false;
					SQLiteDatabase db = helper.getWritableDatabase();
					FileEntryDao dao = new FileEntryDao(db);
					dao.saveAll(entries);
					return true;
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
		return (ret != null && ret.booleanValue());
	}

	/**
	 * key is not checked, so a null key is handed to StoredFileDao.saveByKey as it is.
	 */
	public static boolean saveProfileByKey(final Context context, final String key, final FileEntry entry) {
		if (context == null || entry == null)
			return false;

		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() {
				try {
					ProfileDbHelper helper = ProfileDbHelper.getInstance(context);
					if (helper == null)
						return false;
					SQLiteDatabase db = helper.getWritableDatabase();
					StoredFileDao dao = new StoredFileDao(db);
					dao.saveByKey(key, entry);
					return true;
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
		return (ret != null && ret.booleanValue());
	}

	/**
	 * index is passed unchecked to saveAt, so any range rule is left to StoredFileDao.
	 */
	public static boolean saveProfileAt(final Context context, final int index, final FileEntry entry) {
		if (context == null || entry == null)
			return false;

		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() {
				try {
					ProfileDbHelper helper = ProfileDbHelper.getInstance(context);
					if (helper == null)
						return false;
					SQLiteDatabase db = helper.getWritableDatabase();
					StoredFileDao dao = new StoredFileDao(db);
					dao.saveAt(index, entry);
					return true;
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
		return (ret != null && ret.booleanValue());
	}

	/**
	 * Empties through FileEntryDao only, with nothing called on StoredFileDao, and runs even when
	 * context is null.
	 */
	public static boolean clearProfiles(final Context context) {
		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() {
				try {
					ProfileDbHelper helper = ProfileDbHelper.getInstance(context);
					if (helper == null)
						return false;
					SQLiteDatabase db = helper.getWritableDatabase();
					new FileEntryDao(db).clear();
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

	public static boolean deleteProfile(final Context context, final String key) {
		if (context == null)
			return false;

		Boolean ret = (Boolean) new DbTask() {
			@Override
			public final Object run() {
				try {
					ProfileDbHelper helper = ProfileDbHelper.getInstance(context);
					if (helper == null)
						return false;
					SQLiteDatabase db = helper.getWritableDatabase();
					// Deletes through StoredFileDao by key; true does not say whether a row with
					// that key existed.
					new StoredFileDao(db).deleteByKey(key);
					return true;
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
		return (ret != null && ret.booleanValue());
	}

	public static List<FileEntry> listProfiles(final Context context) {
		if (context == null)
			return null;

		return (List) new DbTask() {
			@Override
			public final Object run() {
				try {
					ProfileDbHelper helper = ProfileDbHelper.getInstance(context);
					if (helper == null)
						return null;
					SQLiteDatabase db = helper.getReadableDatabase();
					return new FileEntryDao(db).listAll();
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
	}

	/**
	 * Returns the StoredFileEntry type from StoredFileDao, not the FileEntry type that
	 * listProfiles returns.
	 */
	public static StoredFileEntry loadProfile(final Context context, final String key) {
		if (context == null)
			return null;

		return (StoredFileEntry) new DbTask() {
			@Override
			public final Object run() {
				try {
					ProfileDbHelper helper = ProfileDbHelper.getInstance(context);
					if (helper == null)
						return null;
					SQLiteDatabase db = helper.getReadableDatabase();
					return new StoredFileDao(db).findByKey(key);
				}
				catch (Exception e) {
					throw e;
				}
			}
		}.execute();
	}
}
