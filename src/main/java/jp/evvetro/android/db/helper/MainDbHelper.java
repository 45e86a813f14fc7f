/*
 * Opens pp_main.db at version 1 and creates both of its tables on first open. One helper is kept
 * per application context, handed out by getInstance.
 */
package jp.evvetro.android.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Main database: PP beacon list (BeaconDataStore) and notification counters.
 */
public final class MainDbHelper extends SQLiteOpenHelper {

    private static MainDbHelper instance;
    private final Context appContext;

    private MainDbHelper(Context context) {
        super(context, "pp_main.db", null, 1);
        this.appContext = context;
    }

    /**
     * Synchronized, so concurrent first calls get the same helper. A null context returns whatever
     * is cached, which is null before the first call with a real context.
     */
    public static synchronized MainDbHelper getInstance(Context context) {
        // a new application (a new process) gets its own helper
        if (context != null && (instance == null || instance.appContext != context.getApplicationContext())) {
            instance = new MainDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This table has no key or index, so repeated product numbers are stored as separate rows.
        db.execSQL("CREATE TABLE beacon_areas (product_no TEXT, name TEXT, latitude REAL, longitude REAL, property TEXT, beacon_key TEXT, hash_key TEXT, beacon_date TEXT, server_date TEXT)");
        // notification_id is the primary key, so a second insert with the same id fails. The
        // counts are INTEGER and the dates are TEXT.
        db.execSQL("CREATE TABLE notification_counters (notification_id TEXT PRIMARY KEY, tag_id TEXT, noticed_count INTEGER, interval_noticed_count INTEGER, opened_count INTEGER, register_date TEXT, update_date TEXT, reset_date TEXT)");
    }

    /**
     * This is empty, so a higher version would leave both tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
