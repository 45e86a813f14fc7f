/*
 * Copies every entry of the "pp_user_segments" preferences file into a new map of String keys and
 * values, giving an empty map for a null Context.
 */
package jp.evvetro.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class UserSegmentPrefs {

    //////////////////////////////////////////////////////////////////////
    // getter
    //////////////////////////////////////////////////////////////////////

    public static HashMap<String, String> getUserSegments(Context context) {
        final SharedPreferences data;
        final HashMap<String, String> userSegmentMap = new HashMap<String, String>();

        if (null == context || TextUtils.isEmpty("pp_user_segments")) {
            return userSegmentMap;
        }

        data = context.getSharedPreferences("pp_user_segments",
                Context.MODE_PRIVATE);

        // セグメントをMapに格納
        Map<String, ?> allEntries = data.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet() ) {
            // Each stored value must be a String; any other stored type makes this cast throw
            // ClassCastException.
            userSegmentMap.put(entry.getKey(), (String)entry.getValue());
        }

        // The map is a fresh copy, so changing it leaves the stored segments untouched.
        return userSegmentMap;
    }
}
