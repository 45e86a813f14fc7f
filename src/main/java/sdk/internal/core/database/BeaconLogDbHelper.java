/*
 * Defines gci_beacon_log.db at schema version 1, with a single beacon_log table that holds a
 * beacon's uuid, major and minor values and a text creation time.
 */
package sdk.internal.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ビーコンログ（当日チェックイン済みのビーコン）
 */
public class BeaconLogDbHelper extends SQLiteOpenHelper {

    public BeaconLogDbHelper(Context context) {
        super(context, "gci_beacon_log.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate only when the database file is first opened and does not
        // yet exist.
        db.execSQL("CREATE TABLE beacon_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, major INTEGER, minor INTEGER, created_at TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
