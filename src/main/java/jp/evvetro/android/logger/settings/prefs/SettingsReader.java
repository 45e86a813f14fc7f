/*
 * Reads the uuid string from the tccm.cfg preferences file and fails when it was never stored.
 */
package jp.evvetro.android.logger.settings.prefs;

import android.content.Context;

/**
 * Reads the stored (shifted) device id that UuidStore writes.
 */
public final class SettingsReader {

    private final Context context;

    public SettingsReader(Context context) {
        this.context = context;
    }

    public String readCryptId() throws Exception {
        String id = context.getSharedPreferences("tccm.cfg", Context.MODE_PRIVATE).getString("uuid", null);
        // An absent id is thrown as an error instead of returned as null, so callers must catch
        // it.
        if (id == null) {
            throw new IllegalStateException("no id");
        }
        return id;
    }
}
