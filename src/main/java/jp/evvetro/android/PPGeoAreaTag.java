package jp.evvetro.android;

import java.io.Serializable;

/**
 * A tag of a geo area, with the status ("at", "inside" or "left") of the event it came with.
 */
public class PPGeoAreaTag implements Serializable {

    private final String geoAreaTagID;
    private final String geoAreaTagName;
    private final String status;

    public PPGeoAreaTag(String geoAreaTagID, String geoAreaTagName, String status) {
        this.geoAreaTagID = geoAreaTagID;
        this.geoAreaTagName = geoAreaTagName;
        this.status = status;
    }

    public String getGeoAreaTagID() {
        return geoAreaTagID;
    }
}
