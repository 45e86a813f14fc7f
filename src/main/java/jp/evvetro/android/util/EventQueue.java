package jp.evvetro.android.util;

import android.content.Context;
import android.os.Build;

import okhttp3.Request;

/**
 * Headers that every SDK request carries.
 */
public final class EventQueue {

    private EventQueue() {
    }

    /**
     * Adds the User-Agent of the app and device: "package/version (Android release; model)".
     */
    public static void applyHeaders(final Context context, final Request.Builder builder) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.getMessage();
        }
        builder.header("User-Agent", context.getPackageName() + "/" + (version == null ? "" : version)
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
    }
}
