package jp.evvetro.android.data.model;

import java.util.List;

/**
 * A PP beacon of the beacon list, addressed by its product number.
 */
public class BeaconArea {
    public String productNo;
    public String name;
    public double latitude;
    public double longitude;
    public String property;
    public String beaconKey;
    public String hashKey;
    public String beaconDate;
    public String serverDate;
    public List<BeaconTag> tags;
}
