/*
 * Opens pp_event.db at version 1, creating the events table on first open, and keeps one helper
 * per application context.
 */
package jp.evvetro.android.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Event log database (EventStore).
 */
public final class EventDbHelper extends SQLiteOpenHelper {

    private static EventDbHelper instance;
    private final Context appContext;

    private EventDbHelper(Context context) {
        super(context, "pp_event.db", null, 1);
        this.appContext = context;
    }

    /**
     * Returns the cached helper, or a new one when the application context differs. A null context
     * never creates a helper, so it returns null before the first real call.
     */
    public static synchronized EventDbHelper getInstance(Context context) {
        // a new application (a new process) gets its own helper
        if (context != null && (instance == null || instance.appContext != context.getApplicationContext())) {
            instance = new EventDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT _id gives the order that LogDao sorts by, and created holds the text
        // dates it compares.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_name TEXT, payload TEXT, created TEXT)");
    }

    /**
     * This is empty, so raising the version above 1 changes no schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
