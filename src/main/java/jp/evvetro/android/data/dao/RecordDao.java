/*
 * Keeps error records for upload. insert builds the record text as a query string, stores it with
 * a key made from the error message and detail, and stamps it with the time of insertion.
 * countByKey finds a stored record with the same key, findAll returns every record's text in id
 * order, and the delete methods remove records by id, by age or all at once.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.data.entity.RecordEntry;
import jp.evvetro.android.db.entity.LogEntity;
import jp.evvetro.android.util.DateUtil;

/**
 * Rows of the records table: the record as upload text (a query string), its key (the error
 * message, plus a newline and the detail when there is one) and its creation time.
 */
public final class RecordDao
{
    private final SQLiteDatabase db;

    public RecordDao(SQLiteDatabase db)
    {
        this.db = db;
    }

    /** @return the id of a record with this key, or 0 when there is none. */
    public Integer countByKey(String key)
    {
        // Ordered by _id with limit 1, so the lowest matching id is returned; 0 cannot be a real
        // id because AUTOINCREMENT numbering starts at 1.
        Cursor c = db.query("records", new String[]{"_id"}, "record_key = ?", new String[]{key}, null, null, "_id", "1");
        try
        {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally
        {
            c.close();
        }
    }

    public List<LogEntity> findAll()
    {
        List<LogEntity> list = new ArrayList<>();
        Cursor c = db.query("records", new String[]{"_id", "content"}, null, null, null, null, "_id");
        try
        {
            while (c.moveToNext())
            {
                LogEntity e = new LogEntity();
                e.id = c.getLong(0);
                e.content = c.getString(1);
                list.add(e);
            }
        } finally
        {
            c.close();
        }
        return list;
    }

    public long insert(RecordEntry entry)
    {
        String key = entry.errorMessage;
        if (entry.errorDetail != null)
        {
            // For message "Timeout" and detail "read", the key is "Timeout" plus a newline plus
            // "read"; with a null detail it is just "Timeout".
            key = key + "\n" + entry.errorDetail;
        }
        // The builder has no scheme or path, so the text is the percent-encoded query string, with
        // parameters in this fixed order.
        Uri.Builder b = new Uri.Builder()
                .appendQueryParameter("platform_version", entry.platformVersion)
                .appendQueryParameter("nonce", entry.nonce)
                .appendQueryParameter("sdk_version", entry.sdkVersion)
                .appendQueryParameter("app_id", entry.appId)
                .appendQueryParameter("app_version", entry.appVersion)
                .appendQueryParameter("time", entry.time)
                .appendQueryParameter("date", entry.date)
                .appendQueryParameter("os_version", entry.osVersion)
                .appendQueryParameter("error_code", entry.errorCode)
                .appendQueryParameter("error_message", entry.errorMessage)
                .appendQueryParameter("error_detail", entry.errorDetail)
                .appendQueryParameter("class_name", entry.className)
                .appendQueryParameter("method_name", entry.methodName)
                .appendQueryParameter("line_number", entry.lineNumber)
                .appendQueryParameter("stack_trace", entry.stackTrace)
                .appendQueryParameter("thread_name", entry.threadName)
                .appendQueryParameter("process_name", entry.processName)
                .appendQueryParameter("device_model", entry.deviceModel)
                .appendQueryParameter("manufacturer", entry.manufacturer)
                .appendQueryParameter("network_type", entry.networkType)
                .appendQueryParameter("carrier", entry.carrier)
                .appendQueryParameter("latitude", entry.latitude)
                .appendQueryParameter("longitude", entry.longitude);
        ContentValues values = new ContentValues();
        values.put("record_key", key);
        values.put("content", b.build().toString());
        // The pattern is fixed-width and zero-padded, so comparing these strings as text puts them
        // in time order, which deleteByKey relies on.
        values.put("created", DateUtil.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss.SSS"));
        // Returns the new row id, or -1 if the insert failed.
        return db.insert("records", null, values);
    }

    public int deleteById(int id)
    {
        // The int id is widened to long and goes through the same delete as deleteByRowId.
        return deleteByRowId(id);
    }

    public int deleteByRowId(long rowId)
    {
        // _id is the primary key, so the result is 0 or 1.
        return db.delete("records", "_id = ?", new String[]{String.valueOf(rowId)});
    }

    public Integer count()
    {
        // queryNumEntries returns a long, and the cast cuts it to int.
        return (int) DatabaseUtils.queryNumEntries(db, "records");
    }

    /**
     * The daily clean-up passes a date (yyyy/MM/dd HH:mm:ss.SSS): records created before it go.
     */
    public int deleteByKey(String createdBefore)
    {
        // The comparison is on text, so the argument must use exactly the format of created to
        // give the right cut-off.
        return db.delete("records", "created < ?", new String[]{createdBefore});
    }

    public int deleteAll()
    {
        return db.delete("records", null, null);
    }
}
