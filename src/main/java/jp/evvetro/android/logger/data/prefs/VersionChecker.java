/*
 * Tracks whether the stored logger version differs from LOGGER_VERSION in the pp_logger_version
 * preferences file; isVersionChanged reads it, and resetVersionFlag writes or clears it.
 */
package jp.evvetro.android.logger.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import jp.evvetro.android.logger.PPLoggerConstants;

/**
 * 保存済みのロガーバージョンと現在のバージョンを比べる。
 */
public final class VersionChecker {

    private final SharedPreferences prefs;

    public VersionChecker(Context context) {
        prefs = context.getSharedPreferences("pp_logger_version", Context.MODE_PRIVATE);
    }

    public boolean isVersionChanged() {
        // A missing entry reads as null, which never equals the constant, so a first run counts as
        // changed.
        return !PPLoggerConstants.LOGGER_VERSION.equals(
                prefs.getString(PPLoggerConstants.KEY_LOGGER_VERSION, null));
    }

    /**
     * false records the current version, true forgets it so the next check sees a change.
     */
    public void resetVersionFlag(boolean changed) {
        if (changed) {
            prefs.edit().remove(PPLoggerConstants.KEY_LOGGER_VERSION).commit();
        } else {
            prefs.edit().putString(PPLoggerConstants.KEY_LOGGER_VERSION, PPLoggerConstants.LOGGER_VERSION).commit();
        }
    }
}
