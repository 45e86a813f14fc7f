/*
 * Reads, adds and deletes tag rows that link a beacon key to a tag id, name and type.
 * selectByColumn checks the column name before building its WHERE clause. insertTags writes rows
 * one at a time. delete removes every tag of one type.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.model.BeaconTag;

/**
 * Rows of the beacon_tags table: the tags of iBeacons and PP beacons, by beacon key
 * (_beacon_data_id) and tag id (_beacon_tag_id).
 */
public final class BeaconTagDao
{
    private final SQLiteDatabase db;

    public BeaconTagDao(SQLiteDatabase db)
    {
        this.db = db;
    }

    /** @param column _beacon_data_id or _beacon_tag_id */
    public List<BeaconTag> selectByColumn(String column, String value)
    {
        // The column name is concatenated into the SQL, so only these two names are accepted; any
        // other throws IllegalArgumentException before the query runs.
        if (!"_beacon_data_id".equals(column) && !"_beacon_tag_id".equals(column))
        {
            throw new IllegalArgumentException(column);
        }
        List<BeaconTag> list = new ArrayList<>();
        Cursor c = db.query("beacon_tags", new String[]{"_beacon_data_id", "_beacon_tag_id", "tag_name", "tag_type"},
                column + " = ?", new String[]{String.valueOf(value)}, null, null, null);
        try
        {
            while (c.moveToNext())
            {
                BeaconTag t = new BeaconTag();
                t.key = c.getString(0);
                t.tagId = c.getString(1);
                t.tagName = c.getString(2);
                t.tagType = c.getString(3);
                list.add(t);
            }
        } finally
        {
            c.close();
        }
        return list;
    }

    public void insertTags(List<BeaconTag> tags)
    {
        for (BeaconTag t : tags)
        {
            ContentValues v = new ContentValues();
            v.put("_beacon_data_id", t.key);
            v.put("_beacon_tag_id", t.tagId);
            v.put("tag_name", t.tagName);
            v.put("tag_type", t.tagType);
            // A failed insert throws and stops the loop, and the earlier rows remain.
            db.insertOrThrow("beacon_tags", null, v);
        }
    }

    /** Deletes the tags of one type ("p": the PP beacon list's tags). */
    public int delete(String tagType)
    {
        // Returns the number of rows removed, which is 0 when no tag has this type.
        return db.delete("beacon_tags", "tag_type = ?", new String[]{String.valueOf(tagType)});
    }
}
