package jp.evvetro.android.data.model;

/**
 * A tag of a Wi-Fi place.
 */
public class TagEntry {
    public String wifiId;
    public String tagId;
    public String tagName;
}
