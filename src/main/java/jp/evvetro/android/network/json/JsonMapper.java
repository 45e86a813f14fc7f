package jp.evvetro.android.network.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * JSON of the API and S3 answers as plain strings: the top level of an object as a map (nested
 * objects and arrays as their JSON text, JSON null as null), an array as a string array.
 */
public final class JsonMapper {

    public static HashMap<String, String> toMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, (value == null || value == JSONObject.NULL) ? null : value.toString());
        }
        return map;
    }

    public static String[] toStringArray(JSONArray array) {
        String[] values = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            values[i] = (value == null || value == JSONObject.NULL) ? null : value.toString();
        }
        return values;
    }
}
