/*
 * Wraps the server's app config as a map of key to text and reads each setting from it: numbers
 * through getInt, flags through getBoolean, and the creation stamp as raw text. getSettingStateMap
 * classifies each of the 32 listed keys as set, null or absent, so a caller can decide per key
 * whether to replace, drop or keep its stored value. The map given to the constructor is kept by
 * reference, so later changes to it show through the getters.
 */
package jp.evvetro.android.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The app config of the server (app_config.json) as its key/value text. Each known key has a
 * state: set, set to null (the stored value is dropped), or absent (the stored value stays).
 */
public class AppConfig {

    /**
     * SET_VALUE means a real value was sent, NULL_VALUE an explicit null, NOT_SET that the key was
     * missing from the config.
     */
    public enum SettingState {
        SET_VALUE,
        NULL_VALUE,
        NOT_SET
    }

    /**
     * Only these keys appear in the state map; a key present in the values but missing here is
     * never reported.
     */
    private static final String[] KEYS = {
            "status_code", "created", "s3_list_update_interval", "geoarea_detect_limit",
            "beacon_detect_limit", "to_be_location_log_wifi_rssi_threshold", "send_log_interval", "cache_log_lifetime",
            "vl_area_get_interval", "vl_log_send_interval", "loc_accuracy", "loc_timestamp",
            "stop", "beacon_stop", "geoarea_stop", "wifi_stop",
            "time_push_stop", "ppm2_error", "polygon_enable", "ppm2_ibeacon_visit",
            "ppm2_ibeacon_tag_visit", "ppm2_ppbeacon_visit", "ppm2_ppbeacon_tag_visit", "ppm2_location",
            "to_be_location", "ppm2_wifi_visit", "ppm2_wifi_tag_visit", "ppm2_wifi_detect",
            "vl_user", "vl_area", "vl_error", "vl_area_update",
    };

    private final Map<String, String> values;

    public AppConfig(HashMap<String, String> values) {
        // A null map becomes empty, so every key reads as NOT_SET and the getters return 0, false
        // or null.
        this.values = (values != null) ? values : new HashMap<String, String>();
    }

    public HashMap<String, SettingState> getSettingStateMap() {
        HashMap<String, SettingState> map = new HashMap<>();
        for (String key : KEYS) {
            if (!values.containsKey(key)) {
                map.put(key, SettingState.NOT_SET);
            } else if (values.get(key) == null || "null".equals(values.get(key))) {
                map.put(key, SettingState.NULL_VALUE);
            } else {
                map.put(key, SettingState.SET_VALUE);
            }
        }
        return map;
    }

    private int getInt(String key) {
        try {
            // Parsed as a double, then truncated toward zero: "300" gives 300 and "2.9" gives 2,
            // and values past the int range saturate, e.g. "1e10" gives 2147483647. A missing key
            // or non-numeric text throws and yields 0, which cannot be told apart from a real 0.
            return (int) Double.parseDouble(values.get(key));
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean getBoolean(String key) {
        String value = values.get(key);
        // Only "true" in any letter case gives true; null, "1" or "yes" all give false.
        return Boolean.parseBoolean(value);
    }

    public String getCreated() {
        // Raw text, null when the key is absent or set to a Java null.
        return values.get("created");
    }

    public int getStatusCode() {
        return getInt("status_code");
    }

    public int getS3ListUpdateInterval() {
        return getInt("s3_list_update_interval");
    }

    public int getGeoareaDetectLimit() {
        return getInt("geoarea_detect_limit");
    }

    public int getBeaconDetectLimit() {
        return getInt("beacon_detect_limit");
    }

    public int getToBeLocationLogWifiRssiThreshold() {
        return getInt("to_be_location_log_wifi_rssi_threshold");
    }

    public int getSendLogInterval() {
        return getInt("send_log_interval");
    }

    public int getCacheLogLifetime() {
        return getInt("cache_log_lifetime");
    }

    public int getVlAreaGetInterval() {
        return getInt("vl_area_get_interval");
    }

    public int getVlLogSendInterval() {
        return getInt("vl_log_send_interval");
    }

    public int getLocAccuracy() {
        return getInt("loc_accuracy");
    }

    public int getLocTimestamp() {
        return getInt("loc_timestamp");
    }

    public boolean isStop() {
        return getBoolean("stop");
    }

    public boolean isBeaconStop() {
        return getBoolean("beacon_stop");
    }

    public boolean isGeoareaStop() {
        return getBoolean("geoarea_stop");
    }

    public boolean isWifiStop() {
        return getBoolean("wifi_stop");
    }

    public boolean isTimePushStop() {
        return getBoolean("time_push_stop");
    }

    public boolean isPpm2Error() {
        return getBoolean("ppm2_error");
    }

    public boolean isPolygonEnable() {
        return getBoolean("polygon_enable");
    }

    public boolean isPpm2IbeaconVisit() {
        return getBoolean("ppm2_ibeacon_visit");
    }

    public boolean isPpm2IbeaconTagVisit() {
        return getBoolean("ppm2_ibeacon_tag_visit");
    }

    public boolean isPpm2PpbeaconVisit() {
        return getBoolean("ppm2_ppbeacon_visit");
    }

    public boolean isPpm2PpbeaconTagVisit() {
        return getBoolean("ppm2_ppbeacon_tag_visit");
    }

    public boolean isPpm2Location() {
        return getBoolean("ppm2_location");
    }

    public boolean isToBeLocation() {
        return getBoolean("to_be_location");
    }

    public boolean isPpm2WifiVisit() {
        return getBoolean("ppm2_wifi_visit");
    }

    public boolean isPpm2WifiTagVisit() {
        return getBoolean("ppm2_wifi_tag_visit");
    }

    public boolean isPpm2WifiDetect() {
        return getBoolean("ppm2_wifi_detect");
    }

    public boolean isVlUser() {
        return getBoolean("vl_user");
    }

    public boolean isVlArea() {
        return getBoolean("vl_area");
    }

    public boolean isVlError() {
        return getBoolean("vl_error");
    }

    public boolean isVlAreaUpdate() {
        return getBoolean("vl_area_update");
    }
}
