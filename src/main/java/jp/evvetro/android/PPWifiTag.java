/*
 * Tag for a Wi-Fi place. Its notice list is always read from the fixed "wifi" folder, and getEvent
 * always returns null, so no event list is used.
 */
package jp.evvetro.android;

/**
 * A tag of a Wi-Fi place.
 */
public class PPWifiTag implements PPTagInf {

    private final String tagId;
    private final String tagName;

    public PPWifiTag(String tagId, String tagName) {
        this.tagId = tagId;
        this.tagName = tagName;
    }

    @Override
    public String getTagId() {
        return tagId;
    }

    @Override
    public String getTargetTagDir() {
        return "wifi";
    }

    @Override
    public String getEvent() {
        return null;
    }

    @Override
    public PPElementInf getElement() {
        // Returns a new anonymous element on each call, with kind "wifi" and with the tag id as
        // its id, not the name.
        return new PPElementInf() {
            @Override
            public String getKind() {
                return "wifi";
            }

            @Override
            public String getId() {
                return tagId;
            }
        };
    }
}
