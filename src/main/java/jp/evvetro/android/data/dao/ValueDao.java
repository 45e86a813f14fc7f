/*
 * Stores cached values by place key: getValue reads one, deleteByKey removes every row for a key,
 * and clear empties the table.
 */
package jp.evvetro.android.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Rows of the place_values table: a value cached per place.
 */
public final class ValueDao {

    private final SQLiteDatabase db;

    public ValueDao(SQLiteDatabase db) {
        this.db = db;
    }

    public void deleteByKey(String key) {
        db.delete("place_values", "place_key = ?", new String[]{String.valueOf(key)});
    }

    public void clear() {
        db.delete("place_values", null, null);
    }

    public String getValue(String key) {
        Cursor c = db.query("place_values", new String[]{"value"}, "place_key = ?", new String[]{key}, null, null, null);
        try {
            // Gives null when no row has the key; with several rows, only the first is read.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
