/*
 * Adds the list of corner Locations to the shared id, name and tags, stored as passed.
 */
package jp.evvetro.android;

import android.location.Location;

import java.util.List;

/**
 * A polygon area: its corner points.
 */
public class PPGeoAreaPolygon extends PPGeoArea {

    private final List<Location> points;

    public PPGeoAreaPolygon(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags,
                            List<Location> points) {
        super(geoAreaID, geoAreaName, tags);
        this.points = points;
    }
}
