package sdk.core.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sdk.internal.core.database.BeaconLogDbHelper;

/**
 * ビーコンログ書き込み
 */
public class BeaconLogWriter {
    public Context context;
    public SQLiteDatabase database;

    public BeaconLogWriter(Context context) {
        this.context = context;
    }

    public void open() {
        database = new BeaconLogDbHelper(context).getWritableDatabase();
    }

    public void insert(String uuid, int major, int minor) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("created_at", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()));
        database.insert("beacon_log", null, values);
    }
}
