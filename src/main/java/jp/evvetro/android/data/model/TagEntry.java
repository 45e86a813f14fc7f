package jp.evvetro.android.data.model;

/**
 * A tag of a Wi-Fi place (wifi_list "wifi_tags" with the name from "tags")
 */
public class TagEntry {
    public String wifiId;
    public String tagId;
    public String tagName;
}
