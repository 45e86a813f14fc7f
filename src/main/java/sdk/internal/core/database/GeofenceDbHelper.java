/*
 * Defines gci_geofences.db at version 1, with one table of shop IDs, latitude, longitude and
 * radius stored as REAL, plus a creation time.
 */
package sdk.internal.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ジオフェンス一覧
 */
public class GeofenceDbHelper extends SQLiteOpenHelper {

    /**
     * This field is null until open runs, and every use of it depends on open having been called
     * first.
     */
    public SQLiteDatabase database;

    public GeofenceDbHelper(Context context) {
        super(context, "gci_geofences.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE gci_geofences (_id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id TEXT, lat REAL, lon REAL, radius REAL, created_at TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        // getWritableDatabase creates the file and its table on first use.
        database = getWritableDatabase();
    }
}
