/*
 * Creates and opens the Wi-Fi place database: places, place_tags linked through wifi_id, and
 * place_values keyed by place_key. getInstance keeps one helper per application context and swaps
 * it when the context changes.
 */
package jp.evvetro.android.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wi-Fi place database (GeoQueries): places, their tags and values cached per place.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;
    private final Context appContext;

    private DatabaseHelper(Context context) {
        // Version 1 with an empty onUpgrade; a version change would keep the old tables as they
        // are.
        super(context, "pp_wifi.db", null, 1);
        this.appContext = context;
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        // a new application (a new process) gets its own helper
        if (context != null && (instance == null || instance.appContext != context.getApplicationContext())) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // latitude and longitude are REAL columns, so the BETWEEN filters in PlaceDao compare
        // numbers even though PlaceDao reads them back as strings.
        db.execSQL("CREATE TABLE places (id TEXT, wifi_uuid TEXT, bssid TEXT, name TEXT, latitude REAL, longitude REAL, visibility TEXT)");
        db.execSQL("CREATE TABLE place_tags (wifi_id TEXT, tag_id TEXT, tag_name TEXT)");
        db.execSQL("CREATE TABLE place_values (place_key TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
