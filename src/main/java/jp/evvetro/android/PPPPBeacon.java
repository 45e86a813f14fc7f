package jp.evvetro.android;

import java.util.List;

import jp.evvetro.android.beaconsession.SessionBase;
import jp.evvetro.android.data.model.BeaconTag;

/**
 * A PP beacon, identified by its product number, with the tags of the beacon list.
 */
public class PPPPBeacon extends PPiBeacon {
    private final int rssi;
    private String batteryStr;

    public PPPPBeacon(String beaconId, String name, List<BeaconTag> tags, int rssi) {
        super(beaconId, name, SessionBase.toBeaconTags(tags));
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public String getBatteryStr() {
        return batteryStr;
    }
}
