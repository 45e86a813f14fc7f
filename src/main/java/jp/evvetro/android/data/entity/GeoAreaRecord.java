package jp.evvetro.android.data.entity;

/**
 * Columns shared by geo-area rows, their tags and their points.
 */
public class GeoAreaRecord
{
    public int id;
    public String created;
    public String modified;
    public int ngFlag;
    public String updateClass;
}
