/*
 * Defines gci_beacon_proximity.db at version 1, with a beacon_proximity table that stores a
 * proximity text for each uuid, major and minor, along with a creation time.
 */
package sdk.internal.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 店舗ビーコンのProximityレベル
 */
public class ProximityDbHelper extends SQLiteOpenHelper {

    public ProximityDbHelper(Context context) {
        super(context, "gci_beacon_proximity.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE beacon_proximity (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, major INTEGER, minor INTEGER, proximity TEXT, created_at TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
