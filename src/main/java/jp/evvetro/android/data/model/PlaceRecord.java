package jp.evvetro.android.data.model;

import java.util.List;

/**
 * A Wi-Fi place of the Wi-Fi list. Coordinates are kept as the received text.
 */
public class PlaceRecord {
    public String id;
    public String wifiUuid;
    public String bssid;
    public String name;
    public String latitude;
    public String longitude;
    public String visibility;
    public List<TagEntry> tags;
}
