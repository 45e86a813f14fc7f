/*
 * Stores Wi-Fi places in one table and their tags in a second, linked by place id. insertAll
 * writes each place and then its tags. find reads the places matching each value and loads their
 * tags from place_tags with findTags. countInRanges builds a latitude and longitude filter from
 * the ranges, with each bound passed as a query argument. clear empties both tables.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.data.model.PlaceRecord;
import jp.evvetro.android.data.model.TagEntry;

/**
 * Rows of the places table (Wi-Fi places of the Wi-Fi list) and of place_tags, their tags.
 */
public final class PlaceDao {

    /**
     * find reads values by index 0 to 6, so the order here decides which PlaceRecord field each
     * value fills.
     */
    private static final String[] COLUMNS = {"id", "wifi_uuid", "bssid", "name", "latitude", "longitude", "visibility"};

    private final SQLiteDatabase db;

    public PlaceDao(SQLiteDatabase db) {
        this.db = db;
    }

    public void insertAll(List<PlaceRecord> records) {
        for (PlaceRecord p : records) {
            ContentValues v = new ContentValues();
            v.put("id", p.id);
            v.put("wifi_uuid", p.wifiUuid);
            v.put("bssid", p.bssid);
            v.put("name", p.name);
            v.put("latitude", p.latitude);
            v.put("longitude", p.longitude);
            v.put("visibility", p.visibility);
            // The place row goes in before its tags; an insert failure throws and ends the whole
            // loop.
            db.insertOrThrow("places", null, v);
            // A place with null tags gets no tag rows; an empty list does the same.
            if (p.tags == null)
                continue;
            for (TagEntry t : p.tags) {
                ContentValues tv = new ContentValues();
                tv.put("wifi_id", t.wifiId);
                tv.put("tag_id", t.tagId);
                tv.put("tag_name", t.tagName);
                // Each tag row stores its own wifiId as written, so it is linked to a place only
                // if that value equals the place's id.
                db.insertOrThrow("place_tags", null, tv);
            }
        }
    }

    public void clear() {
        db.delete("places", null, null);
        // Places and their tags are cleared together so no tag row is left without its place.
        db.delete("place_tags", null, null);
    }

    /** Places by id, keyed by id. */
    public HashMap<String, PlaceRecord> findByIds(List<String> ids) {
        return find("id", ids);
    }

    /** Places by BSSID, keyed by BSSID. */
    public HashMap<String, PlaceRecord> findByKeys(List<String> keys) {
        return find("bssid", keys);
    }

    /** Places whose latitude lies in one of latRanges and whose longitude lies in one of lngRanges. */
    public Long countInRanges(List<Pair<Double, Double>> latRanges, List<Pair<Double, Double>> lngRanges) {
        List<String> args = new ArrayList<>();
        // For one latitude range (35.0, 35.1) and two longitude ranges, this gives (latitude
        // BETWEEN ? AND ?) AND (longitude BETWEEN ? AND ? OR longitude BETWEEN ? AND ?); both
        // lists must be non-empty, or an empty pair of parentheses remains.
        String where = "(" + ranges("latitude", latRanges, args) + ") AND (" + ranges("longitude", lngRanges, args) + ")";
        return DatabaseUtils.queryNumEntries(db, "places", where, args.toArray(new String[0]));
    }

    public Boolean hasRows() {
        return DatabaseUtils.queryNumEntries(db, "places") > 0;
    }

    public Long count() {
        return DatabaseUtils.queryNumEntries(db, "places");
    }

    private static String ranges(String column, List<Pair<Double, Double>> ranges, List<String> args) {
        StringBuilder sb = new StringBuilder();
        for (Pair<Double, Double> r : ranges) {
            if (sb.length() > 0)
                sb.append(" OR ");
            sb.append(column).append(" BETWEEN ? AND ?");
            // Arguments go in placeholder order; BETWEEN includes both ends and matches nothing
            // when first exceeds second.
            args.add(String.valueOf(r.first));
            args.add(String.valueOf(r.second));
        }
        return sb.toString();
    }

    /**
     * Runs one query per value; each map key is the requested value, so when several rows match
     * one value, the last one read replaces the others, and values with no row are left out.
     */
    private HashMap<String, PlaceRecord> find(String column, List<String> values) {
        HashMap<String, PlaceRecord> map = new HashMap<>();
        for (String value : values) {
            Cursor c = db.query("places", COLUMNS, column + " = ?", new String[]{String.valueOf(value)}, null, null, null);
            try {
                while (c.moveToNext()) {
                    PlaceRecord p = new PlaceRecord();
                    p.id = c.getString(0);
                    p.wifiUuid = c.getString(1);
                    p.bssid = c.getString(2);
                    p.name = c.getString(3);
                    p.latitude = c.getString(4);
                    p.longitude = c.getString(5);
                    p.visibility = c.getString(6);
                    // Each place row triggers one more query, on place_tags, for that place's
                    // tags.
                    p.tags = findTags(p.id);
                    map.put(value, p);
                }
            } finally {
                c.close();
            }
        }
        return map;
    }

    private List<TagEntry> findTags(String wifiId) {
        List<TagEntry> tags = new ArrayList<>();
        Cursor c = db.query("place_tags", new String[]{"wifi_id", "tag_id", "tag_name"}, "wifi_id = ?",
                new String[]{String.valueOf(wifiId)}, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                TagEntry t = new TagEntry();
                t.wifiId = c.getString(0);
                t.tagId = c.getString(1);
                t.tagName = c.getString(2);
                tags.add(t);
            }
        } finally {
            c.close();
        }
        return tags;
    }
}
