package jp.evvetro.android.util;

import org.json.JSONObject;

import java.util.Map;

/**
 * Text helpers for session records and list data.
 */
public final class CoordinateParser {

    /**
     * The map as compact JSON, values as strings, e.g. {"geo_area_id":"12"}. Slashes stay as they
     * are, so a stored time such as 2020/01/02 is found in the line as written.
     */
    public static String toJson(Map<String, String> map) {
        return new JSONObject(map).toString().replace("\\/", "/");
    }

    /** str split around regex; an empty array for null. */
    public static String[] split(String str, String regex) {
        if (str == null) {
            return new String[0];
        }
        return str.split(regex);
    }

    /** A latitude or longitude given as text; 0 when it is not a number. */
    public static double parseCoordinate(String str) {
        try {
            return Double.parseDouble(str.trim());
        } catch (Exception e) {
            return 0.0;
        }
    }
}
