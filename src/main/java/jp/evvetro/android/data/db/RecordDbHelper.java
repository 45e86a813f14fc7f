/*
 * Creates and opens the error record database with one records table. getInstance keeps one helper
 * per application context and replaces it when the context differs.
 */
package jp.evvetro.android.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Error record database (RecordStore).
 */
public final class RecordDbHelper extends SQLiteOpenHelper {

    private static RecordDbHelper instance;
    private final Context appContext;

    private RecordDbHelper(Context context) {
        // Version 1 with an empty onUpgrade, so a version bump would leave records as created.
        super(context, "pp_record.db", null, 1);
        this.appContext = context;
    }

    public static synchronized RecordDbHelper getInstance(Context context) {
        // a new application (a new process) gets its own helper
        if (context != null && (instance == null || instance.appContext != context.getApplicationContext())) {
            instance = new RecordDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses ids, so deleted records never lend their id to a new one.
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, record_key TEXT, content TEXT, created TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
