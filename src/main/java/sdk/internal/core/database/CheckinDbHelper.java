/*
 * Defines gci_checkin.db at version 1, with a checkin table that holds a one-time token, a JSON
 * text and a creation time.
 */
package sdk.internal.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * チェックイン権利（ビーコンチェックインAPIの応答）
 */
public class CheckinDbHelper extends SQLiteOpenHelper {

    /**
     * This field stays null until open has been called, so callers must call open before using it.
     */
    public SQLiteDatabase database;

    public CheckinDbHelper(Context context) {
        super(context, "gci_checkin.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE checkin (_id INTEGER PRIMARY KEY AUTOINCREMENT, onetime_token TEXT, json TEXT, created_at TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        // The first call creates the file and runs onCreate. Later calls return the same cached
        // database.
        database = getWritableDatabase();
    }
}
