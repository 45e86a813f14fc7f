/*
 * Builds the geo service start log: BaseRequest's common values plus a cp_proximity of
 * servicestart_geo, the OS release and the device model.
 */
package jp.evvetro.android.events;

import android.content.Context;
import android.os.Build;

/**
 * geo-area service start log
 */
public final class GeoStartPayload extends BaseRequest {

    public GeoStartPayload(final Context context) {
        super(context);
    }

    @Override
    protected final String getLogType() {
        // DetailPayload uses the same log type, and cp_proximity tells the two apart.
        return "geoarea_proximity";
    }

    @Override
    protected final void appendParams() {
        uriBuilder.appendQueryParameter("cp_proximity", "servicestart_geo")
                .appendQueryParameter("cp_os", Build.VERSION.RELEASE)
                .appendQueryParameter("cp_ter", Build.MODEL);
    }
}
