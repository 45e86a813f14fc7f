/*
 * Creates and opens the beacon database file with two tables, beacons and beacon_tags. Neither
 * table has a key, so duplicate rows are possible. getInstance keeps one helper for each
 * application context.
 */
package jp.evvetro.android.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Beacon database: iBeacon list and the tags of all beacons.
 */
public final class BeaconDbHelper extends SQLiteOpenHelper {

    private static BeaconDbHelper instance;
    private final Context appContext;

    private BeaconDbHelper(Context context) {
        // Version 1 with an empty onUpgrade, so raising the version would leave the existing
        // tables unchanged.
        super(context, "pp_beacon.db", null, 1);
        this.appContext = context;
    }

    public static synchronized BeaconDbHelper getInstance(Context context) {
        // a new application (a new process) gets its own helper
        if (context != null && (instance == null || instance.appContext != context.getApplicationContext())) {
            instance = new BeaconDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet, so changing these
        // statements has no effect on an existing database.
        db.execSQL("CREATE TABLE beacons (uuid TEXT, major INTEGER, minor INTEGER, beacon_name TEXT)");
        db.execSQL("CREATE TABLE beacon_tags (_beacon_data_id TEXT, _beacon_tag_id TEXT, tag_name TEXT, tag_type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
