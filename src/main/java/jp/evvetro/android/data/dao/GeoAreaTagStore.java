/*
 * Stores geofence tags as rows of strings and reads them back for one geofence as GeoAreaTag
 * objects. insertRows binds each list in column order. findByGeofenceId reads the rows of one
 * geofence in rowid order. clear removes every tag row.
 */
package jp.evvetro.android.data.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.entity.GeoAreaTag;

/**
 * Rows of the geo_area_tags table: geofence id, tag id, tag name, flag.
 */
public final class GeoAreaTagStore
{
    private final SQLiteDatabase db;

    public GeoAreaTagStore(SQLiteDatabase db)
    {
        this.db = db;
    }

    public void insertRows(List<List<String>> rows)
    {
        for (List<String> row : rows)
        {
            // Each row must hold four strings, ordered geofence_id, tag_id, tag_name, flag,
            // because they bind by position.
            db.execSQL("INSERT INTO geo_area_tags (geofence_id, tag_id, tag_name, flag) VALUES (?, ?, ?, ?)", row.toArray());
        }
    }

    public List<GeoAreaTag> findByGeofenceId(Context context, int geofenceId)
    {
        List<GeoAreaTag> list = new ArrayList<>();
        Cursor c = db.query("geo_area_tags", new String[]{"geofence_id", "tag_id", "tag_name"}, "geofence_id = ?",
                new String[]{String.valueOf(geofenceId)}, null, null, "rowid");
        try
        {
            while (c.moveToNext())
            {
                GeoAreaTag t = new GeoAreaTag();
                t.geofenceId = c.getInt(0);
                t.tagId = c.getString(1);
                t.tagName = c.getString(2);
                list.add(t);
            }
        } finally
        {
            c.close();
        }
        return list;
    }

    public boolean clear(Context context)
    {
        db.delete("geo_area_tags", null, null);
        // Always reports true, even if no row existed.
        return true;
    }
}
