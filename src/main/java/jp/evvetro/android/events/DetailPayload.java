/*
 * Builds the geo-area proximity log on top of BaseRequest's common values. proximity tells which
 * case is logged, and the area id, name, tag ids and session id are always added, while dwell is
 * added only for a non-zero value.
 */
package jp.evvetro.android.events;

import android.content.Context;

/**
 * geo-area at / inside / left log
 */
public final class DetailPayload extends BaseRequest {

    private final String geoAreaId;
    private final String name;
    private final String tagIds;
    private final String dwell;
    private final String sessionId;
    private final String proximity;

    public DetailPayload(final Context context, final String geoAreaId, final String name, final String tagIds,
                         final String dwell, final String sessionId, final String proximity) {
        super(context);
        this.geoAreaId = geoAreaId;
        this.name = name;
        this.tagIds = tagIds;
        this.dwell = dwell;
        this.sessionId = sessionId;
        this.proximity = proximity;
    }

    @Override
    protected final String getLogType() {
        return "geoarea_proximity";
    }

    @Override
    protected final void appendParams() {
        // Parameters appear in the query string in the order they are appended here.
        uriBuilder.appendQueryParameter("cp_proximity", proximity)
                .appendQueryParameter("cp_id", geoAreaId)
                .appendQueryParameter("cp_name", name)
                .appendQueryParameter("cp_tag_id", tagIds)
                .appendQueryParameter("cp_sessionid", sessionId);
        // A null dwell or the exact text "0" is left out, while any other text, even "00", is
        // sent.
        if (dwell != null && !"0".equals(dwell)) {
            uriBuilder.appendQueryParameter("cp_dwell", dwell);
        }
    }
}
