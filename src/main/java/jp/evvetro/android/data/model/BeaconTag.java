package jp.evvetro.android.data.model;

/**
 * A tag of a beacon. key is the beacon it belongs to (the product number of a PP beacon,
 * uuid_major_minor of an iBeacon); tagType tells which list the tag came from ("p": PP beacons).
 */
public class BeaconTag {
    public String key;
    public String tagId;
    public String tagName;
    public String tagType;
}
