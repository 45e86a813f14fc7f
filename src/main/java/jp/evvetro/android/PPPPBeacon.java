package jp.evvetro.android;

import java.util.List;

import jp.evvetro.android.beaconsession.SessionBase;
import jp.evvetro.android.data.model.BeaconTag;

/**
 * A PP beacon, identified by its product number, with the tags of the beacon list.
 */
public class PPPPBeacon extends PPiBeacon {
    public PPPPBeacon(String beaconId, String name, List<BeaconTag> tags, int rssi) {
        super(beaconId, name, SessionBase.toBeaconTags(tags));
    }

    /** The battery level; the beacon list and the scan give none, so null. */
    public String getBatteryStr() {
        return null;
    }
}
