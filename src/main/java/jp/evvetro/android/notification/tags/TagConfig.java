/*
 * Mutable pair of a label and a tag array; setTags keeps the caller's array reference, so later
 * changes to that array show through.
 */
package jp.evvetro.android.notification.tags;

/**
 * タグに関する設定情報
 *
 */
public final class TagConfig {
    private String label;
    private String[] tags;

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setTags(final String[] tags) {
        this.tags = tags;
    }

    public String[] getTags() {
        return tags;
    }

    public String getLabel() {
        return this.label;
    }
}
