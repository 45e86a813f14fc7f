/*
 * Builds a Wi-Fi detection event with log type "wifi_detect". The constructor copies the Wi-Fi
 * info map and keeps the detection time and location. appendParams sends the fixed act value, the
 * map as one JSON string, and the time and location only when they are non-null.
 */
package jp.evvetro.android.events;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * wifi検出 Request Class
 */
public final class WifiDetectRequest extends BaseRequest {

	/**
	 * wifi 情報(map)
	 */
	private HashMap<String, String> wifiInfo;

    /**
     * 検出時刻
     */
    private String detectTime;

    /**
     * 検出位置
     */
    private String detectLocation;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param wifiInfo Wifi情報(bssidなど)
	 * @param detectTime 検出時刻
	 * @param detectLocation 検出位置
	 */
	public WifiDetectRequest(
        final Context context,
        final HashMap<String, String> wifiInfo,
        final String detectTime,
        final String detectLocation) {
        super(context);
        // Copying the map means the caller's later changes do not reach this request. A null map
        // leaves the field null, and the JSON parameter is then omitted.
        if (wifiInfo != null) {
            this.wifiInfo = new HashMap<>(wifiInfo);
        }
        this.detectTime = detectTime;
        this.detectLocation = detectLocation;
	}

    @Override
    protected final String getLogType() {
        return "wifi_detect";
    }

	@Override
	protected final void appendParams() {
        uriBuilder.appendQueryParameter("cp_act", "wifi_detect");
        if (wifiInfo != null) {
            // Each map entry becomes a JSON member, so a map holding key "bssid" produces a string
            // such as {"bssid":"..."}.
            JSONObject json = new JSONObject(wifiInfo);
            uriBuilder.appendQueryParameter("cp_wifi_info_json", json.toString());
        }
        // Only null is treated as absent here, so empty strings are still appended.
        if (detectTime != null) {
            uriBuilder.appendQueryParameter("cp_detect_time", detectTime);
        }
        if (detectLocation != null) {
            uriBuilder.appendQueryParameter("cp_detect_location", detectLocation);
        }
	}
}
