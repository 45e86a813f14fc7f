/*
 * Creates and opens the geofence database: geo_areas, plus geo_area_points and geo_area_tags,
 * which are linked to an area by geofence_id. getInstance keeps a single helper per application
 * context. A new application context replaces the stored helper.
 */
package jp.evvetro.android.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Geo area database (store.GeofenceStore): areas, their points and tags.
 */
public final class GeofenceDbHelper extends SQLiteOpenHelper {

    private static GeofenceDbHelper instance;
    private final Context appContext;

    private GeofenceDbHelper(Context context) {
        // Version 1 with no upgrade steps, so raising it would keep the existing schema.
        super(context, "pp_geofence.db", null, 1);
        this.appContext = context;
    }

    public static synchronized GeofenceDbHelper getInstance(Context context) {
        // a new application (a new process) gets its own helper
        if (context != null && (instance == null || instance.appContext != context.getApplicationContext())) {
            instance = new GeofenceDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // None of the three tables has a primary key, so inserting the same area twice leaves two
        // rows.
        db.execSQL("CREATE TABLE geo_areas (id INTEGER, name TEXT, area_type INTEGER, shape_type INTEGER, south_west_lat REAL, south_west_lon REAL, north_east_lat REAL, north_east_lon REAL)");
        // flag is kept on points and tags but is never read by the stores.
        db.execSQL("CREATE TABLE geo_area_points (geofence_id INTEGER, point_id INTEGER, latitude REAL, longitude REAL, radius INTEGER, flag INTEGER)");
        db.execSQL("CREATE TABLE geo_area_tags (geofence_id INTEGER, tag_id TEXT, tag_name TEXT, flag INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
