/*
 * Reads and writes iBeacon rows through the given SQLiteDatabase. Both readers go through query,
 * which turns each cursor row into a BeaconData by column position. find narrows the rows to one
 * uuid, major and minor, and findAll takes every row. insertAll adds rows one at a time, and
 * deleteAll empties the table.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.model.BeaconData;

/**
 * Rows of the beacons table (iBeacons), addressed by uuid, major and minor.
 */
public final class BeaconDao
{
    /**
     * query reads these columns by index 0 to 3, so reordering this array changes which field each
     * value lands in.
     */
    private static final String[] COLUMNS = {"uuid", "major", "minor", "beacon_name"};

    private final SQLiteDatabase db;

    public BeaconDao(SQLiteDatabase db)
    {
        this.db = db;
    }

    public BeaconData find(String uuid, String major, String minor)
    {
        List<BeaconData> list = query("uuid = ? AND major = ? AND minor = ?", new String[]{uuid, major, minor});
        // The table has no key, so several rows can share uuid, major and minor; only the first
        // row the cursor returns is used.
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean hasRecords()
    {
        return DatabaseUtils.queryNumEntries(db, "beacons") > 0;
    }

    public void insertAll(List<BeaconData> beacons)
    {
        for (BeaconData b : beacons)
        {
            ContentValues v = new ContentValues();
            v.put("uuid", b.uuid);
            v.put("major", b.major);
            v.put("minor", b.minor);
            v.put("beacon_name", b.beaconName);
            // insertOrThrow throws on failure, which ends the loop; rows inserted before it stay
            // unless the caller wrapped the call in a transaction.
            db.insertOrThrow("beacons", null, v);
        }
    }

    public void deleteAll()
    {
        db.delete("beacons", null, null);
    }

    public List<BeaconData> findAll()
    {
        return query(null, null);
    }

    private List<BeaconData> query(String where, String[] args)
    {
        List<BeaconData> list = new ArrayList<>();
        Cursor c = db.query("beacons", COLUMNS, where, args, null, null, null);
        try
        {
            while (c.moveToNext())
            {
                BeaconData b = new BeaconData();
                b.uuid = c.getString(0);
                b.major = c.getInt(1);
                b.minor = c.getInt(2);
                b.beaconName = c.getString(3);
                list.add(b);
            }
        } finally
        {
            // Closing in finally frees the cursor even when a getter throws.
            c.close();
        }
        return list;
    }
}
