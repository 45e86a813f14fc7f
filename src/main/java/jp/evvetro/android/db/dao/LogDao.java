package jp.evvetro.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.db.entity.LogEntity;
import jp.evvetro.android.util.DateUtil;

/**
 * Rows of the events table. created is kept as yyyy/MM/dd HH:mm:ss.SSS, so a date in that form
 * orders as text.
 */
public final class LogDao {

	private final SQLiteDatabase db;

	public LogDao(SQLiteDatabase db) {
		this.db = db;
	}

	/** @return the row id of the new row, or -1. */
	public long insert(LogEntity entity) {
		ContentValues values = new ContentValues();
		values.put("event_name", entity.eventName);
		values.put("payload", entity.payload);
		values.put("created", DateUtil.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss.SSS"));
		return db.insert("events", null, values);
	}

	public List<LogEntity> listAll() {
		return query(null, null);
	}

	public List<LogEntity> findByName(String name) {
		return query("event_name = ?", new String[]{String.valueOf(name)});
	}

	public LogEntity findById(long id) {
		List<LogEntity> list = query("_id = ?", new String[]{String.valueOf(id)});
		return list.isEmpty() ? null : list.get(0);
	}

	public int deleteById(long id) {
		return db.delete("events", "_id = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * The daily clean-up passes a date (yyyy/MM/dd HH:mm:ss.SSS): rows created before it go.
	 */
	public int deleteByName(String createdBefore) {
		return db.delete("events", "created < ?", new String[]{createdBefore});
	}

	private List<LogEntity> query(String where, String[] args) {
		List<LogEntity> list = new ArrayList<>();
		Cursor c = db.query("events", new String[]{"_id", "event_name", "payload"}, where, args, null, null, "_id");
		try {
			while (c.moveToNext()) {
				LogEntity e = new LogEntity();
				e.id = c.getLong(0);
				e.eventName = c.getString(1);
				e.payload = c.getString(2);
				e.content = e.payload;
				list.add(e);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
