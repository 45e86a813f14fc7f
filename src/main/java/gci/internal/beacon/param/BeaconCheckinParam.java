/*
 * Fills the public fields from a JSON object string, mapping each snake_case key to one field.
 */
package gci.internal.beacon.param;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ビーコンチェックインパラメータ（チェックイン権利のJSONから）
 */
public class BeaconCheckinParam {
    public String shopId;
    public String point;
    public String shopName;
    public String onetimeToken;
    public String beaconId;
    public String beaconNotifyTime;
    public String mid;

    public void parse(String json) {
        try {
            // Only this constructor can throw, because optString does not. On malformed JSON all
            // seven fields therefore keep their previous values.
            JSONObject obj = new JSONObject(json);
            // A missing key gives null; a number value comes back as its text.
            shopId = obj.optString("shop_id", null);
            point = obj.optString("point", null);
            shopName = obj.optString("shop_name", null);
            onetimeToken = obj.optString("onetime_token", null);
            beaconId = obj.optString("beacon_id", null);
            beaconNotifyTime = obj.optString("beacon_notify_time", null);
            mid = obj.optString("mid", null);
        } catch (JSONException ignored) {
        }
    }
}
