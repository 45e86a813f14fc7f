/*
 * Builds the notice log payload. BaseRequest.buildPayload writes the common values and then calls
 * appendParams, which adds the notice fields under cp_ names, adding the tag fields only when a
 * tag id is set. All fields are final and set once in the constructor.
 */
package jp.evvetro.android.events;

import android.content.Context;

/**
 * CLICK / IMP log of a notice
 */
public final class ClickEvent extends BaseRequest {

    private final String noticeId;
    private final String title;
    private final String message;
    private final String act;
    private final boolean tracked;
    private final String source;
    private final String tagKind;
    private final String tagId;
    private final String tagElementId;

    /**
     * @param act          "CLICK" or "IMP"
     * @param tracked      true when the notice is shown again until opened
     * @param source       "app" or "local"
     */
    public ClickEvent(final Context context, final String noticeId, final String title, final String message,
                      final String act, final boolean tracked, final String source, final String tagKind,
                      final String tagId, final String tagElementId) {
        super(context);
        this.noticeId = noticeId;
        this.title = title;
        this.message = message;
        this.act = act;
        this.tracked = tracked;
        this.source = source;
        this.tagKind = tagKind;
        this.tagId = tagId;
        this.tagElementId = tagElementId;
    }

    /**
     * This is the same value that is sent as cp_notice_id.
     */
    public String getLabel() {
        return noticeId;
    }

    @Override
    protected final String getLogType() {
        return "notice";
    }

    @Override
    protected final void appendParams() {
        // Uri.Builder encodes each value, so titles and messages with spaces or & keep the query
        // string intact. tracked is sent as "1" or "0".
        uriBuilder.appendQueryParameter("cp_act", act)
                .appendQueryParameter("cp_notice_id", noticeId)
                .appendQueryParameter("cp_title", title)
                .appendQueryParameter("cp_message", message)
                .appendQueryParameter("cp_source", source)
                .appendQueryParameter("cp_tracked", tracked ? "1" : "0");
        // Only tagId decides this; once it is set, cp_tag_kind and cp_tag_element_id are added as
        // well. For example, tagId "7" adds all three, and a null tagId adds none of them.
        if (tagId != null) {
            uriBuilder.appendQueryParameter("cp_tag_kind", tagKind)
                    .appendQueryParameter("cp_tag_id", tagId)
                    .appendQueryParameter("cp_tag_element_id", tagElementId);
        }
    }
}
