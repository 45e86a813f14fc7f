package sdk.core.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sdk.internal.core.database.CheckinDbHelper;

/**
 * チェックイン権利（ビーコンチェックインAPIの応答）の保存先。GCI.getCheckinDataSet が読む。
 */
public class OfflineStore {
    public CheckinDbHelper helper;

    public OfflineStore(Context context) {
        helper = new CheckinDbHelper(context);
    }

    public void open() {
        helper.open();
    }

    public void save(String json) throws Exception {
        ContentValues values = new ContentValues();
        values.put("onetime_token", new JSONObject(json).optString("onetime_token"));
        values.put("json", json);
        values.put("created_at", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()));
        helper.database.insert("checkin", null, values);
    }

    /**
     * @return 最新のチェックイン権利。なければnull
     */
    public String load() {
        try (Cursor cursor = helper.database.query("checkin", new String[]{"json"}, null, null, null, null, "_id DESC", "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void remove(String onetimeToken) {
        helper.database.delete("checkin", "onetime_token = ?", new String[]{String.valueOf(onetimeToken)});
    }

    public void close() {
        helper.close();
    }
}
