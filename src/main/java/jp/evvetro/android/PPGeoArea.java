/*
 * Abstract base that holds the id, name and tag list shared by the circle and polygon areas. The
 * tag list is stored as passed and returned by getTags without wrapping.
 */
package jp.evvetro.android;

import java.util.List;

/**
 * A geo area as handed to the app.
 */
public abstract class PPGeoArea {

    private final String geoAreaID;
    private final String geoAreaName;
    private final List<PPGeoAreaTag> tags;

    protected PPGeoArea(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags) {
        this.geoAreaID = geoAreaID;
        this.geoAreaName = geoAreaName;
        this.tags = tags;
    }

    public String getGeoAreaID() {
        return geoAreaID;
    }

    public String getGeoAreaName() {
        return geoAreaName;
    }

    public List<PPGeoAreaTag> getTags() {
        return tags;
    }
}
