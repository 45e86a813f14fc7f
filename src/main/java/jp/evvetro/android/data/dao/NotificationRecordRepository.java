/*
 * Keeps one counter row per notification id, mapped to and from CounterEntry. findById reads one
 * row, and insert and update write lists of entries. The two writers share toValues, so every
 * column is always written together. Each writer stops at its first failing entry and returns
 * false, and the entries written before it stay in the table.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.evvetro.android.data.entity.CounterEntry;

/**
 * Rows of the notification_counters table, one per notification id.
 */
public final class NotificationRecordRepository {

    private final SQLiteDatabase db;

    public NotificationRecordRepository(SQLiteDatabase db) {
        this.db = db;
    }

    public CounterEntry findById(Context context, String notificationId) {
        Cursor c = db.query("notification_counters", new String[]{"notification_id", "tag_id", "noticed_count",
                        "interval_noticed_count", "opened_count", "register_date", "update_date", "reset_date"},
                "notification_id = ?", new String[]{String.valueOf(notificationId)}, null, null, null);
        try {
            // No row for the id gives null; if several rows share it, only the first is returned.
            if (!c.moveToFirst())
                return null;
            CounterEntry e = new CounterEntry();
            e.notificationId = c.getString(0);
            e.tagId = c.getString(1);
            e.noticedCount = c.getInt(2);
            e.intervalNoticedCount = c.getInt(3);
            e.openedCount = c.getInt(4);
            e.registerDate = c.getString(5);
            e.updateDate = c.getString(6);
            e.resetDate = c.getString(7);
            return e;
        } finally {
            c.close();
        }
    }

    public boolean insert(Context context, List<CounterEntry> entries) {
        for (CounterEntry e : entries) {
            // SQLiteDatabase.insert returns -1 instead of throwing, so a failure ends the loop
            // with false.
            if (db.insert("notification_counters", null, toValues(e)) == -1)
                return false;
        }
        return true;
    }

    public boolean update(Context context, List<CounterEntry> entries) {
        for (CounterEntry e : entries) {
            // Each entry must match exactly one row: an id with no row (0) or several rows (more
            // than 1) both return false.
            if (db.update("notification_counters", toValues(e), "notification_id = ?",
                    new String[]{String.valueOf(e.notificationId)}) != 1)
                return false;
        }
        return true;
    }

    /**
     * notification_id is included too, so an update rewrites the key column with the same value it
     * was matched on.
     */
    private static ContentValues toValues(CounterEntry e) {
        ContentValues v = new ContentValues();
        v.put("notification_id", e.notificationId);
        v.put("tag_id", e.tagId);
        v.put("noticed_count", e.noticedCount);
        v.put("interval_noticed_count", e.intervalNoticedCount);
        v.put("opened_count", e.openedCount);
        v.put("register_date", e.registerDate);
        v.put("update_date", e.updateDate);
        v.put("reset_date", e.resetDate);
        return v;
    }
}
