/*
 * Defines gci_nfc.db at version 1, with an nfc table that pairs a tag ID with a shop ID and a
 * creation time.
 */
package sdk.internal.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * NFCチェックインログ
 */
public class NfcDbHelper extends SQLiteOpenHelper {

    public NfcDbHelper(Context context) {
        super(context, "gci_nfc.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE nfc (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_id TEXT, shop_id TEXT, created_at TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * This static factory returns a new helper typed as a plain SQLiteOpenHelper, so callers see
     * only the base class's API.
     */
    public static SQLiteOpenHelper create(Context context) {
        return new NfcDbHelper(context);
    }
}
