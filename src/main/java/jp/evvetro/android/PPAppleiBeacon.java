package jp.evvetro.android;

import java.util.List;

/**
 * An iBeacon; its id is uuid_major_minor.
 */
public class PPAppleiBeacon extends PPiBeacon {

    public PPAppleiBeacon(String uuid, int major, int minor, String name, List<PPiBeaconTag> tags) {
        super(uuid + "_" + major + "_" + minor, name, tags);
    }
}
