/*
 * Tests whether a location lies inside a polygon of GeoAreaPoints by winding number, with latitude
 * as x and longitude as y.
 */
package jp.evvetro.android.geoarea;

import android.location.Location;

import java.util.List;

import jp.evvetro.android.data.entity.GeoAreaPoint;

public final class PolygonHitTest {
    /**
     * Positive when the location is left of the edge from geoAreaPoint to nextGeoAreaPoint,
     * negative when right; e.g. edge (0,0) to (0,2) with location (-1,1) gives 0*1 - (-1)*2 = 2.
     */
    private static double crossProduct(final GeoAreaPoint geoAreaPoint, final GeoAreaPoint nextGeoAreaPoint, final Location location) {
        return (nextGeoAreaPoint.latitude - geoAreaPoint.latitude) * (location.getLongitude() - geoAreaPoint.longitude) - (location.getLatitude() - geoAreaPoint.latitude) * (nextGeoAreaPoint.longitude - geoAreaPoint.longitude);
    }

    public static boolean isInside(final List<GeoAreaPoint> geoAreaPoints, final Location location) {
        int crossCount = 0;
        // Only consecutive pairs form edges, so the list must repeat its first point at the end
        // for the polygon to be closed.
        for (int i = 0; i < geoAreaPoints.size() - 1; i++) {
            GeoAreaPoint geoAreaPoint = geoAreaPoints.get(i);
            GeoAreaPoint nextGeoAreaPoint = geoAreaPoints.get(i + 1);
            // Upward crossings with the location on the left add one and downward crossings with
            // it on the right subtract one; any nonzero total means inside.
            if (geoAreaPoint.longitude <= location.getLongitude()) {
                if (nextGeoAreaPoint.longitude > location.getLongitude() && (crossProduct(geoAreaPoint, nextGeoAreaPoint, location) > 0)) {
                    crossCount++;
                }
            } else {
                if (nextGeoAreaPoint.longitude <= location.getLongitude() && (crossProduct(geoAreaPoint, nextGeoAreaPoint, location) < 0)) {
                    crossCount--;
                }
            }
        }
        return (crossCount != 0);
    }
}
