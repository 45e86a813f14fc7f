/*
 * Returns the vl_detail_loc_param string from the private tccm_logs.cfg preferences, or null when
 * context is null or nothing is stored there.
 */
package jp.evvetro.android.logger;

import android.content.Context;
import android.text.TextUtils;

public final class LoggerPrefs {

    public static String readLocationParam(Context context) {
        if (context == null || TextUtils.isEmpty("tccm_logs.cfg")
                || TextUtils.isEmpty("vl_detail_loc_param")) {
            return null;
        }
        return context.getSharedPreferences("tccm_logs.cfg", Context.MODE_PRIVATE)
                .getString("vl_detail_loc_param", null);
    }
}
