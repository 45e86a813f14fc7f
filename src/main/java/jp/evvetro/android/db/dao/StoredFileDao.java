package jp.evvetro.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.evvetro.android.data.model.FileEntry;
import jp.evvetro.android.data.model.StoredFileEntry;

/**
 * Rows of the stored_files table: the list entry (S3 path included) of each file that was fetched,
 * by its short name (appconfig, geolist, ...).
 */
public final class StoredFileDao {

	private final SQLiteDatabase db;

	public StoredFileDao(SQLiteDatabase db) {
		this.db = db;
	}

	static ContentValues toValues(FileEntry e) {
		ContentValues v = new ContentValues();
		v.put("path", e.path);
		v.put("last_modified", e.lastModified);
		v.put("size", e.size);
		return v;
	}

	/** Adds a row for the file named key. */
	public long saveByKey(String key, FileEntry entry) {
		ContentValues v = toValues(entry);
		v.put("name", key);
		return db.insertOrThrow("stored_files", null, v);
	}

	/** Overwrites the row of this id. */
	public int saveAt(int id, FileEntry entry) {
		ContentValues v = toValues(entry);
		return db.update("stored_files", v, "_id = ?", new String[]{String.valueOf(id)});
	}

	public int deleteByKey(String key) {
		return db.delete("stored_files", "name = ?", new String[]{String.valueOf(key)});
	}

	public StoredFileEntry findByKey(String key) {
		Cursor c = db.query("stored_files", new String[]{"_id", "path", "last_modified", "size"}, "name = ?",
				new String[]{String.valueOf(key)}, null, null, "_id");
		try {
			if (!c.moveToFirst())
				return null;
			StoredFileEntry e = new StoredFileEntry();
			e.id = c.getInt(0);
			e.path = c.getString(1);
			e.lastModified = c.getString(2);
			e.size = c.getString(3);
			return e;
		} finally {
			c.close();
		}
	}
}
