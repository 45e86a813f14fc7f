package jp.evvetro.android.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.data.entity.GeoAreaPoint;
import jp.evvetro.android.data.entity.GeoAreaTag;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.tasks.AppConfigManager;

/**
 * ジオエリア: whether monitoring may run, and the area list format of the geo-area and inside-push
 * files.
 * <pre>
 * "tags": [{"id": "g1", "name": "Home"}, ...]
 * "data": [{"id": 1, "name": "Shop", "area_type": 1, "created": "...", "modified": "...",
 *           "points": [{"id": 1, "latitude": 35.68, "longitude": 139.76, "radius": 100}, ...],
 *           "tags": ["g1", ...]}, ...]
 * </pre>
 * area_type 1 is a circle (one point and its radius), 2 a polygon (its corners in order).
 */
public final class GeofenceChecker {

    private GeofenceChecker() {
    }

    /**
     * true when the SDK and geo-areas were started with permission, neither is stopped from the
     * server, today's detect limit is not reached, and fine location is granted and on.
     */
    public static boolean isAvailable(final Context context) {
        if (context == null) {
            return false;
        }
        if (!PermissionPreferences.isStartPermissionsPpsdk(context)
                || !PermissionPreferences.isStartPermissionsGeoarea(context)) {
            return false;
        }
        if (PermissionPreferences.isRemoteStopPpsdk(context) || PermissionPreferences.isRemoteStopGeoarea(context)) {
            return false;
        }
        if (AppConfigManager.getInstance(context).isGeoAreaDetectLimitReached()) {
            return false;
        }
        if (!LocationUtil.hasFineLocationPermission(context) || !LocationUtil.isLocationEnabled(context)) {
            return false;
        }
        return LocationUtil.isGeoAreaClassAvailable(context);
    }

    /**
     * タグ一覧: tag id to tag name; empty for no list
     */
    public static HashMap<String, String> parseTags(final String json) throws JSONException {
        HashMap<String, String> tags = new HashMap<>();
        if (json == null || json.isEmpty()) {
            return tags;
        }
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject tag = array.getJSONObject(i);
            tags.put(tag.getString("id"), tag.optString("name", null));
        }
        return tags;
    }

    /**
     * エリア一覧: each area with its points, its tags named from the tag list, and its bounding box
     */
    public static List<GeoArea> parseGeoAreas(final String json, final HashMap<String, String> tags)
            throws JSONException {
        List<GeoArea> areas = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return areas;
        }
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            GeoArea area = new GeoArea();
            area.id = item.getInt("id");
            area.name = item.optString("name", null);
            area.areaType = item.getInt("area_type");
            area.shapeType = item.optInt("shape_type", area.areaType);
            area.created = item.optString("created", null);
            area.modified = item.optString("modified", null);
            area.points = new ArrayList<>();
            JSONArray points = item.getJSONArray("points");
            for (int j = 0; j < points.length(); j++) {
                JSONObject p = points.getJSONObject(j);
                GeoAreaPoint point = new GeoAreaPoint();
                point.geofenceId = area.id;
                point.pointId = p.optInt("id", j + 1);
                point.latitude = p.getDouble("latitude");
                point.longitude = p.getDouble("longitude");
                point.radius = p.optInt("radius", 0);
                area.points.add(point);
            }
            if (area.points.isEmpty()) {
                throw new JSONException("area " + area.id + " has no points");
            }
            area.southWestLat = area.points.get(0).latitude;
            area.southWestLon = area.points.get(0).longitude;
            area.northEastLat = area.southWestLat;
            area.northEastLon = area.southWestLon;
            for (GeoAreaPoint point : area.points) {
                area.southWestLat = Math.min(area.southWestLat, point.latitude);
                area.southWestLon = Math.min(area.southWestLon, point.longitude);
                area.northEastLat = Math.max(area.northEastLat, point.latitude);
                area.northEastLon = Math.max(area.northEastLon, point.longitude);
            }
            area.tags = new ArrayList<>();
            JSONArray tagIds = item.optJSONArray("tags");
            for (int j = 0; tagIds != null && j < tagIds.length(); j++) {
                GeoAreaTag tag = new GeoAreaTag();
                tag.geofenceId = area.id;
                tag.tagId = tagIds.getString(j);
                tag.tagName = tags == null ? null : tags.get(tag.tagId);
                area.tags.add(tag);
            }
            areas.add(area);
        }
        return areas;
    }
}
