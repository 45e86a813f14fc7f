package jp.evvetro.android.data.entity;

/**
 * One point of a geo area: the centre of a circle area, or one corner of a polygon.
 */
public class GeoAreaPoint extends GeoAreaRecord
{
    public int geofenceId;
    public int pointId;
    public double latitude;
    public double longitude;
    public int radius;

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof GeoAreaPoint))
        {
            return false;
        }
        GeoAreaPoint p = (GeoAreaPoint) o;
        return geofenceId == p.geofenceId && pointId == p.pointId && latitude == p.latitude
                && longitude == p.longitude && radius == p.radius;
    }

    @Override
    public int hashCode()
    {
        return ((geofenceId * 31 + pointId) * 31 + Double.valueOf(latitude).hashCode()) * 31
                + Double.valueOf(longitude).hashCode();
    }
}
