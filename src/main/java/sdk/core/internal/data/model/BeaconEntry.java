package sdk.core.internal.data.model;

/**
 * 店舗のビーコン
 */
public class BeaconEntry {
    public int beaconId;
    public int major;
    public int minor;
    public String uuid;
    public String proximity;

    public BeaconEntry(int beaconId, int major, int minor, String uuid, String proximity) {
        this.beaconId = beaconId;
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
        this.proximity = proximity;
    }
}
