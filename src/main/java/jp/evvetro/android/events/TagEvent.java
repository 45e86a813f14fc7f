/*
 * Builds the app click log: BaseRequest's common values, then cp_act set to CLICK and the caller's
 * free-text label.
 */
package jp.evvetro.android.events;

import android.content.Context;

/**
 * CLICK log of the app (SDK call with a free text)
 */
public final class TagEvent extends BaseRequest {

    private final String label;

    public TagEvent(final Context context, final String label) {
        super(context);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    protected final String getLogType() {
        return "click";
    }

    @Override
    protected final void appendParams() {
        // Uri.Builder encodes the label, so spaces or & in it keep the query string intact.
        uriBuilder.appendQueryParameter("cp_act", "CLICK")
                .appendQueryParameter("cp_label", label);
    }
}
