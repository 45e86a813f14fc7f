package jp.evvetro.android.events;

import android.content.Context;

/**
 * location log: up to 24 points as "time,mesh" joined with "_", and the raw points when detailed
 * location is on
 */
public final class LocationPayload extends BaseRequest {

    private final String bulk;
    private final String detail;

    public LocationPayload(final Context context, final String bulk, final String detail) {
        super(context);
        this.bulk = bulk;
        this.detail = detail;
    }

    @Override
    protected final String getLogType() {
        return "location";
    }

    @Override
    protected final void appendParams() {
        uriBuilder.appendQueryParameter("cp_act", "location")
                .appendQueryParameter("loc", bulk);
        if (detail != null && !detail.isEmpty()) {
            uriBuilder.appendQueryParameter("detail", detail);
        }
    }
}
