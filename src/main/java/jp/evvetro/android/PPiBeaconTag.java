/*
 * Holds a beacon tag's id and info string, each returned unchanged by its getter.
 */
package jp.evvetro.android;

/**
 * A tag of a beacon.
 */
public class PPiBeaconTag {
    private final String tagId;
    private final String tagInfo;

    public PPiBeaconTag(String tagId, String tagName, String tagInfo) {
        this.tagId = tagId;
        this.tagInfo = tagInfo;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTagInfo() {
        return tagInfo;
    }
}
