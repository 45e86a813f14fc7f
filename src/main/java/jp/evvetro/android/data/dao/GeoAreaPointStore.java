/*
 * Stores geofence points and reads them back as GeoAreaPoint objects. Rows come in as lists of
 * strings in column order. Every reader maps its cursor in read, which closes the cursor. The
 * private query helper adds a WHERE clause and an order to the plain lookups, and findNear uses
 * its own raw SQL to sort by distance.
 */
package jp.evvetro.android.data.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.entity.GeoAreaPoint;

/**
 * Rows of the geo_area_points table: geofence id, point id, latitude, longitude, radius, flag.
 */
public final class GeoAreaPointStore
{
    /**
     * read takes values by index 0 to 4, so this order must match it; the flag column is written
     * but never read.
     */
    private static final String[] COLUMNS = {"geofence_id", "point_id", "latitude", "longitude", "radius"};

    private final SQLiteDatabase db;

    public GeoAreaPointStore(SQLiteDatabase db)
    {
        this.db = db;
    }

    public void insertRows(List<List<String>> rows)
    {
        for (List<String> row : rows)
        {
            // Values bind in list order, so each row must hold six strings ordered geofence_id,
            // point_id, latitude, longitude, radius, flag; a list of another size fails to bind.
            db.execSQL("INSERT INTO geo_area_points (geofence_id, point_id, latitude, longitude, radius, flag) VALUES (?, ?, ?, ?, ?, ?)",
                    row.toArray());
        }
    }

    public List<GeoAreaPoint> findAll(Context context)
    {
        // Ordering by rowid returns the points in rowid order, not in geofence order.
        return query(null, null, "rowid");
    }

    /** All points, the nearest (in degrees) first. */
    public List<GeoAreaPoint> findNear(Context context, double latitude, double longitude)
    {
        String lat = String.valueOf(latitude);
        String lon = String.valueOf(longitude);
        // Sorts by squared degree distance, which skips the square root and keeps the same order;
        // for example, at 35.1, 139.2 a point at 35.0, 139.0 scores 0.01 + 0.04 = 0.05.
        return read(db.rawQuery("SELECT geofence_id, point_id, latitude, longitude, radius FROM geo_area_points"
                + " ORDER BY (latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)", new String[]{lat, lat, lon, lon}));
    }

    public List<GeoAreaPoint> findByGeofenceId(Context context, int geofenceId)
    {
        // Points of one geofence come back in point_id order.
        return query("geofence_id = ?", new String[]{String.valueOf(geofenceId)}, "point_id");
    }

    public boolean clear(Context context)
    {
        db.delete("geo_area_points", null, null);
        // Returns true whatever the delete removed, including when the table was already empty.
        return true;
    }

    private List<GeoAreaPoint> query(String where, String[] args, String orderBy)
    {
        return read(db.query("geo_area_points", COLUMNS, where, args, null, null, orderBy));
    }

    private static List<GeoAreaPoint> read(Cursor c)
    {
        List<GeoAreaPoint> list = new ArrayList<>();
        try
        {
            while (c.moveToNext())
            {
                GeoAreaPoint p = new GeoAreaPoint();
                p.geofenceId = c.getInt(0);
                p.pointId = c.getInt(1);
                p.latitude = c.getDouble(2);
                p.longitude = c.getDouble(3);
                p.radius = c.getInt(4);
                list.add(p);
            }
        } finally
        {
            c.close();
        }
        return list;
    }
}
