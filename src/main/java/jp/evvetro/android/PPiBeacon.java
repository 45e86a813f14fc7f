package jp.evvetro.android;

import java.util.List;

/**
 * A beacon as the SDK reports it: its id, its name and its tags.
 */
public class PPiBeacon {
    private final String beaconID;
    private final String name;
    private final List<PPiBeaconTag> tags;

    protected PPiBeacon(String beaconID, String name, List<PPiBeaconTag> tags) {
        this.beaconID = beaconID;
        this.name = name;
        this.tags = tags;
    }

    public String getBeaconID() {
        return beaconID;
    }

    public String getName() {
        return name;
    }

    public List<PPiBeaconTag> getTags() {
        return tags;
    }
}
