/*
 * A tag (id and name) under a geofence id, plus the shared record columns.
 */
package jp.evvetro.android.data.entity;

public class GeoAreaTag extends GeoAreaRecord
{
    public int geofenceId;
    public String tagId;
    public String tagName;
}
