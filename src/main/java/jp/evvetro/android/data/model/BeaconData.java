package jp.evvetro.android.data.model;

import java.util.List;

/**
 * An iBeacon of the beacon list, addressed by uuid, major and minor.
 */
public class BeaconData {
    public String uuid;
    public int major;
    public int minor;
    public String beaconName;
    public List<BeaconTag> tags;
}
