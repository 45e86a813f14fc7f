/*
 * Opens pp_profile.db at version 1 with the file-list and stored-file tables. One helper is kept
 * per application context, and a null context returns the cached one or null.
 */
package jp.evvetro.android.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * S3 file list and the entries of the files fetched (ProfileStore).
 */
public final class ProfileDbHelper extends SQLiteOpenHelper {

    private static ProfileDbHelper instance;
    private final Context appContext;

    private ProfileDbHelper(Context context) {
        super(context, "pp_profile.db", null, 1);
        this.appContext = context;
    }

    public static synchronized ProfileDbHelper getInstance(Context context) {
        // a new application (a new process) gets its own helper
        if (context != null && (instance == null || instance.appContext != context.getApplicationContext())) {
            instance = new ProfileDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key, so the list is replaced only by clearing it first.
        db.execSQL("CREATE TABLE file_list (path TEXT, last_modified TEXT, size TEXT)");
        // name is not unique, and StoredFileDao.findByKey takes the row with the lowest _id for a
        // name.
        db.execSQL("CREATE TABLE stored_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT, last_modified TEXT, size TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
