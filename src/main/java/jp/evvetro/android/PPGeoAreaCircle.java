/*
 * Adds a centre Location and an integer radius to the shared id, name and tags; both are set only
 * through the constructor.
 */
package jp.evvetro.android;

import android.location.Location;

import java.util.List;

/**
 * A circle area: centre and radius in metres.
 */
public class PPGeoAreaCircle extends PPGeoArea {

    private final Location center;
    private final int radius;

    public PPGeoAreaCircle(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags,
                           Location center, int radius) {
        super(geoAreaID, geoAreaName, tags);
        this.center = center;
        this.radius = radius;
    }
}
