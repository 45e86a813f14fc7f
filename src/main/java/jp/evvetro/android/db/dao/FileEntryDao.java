/*
 * Keeps the last S3 file list as plain rows on a caller-supplied database, sharing the column
 * mapping in StoredFileDao.toValues. listAll reads the rows back with no ORDER BY, so the order is
 * whatever SQLite returns.
 */
package jp.evvetro.android.db.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.model.FileEntry;

/**
 * Rows of the file_list table: the last S3 file list.
 */
public final class FileEntryDao {

	private final SQLiteDatabase db;

	public FileEntryDao(SQLiteDatabase db) {
		this.db = db;
	}

	public boolean hasRows() {
		return DatabaseUtils.queryNumEntries(db, "file_list") > 0;
	}

	/**
	 * Rows are appended, not merged, so clear first to replace the list. A failing insert throws
	 * after the earlier rows are written, unless a transaction wraps the call.
	 */
	public void saveAll(List<FileEntry> entries) {
		for (FileEntry e : entries) {
			db.insertOrThrow("file_list", null, StoredFileDao.toValues(e));
		}
	}

	public void clear() {
		db.delete("file_list", null, null);
	}

	public List<FileEntry> listAll() {
		List<FileEntry> list = new ArrayList<>();
		Cursor c = db.query("file_list", new String[]{"path", "last_modified", "size"}, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				FileEntry e = new FileEntry();
				e.path = c.getString(0);
				e.lastModified = c.getString(1);
				e.size = c.getString(2);
				list.add(e);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
