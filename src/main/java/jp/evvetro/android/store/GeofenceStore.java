/*
 * Looks up and stores geofence areas by combining three stores from DaoProvider: area records,
 * their tags and their points. findNearby picks points first and trims them to at most 90, then
 * attaches each point's area record and tags. findById builds one complete area with all its tags
 * and points. saveSpots writes areas, tags and points in one transaction on the GeofenceDbHelper
 * database, turning tags and points into string rows. The reads return null when the context or a
 * needed store is missing, and hasSpots returns false.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.data.DbTask;
import jp.evvetro.android.data.dao.GeoAreaPointStore;
import jp.evvetro.android.data.dao.GeoAreaRecordStore;
import jp.evvetro.android.data.dao.GeoAreaTagStore;
import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.data.entity.GeoAreaPoint;
import jp.evvetro.android.data.entity.GeoAreaTag;
import jp.evvetro.android.data.provider.DaoProvider;
import jp.evvetro.android.data.db.GeofenceDbHelper;

public final class GeofenceStore
{
    /**
     * With no location every stored point is a candidate; otherwise the point store's findNear
     * chooses candidates from the latitude and longitude. Null is returned when the context, a
     * needed store or the point list is missing.
     */
    public static List<GeoArea> findNearby(Context context, Location location)
    {
        if (context == null)
        {
            return null;
        }

        GeoAreaPointStore geoAreaPointStore = DaoProvider.getGeoAreaPointStore(context);
        if (geoAreaPointStore == null)
        {
            return null;
        }

        List<GeoAreaPoint> geoAreaPoints;

        if (location == null)
        {
            geoAreaPoints = geoAreaPointStore.findAll(context);
        } else
        {
            geoAreaPoints = geoAreaPointStore.findNear(context, location.getLatitude(), location.getLongitude());
        }

        if (geoAreaPoints == null)
        {
            return null;
        }

        // at most 90 points are kept; with a known location the nearest ones within 10 km of their edge
        if (90 < geoAreaPoints.size())
        {
            List<GeoAreaPoint> limitedSpots = new ArrayList<>(90);
            // A latitude or longitude of exactly 0.0 counts as no usable fix, so such a location
            // falls back to the plain truncation below.
            if (location != null && 0.0 != location.getLatitude() && 0.0 != location.getLongitude())
            {
                float[] distance = new float[1];
                Map<GeoAreaPoint, Float> beaconRangeMap = new HashMap<>();

                for (GeoAreaPoint ppGeofence : geoAreaPoints)
                {
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), ppGeofence.latitude, ppGeofence.longitude, distance);
                    // Distance to the edge of the circle, negative inside it: a point 12,500 m
                    // away with a 3,000 m radius gives 9,500 and is kept, while a 2,000 m radius
                    // gives 10,500 and is dropped.
                    float beaconRange = distance[0] - ppGeofence.radius;
                    if (beaconRange > 10000)
                    {
                        continue;
                    }
                    // Points that are equal as HashMap keys collapse into one entry that keeps the
                    // last distance.
                    beaconRangeMap.put(ppGeofence, beaconRange);
                }

                ArrayList<Map.Entry<GeoAreaPoint, Float>> beaconRangeList = new ArrayList<>(beaconRangeMap.entrySet());
                // Sorting by edge distance in ascending order makes the loop below take the
                // nearest 90; fewer remain, possibly none, when the 10 km filter drops enough
                // points.
                Collections.sort(beaconRangeList, new Comparator<Map.Entry<GeoAreaPoint, Float>>()
                {
                    public int compare(Map.Entry<GeoAreaPoint, Float> o1, Map.Entry<GeoAreaPoint, Float> o2)
                    {
                        return o1.getValue().compareTo(o2.getValue());
                    }
                });

                for (Map.Entry e : beaconRangeList)
                {
                    if (90 <= limitedSpots.size())
                    {
                        break;
                    }
                    limitedSpots.add((GeoAreaPoint) e.getKey());
                }

                geoAreaPoints = limitedSpots;

            } else
            {
                if (90 < geoAreaPoints.size())
                {
                    // subList keeps the first 90 in the order the store returned them, as a view
                    // of the original list.
                    geoAreaPoints = geoAreaPoints.subList(0, 90);
                }
            }
        }

        GeoAreaRecordStore geoAreaRecordStore = DaoProvider.getGeoAreaRecordStore(context);
        GeoAreaTagStore geoAreaTagStore = DaoProvider.getGeoAreaTagStore(context);

        if (geoAreaRecordStore == null || geoAreaTagStore == null)
        {
            return null;
        }

        List<GeoArea> areas = new ArrayList<>();
        // Each kept point yields its own area with only that point attached, so an area with
        // several kept points appears once per point; points whose area record is missing are
        // skipped.
        for (GeoAreaPoint point : geoAreaPoints)
        {
            GeoArea area = geoAreaRecordStore.findById(context, point.geofenceId);
            if (area == null)
            {
                continue;
            }

            List<GeoAreaPoint> points = new ArrayList<>();
            points.add(point);

            area.points = points;
            area.tags = geoAreaTagStore.findByGeofenceId(context, point.geofenceId);
            areas.add(area);
        }

        return areas;
    }

    /**
     * Unlike findNearby, this loads every point of the area. It returns null if the area does not
     * exist or the tag or point store is missing, even after the tags were already set.
     */
    public static GeoArea findById(Context context, int geofenceId)
    {
        if (context == null)
        {
            return null;
        }

        GeoAreaRecordStore geoAreaRecordStore = DaoProvider.getGeoAreaRecordStore(context);
        if (geoAreaRecordStore == null)
        {
            return null;
        }

        GeoArea geoArea = geoAreaRecordStore.findById(context, geofenceId);
        if (geoArea == null)
        {
            return null;
        }

        GeoAreaTagStore geoAreaTagStore = DaoProvider.getGeoAreaTagStore(context);
        if (geoAreaTagStore == null)
        {
            return null;
        }

        geoArea.tags = geoAreaTagStore.findByGeofenceId(context, geofenceId);

        GeoAreaPointStore geoAreaPointStore = DaoProvider.getGeoAreaPointStore(context);
        if (geoAreaPointStore == null)
        {
            return null;
        }

        geoArea.points = geoAreaPointStore.findByGeofenceId(context, geofenceId);

        return geoArea;
    }

    /**
     * True only when the record store exists and reports records; points and tags are not checked.
     */
    public static boolean hasSpots(Context context)
    {
        GeoAreaRecordStore geoAreaRecordStore = DaoProvider.getGeoAreaRecordStore(context);
        if (geoAreaRecordStore == null)
        {
            return false;
        }

        return geoAreaRecordStore.hasRecords(context);
    }

    /**
     * A null context or list returns false without opening the database.
     */
    public static boolean saveSpots(final Context context, final List<GeoArea> geoAreas)
    {
        if (context == null || geoAreas == null)
        {
            return false;
        }

        Boolean result = (Boolean) new DbTask()
        {
            @Override
            public Object execute()
            {
                SQLiteDatabase db = null;

                try
                {
                    GeofenceDbHelper geo_db = GeofenceDbHelper.getInstance(context);

                    if (geo_db == null)
                    {
                        return false;
                    }

                    db = geo_db.getWritableDatabase();
                    db.beginTransaction();

                    new GeoAreaRecordStore(db).insertAll(geoAreas);

                    List<List<String>> geoAreaTagStorelist = new ArrayList<>();
                    List<List<String>> geoAreaPointStoreList = new ArrayList<>();
                    // Tags and points of all areas are flattened into string rows in this column
                    // order: geofence ID, tag ID, tag name, then "1" for tags; geofence ID, point
                    // ID, latitude, longitude, radius, then "1" for points. An area with a null
                    // tags or points list makes the loop throw, and the transaction ends without a
                    // commit.
                    for (GeoArea ppGeofenceTmp : geoAreas)
                    {
                        for (GeoAreaTag ppGeofenceTag : ppGeofenceTmp.tags)
                        {
                            List<String> row = new ArrayList<>();
                            row.add(String.valueOf(ppGeofenceTag.geofenceId));
                            row.add(String.valueOf(ppGeofenceTag.tagId));
                            row.add(String.valueOf(ppGeofenceTag.tagName));
                            row.add("1");
                            geoAreaTagStorelist.add(row);
                        }

                        for (GeoAreaPoint pp : ppGeofenceTmp.points)
                        {
                            List<String> row = new ArrayList<>();
                            row.add(String.valueOf(pp.geofenceId));
                            row.add(String.valueOf(pp.pointId));
                            row.add(String.valueOf(pp.latitude));
                            row.add(String.valueOf(pp.longitude));
                            row.add(String.valueOf(pp.radius));
                            row.add("1");
                            geoAreaPointStoreList.add(row);
                        }
                    }

                    new GeoAreaTagStore(db).insertRows(geoAreaTagStorelist);
                    geoAreaTagStorelist.clear();

                    new GeoAreaPointStore(db).insertRows(geoAreaPointStoreList);
                    geoAreaPointStoreList.clear();
                    // Reached only after the area, tag and point inserts all succeed, so
                    // endTransaction in the finally block commits all three together; any earlier
                    // exception rolls them all back.
                    db.setTransactionSuccessful();

                    return true;
                } catch (Exception ex)
                {
                    throw ex;
                } finally
                {
                    if (db != null)
                    {
                        db.endTransaction();
                    }
                }
            }
        }.run();

        // A null result from run() is reported as a failed save.
        if (result == null)
        {
            return false;
        }
        else
        {
            return result;
        }
    }

}
