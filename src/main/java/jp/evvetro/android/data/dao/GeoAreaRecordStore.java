/*
 * Writes area rows and reads them back by id, or only their ids. insertAll adds each area as one
 * row holding its name, area and shape types, and the south-west and north-east corners. findById
 * rebuilds one GeoArea from such a row. hasRecords and clear check whether the table holds rows
 * and empty it.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.entity.GeoArea;

/**
 * Rows of the geo_areas table. Points and tags are kept by GeoAreaPointStore and GeoAreaTagStore.
 */
public final class GeoAreaRecordStore
{
    private final SQLiteDatabase db;

    public GeoAreaRecordStore(SQLiteDatabase db)
    {
        this.db = db;
    }

    public void insertAll(List<GeoArea> areas)
    {
        for (GeoArea a : areas)
        {
            ContentValues v = new ContentValues();
            v.put("id", a.id);
            v.put("name", a.name);
            v.put("area_type", a.areaType);
            v.put("shape_type", a.shapeType);
            v.put("south_west_lat", a.southWestLat);
            v.put("south_west_lon", a.southWestLon);
            v.put("north_east_lat", a.northEastLat);
            v.put("north_east_lon", a.northEastLon);
            // insertOrThrow throws on the first failed row; the rows written before it stay.
            db.insertOrThrow("geo_areas", null, v);
        }
    }

    /** The area without its points and tags, or null. */
    public GeoArea findById(Context context, int id)
    {
        Cursor c = db.query("geo_areas", new String[]{"id", "name", "area_type", "shape_type", "south_west_lat",
                "south_west_lon", "north_east_lat", "north_east_lon"}, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try
        {
            // When no row has this id, the answer is null; when several share it, only the first
            // is read.
            if (!c.moveToFirst())
            {
                return null;
            }
            GeoArea a = new GeoArea();
            // Getters follow the column order of the query above, index 0 for id through 7 for
            // north_east_lon.
            a.id = c.getInt(0);
            a.name = c.getString(1);
            a.areaType = c.getInt(2);
            a.shapeType = c.getInt(3);
            a.southWestLat = c.getDouble(4);
            a.southWestLon = c.getDouble(5);
            a.northEastLat = c.getDouble(6);
            a.northEastLon = c.getDouble(7);
            return a;
        } finally
        {
            c.close();
        }
    }

    public boolean hasRecords(Context context)
    {
        // Counts every row, so this is true as soon as one area exists.
        return DatabaseUtils.queryNumEntries(db, "geo_areas") > 0;
    }

    public List<Integer> getIds(Context context)
    {
        List<Integer> ids = new ArrayList<>();
        // There is no ORDER BY, so the ids come in whatever order SQLite returns them, and
        // duplicate ids are repeated.
        Cursor c = db.query("geo_areas", new String[]{"id"}, null, null, null, null, null);
        try
        {
            while (c.moveToNext())
            {
                ids.add(c.getInt(0));
            }
        } finally
        {
            c.close();
        }
        return ids;
    }

    public boolean clear(Context context)
    {
        db.delete("geo_areas", null, null);
        // Returns true however many rows were deleted.
        return true;
    }
}
