package sdk.core.lib.checkin.geofence;

import sdk.core.lib.common.ApiRequestTask;
import sdk.internal.core.database.GeofenceDbHelper;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.selneza.gci_sdk.checkin.GCIConstant;

/**
 * ジオフェンス一覧APIの応答を gci_geofences に保存し、最終更新時間を記録する
 */
public class GeofenceCallback extends ApiRequestTask.ApiResponseHandler {
    public Context context;

    public GeofenceCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onPostCompleted(JSONObject response) {
        JSONArray geofences = response.optJSONArray("geofences");
        if (geofences == null) {
            return;
        }
        String createdAt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
        GeofenceDbHelper helper = new GeofenceDbHelper(context);
        helper.open();
        try {
            helper.database.beginTransaction();
            helper.database.delete("gci_geofences", null, null);
            for (int i = 0; i < geofences.length(); i++) {
                JSONObject geofence = geofences.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("shop_id", geofence.optString(GCIConstant.SHOP_ID));
                values.put("lat", geofence.optDouble(GCIConstant.LAT));
                values.put("lon", geofence.optDouble(GCIConstant.LON));
                values.put("radius", geofence.optDouble("radius"));
                values.put("created_at", createdAt);
                helper.database.insert("gci_geofences", null, values);
            }
            helper.database.setTransactionSuccessful();
        } finally {
            helper.database.endTransaction();
            helper.close();
        }
        context.getSharedPreferences("gci", Context.MODE_PRIVATE).edit()
                .putLong("geofence_update_time", new Date().getTime()).apply();
    }

    @Override
    public void onPostFailed(JSONObject response) {
    }

    @Override
    public void onOtherFailed(JSONObject response) {
    }
}
