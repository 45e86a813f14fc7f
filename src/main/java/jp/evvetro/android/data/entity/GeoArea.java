package jp.evvetro.android.data.entity;

import java.util.List;

/**
 * A geo area (id from GeoAreaRecord) with its points (one point with a radius for a circle, the
 * outline for a polygon) and its tags.
 */
public class GeoArea extends GeoAreaRecord
{
    public String name;
    public int areaType;
    public int shapeType;
    public double southWestLat;
    public double southWestLon;
    public double northEastLat;
    public double northEastLon;
    public List<GeoAreaPoint> points;
    public List<GeoAreaTag> tags;
}
