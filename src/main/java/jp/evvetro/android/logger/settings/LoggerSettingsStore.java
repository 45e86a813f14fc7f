/*
 * Reads and writes logger settings as strings, one preferences file per type named pp_logger_ plus
 * the type (for example pp_logger_sys); load returns a snapshot map and save changes one key.
 */
package jp.evvetro.android.logger.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * ロガー設定の保存先。種別（sys / cfg / userdata）ごとに SharedPreferences を分ける。
 */
public final class LoggerSettingsStore {

    private static final String PREFS_PREFIX = "pp_logger_";

    private LoggerSettingsStore() {
    }

    private static SharedPreferences prefs(Context context, String type) {
        return context.getSharedPreferences(PREFS_PREFIX + type, Context.MODE_PRIVATE);
    }

    /**
     * Whether a sys value is stored for the key.
     */
    public static boolean isSet(Context context, String key) {
        // Only the sys file is checked, whatever type a value may have been saved under.
        return prefs(context, "sys").contains(key);
    }

    public static HashMap<String, String> load(Context context, String type) {
        HashMap<String, String> hash = new HashMap<String, String>();
        // Values of any stored type become text through String.valueOf, so a stored Boolean true
        // loads as "true"; entries with a null value are left out.
        for (Map.Entry<String, ?> entry : prefs(context, type).getAll().entrySet()) {
            if (entry.getValue() != null) {
                hash.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return hash;
    }

    /**
     * A null value removes the key.
     */
    public static void save(Context context, String type, String key, String value) {
        SharedPreferences.Editor editor = prefs(context, type).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // commit writes synchronously before the method returns.
        editor.commit();
    }
}
