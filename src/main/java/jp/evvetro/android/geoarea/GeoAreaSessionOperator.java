/*
 * Stores circle and polygon area visits as one JSON line per session, in two text files under a
 * shared session directory, through FileRecovery. The save methods stamp both the start time and
 * the last-update time with the given instant. The update methods keep the session's start time,
 * restamp the last-update time with the current clock, and pass the session ID to
 * FileRecovery.replaceLine as the match text. A polygon line also carries the whole GeoArea, which
 * polygonAreaToJson writes as nested JSON text and parsePolygonArea reads back. Loaders search for
 * a geo_area_id fragment and rebuild GeoAreaSession or PolygonGeoArea objects, keeping whatever
 * fields parsed before an error.
 */
package jp.evvetro.android.geoarea;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.data.entity.GeoAreaPoint;
import jp.evvetro.android.data.entity.GeoAreaRecord;
import jp.evvetro.android.data.entity.GeoAreaTag;
import jp.evvetro.android.util.CoordinateParser;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileRecovery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サークル / ポリゴンエリアの進入日時(startTime)、最終取得日時(lastUpdateTime)を保存・管理するクラス
 */
public final class GeoAreaSessionOperator {
      /**
      * サークルエリアのセッション情報を表すJSONデータをつくる
      */
      private static String buildCircleSessionJson(String areaId, String sessionId, String startTime, String lastUpdateTime) {
        // These key names must match the ones parseCircleSession reads and the geo_area_id
        // fragment that loadCircleSession searches for; if either side changes, stored lines can
        // no longer be found or parsed.
        Map<String, String> params = new HashMap<String, String>();
        params.put("geo_area_id", areaId);
        params.put("geo_area_session_id", sessionId);
        params.put("geo_area_start_time", startTime);
        params.put("geo_area_last_update_time", lastUpdateTime);

        return CoordinateParser.toJson(params);
    }

      /**
       * ポリゴンエリアのセッション情報を表すJSONデータをつくる
       */
    private static String buildPolygonSessionJson(String areaId, String sessionId, String startTime, String lastUpdateTime, String polygonArea) {
        // The polygon form has the same four keys as the circle form plus geo_polygon_area_list.
        // Its value is the area already turned into JSON text, so it is stored as a string inside
        // the line and has to be parsed a second time on load.
        Map<String, String> params = new HashMap<String, String>();
        params.put("geo_area_id", areaId);
        params.put("geo_area_session_id", sessionId);
        params.put("geo_area_start_time", startTime);
        params.put("geo_area_last_update_time", lastUpdateTime);
        params.put("geo_polygon_area_list", polygonArea);

        return CoordinateParser.toJson(params);
    }

    private static String polygonAreaToJson(GeoArea polygonArea) {
        // A null area gives null. updatePolygonSession can pass a null area through when the
        // loaded session had no geo_polygon_area_list.
        if (polygonArea == null) {
            return null;
        }

        try {
            // Geoエリア : GeoArea
            JSONObject geoJson = new JSONObject();
            // Every key here mirrors parsePolygonArea; if a name changes on only one side, that
            // field is lost on reload.
            geoJson.put("geoAreaID", polygonArea.id);
            geoJson.put("geoAreaName", polygonArea.name);
            geoJson.put("southWestLat", polygonArea.southWestLat);
            geoJson.put("southWestLon", polygonArea.southWestLon);
            geoJson.put("northEastLat", polygonArea.northEastLat);
            geoJson.put("northEastLon", polygonArea.northEastLon);
            geoJson.put("shapeType", polygonArea.shapeType);
            geoJson.put("areaType", polygonArea.areaType);
            // Adds the five shared record fields (id, created, modified, ngFlag, updateClass)
            // under the same keys that readBaseRecord uses.
            writeBaseRecord(geoJson, polygonArea);

            // GeoエリアのTag : GeoAreaTag
            JSONArray geoTagsJson = new JSONArray();
            // Each tag becomes one object in the geoAreaTags array, in list order.
            for (GeoAreaTag geoTag : polygonArea.tags) {
                JSONObject geoTagJson = new JSONObject();
                geoTagJson.put("geoAreaID", geoTag.geofenceId);
                geoTagJson.put("geoAreaTagID", geoTag.tagId);
                geoTagJson.put("geoAreaTagName", geoTag.tagName);
                writeBaseRecord(geoTagJson, geoTag);

                geoTagsJson.put(geoTagJson);
            }
            geoJson.put("geoAreaTags", geoTagsJson);

            // GeoエリアのPoint : GeoAreaPoint
            JSONArray geoPointsJson = new JSONArray();
            // Each point becomes one object in geoAreaLocations, in list order, with pointId
            // written under the key num.
            for (GeoAreaPoint geoPoint : polygonArea.points) {
                JSONObject geoPointJson = new JSONObject();
                geoPointJson.put("geoAreaID", geoPoint.geofenceId);
                geoPointJson.put("num", geoPoint.pointId);
                geoPointJson.put("geoAreaLatitude", geoPoint.latitude);
                geoPointJson.put("geoAreaLongitude", geoPoint.longitude);
                geoPointJson.put("geoAreaRadius", geoPoint.radius);
                writeBaseRecord(geoPointJson, geoPoint);

                geoPointsJson.put(geoPointJson);
            }
            geoJson.put("geoAreaLocations", geoPointsJson);

            return geoJson.toString();

        } catch (JSONException ex) {
            // Any JSON error throws away the whole area text, so no partial area is embedded in
            // the session line.
            return null;
        }
    }

    /**
     * ========================================================================= エリアセッション情報の保存メソッド ========================================================================
     */

    /**
     * ポリゴンエリアに進入した際、エリアの進入時刻、終了時刻などのセッション情報を保存する
     */
    public static void savePolygonSession(Context context, String areaId, String sessionId, Date nowDate, GeoArea geoArea) {
        // A null area ID, session ID or area means nothing is written.
        if (areaId == null || sessionId == null || geoArea == null) {
            return;
        } else {
            new StringBuilder("[PPGeoAreaSessionOperator][addPolygonSessionInfo] ポリゴンセッション保存 ジオエリアID : ").append(areaId).append(", セッションID : ").append(sessionId);
        }

        // The format keeps milliseconds. The same string goes into both start and last-update, so
        // a new session begins with equal times.
        String nowDateStr = DateUtil.formatDate(nowDate, "yyyy/MM/dd HH:mm:ss.SSS");
        // The area is serialized once here and stored inside the line, so later loads do not
        // depend on the area's other storage.
        String newData = buildPolygonSessionJson(areaId, sessionId, nowDateStr, nowDateStr, polygonAreaToJson(geoArea));

        FileRecovery.writeLine(context, FILE_POLYGON_SESSION, FileRecovery.getDirectoryPath(context, DIR_SESSION), newData, true);
    }

    /**
     * サークルエリアに進入した際、セッション情報を保存する
     */
    public static void saveCircleSession(Context context, String areaId, String sessionId, Date nowDate) {
        if (areaId == null || sessionId == null) {
            return;
        } else {
            new StringBuilder("[PPGeoAreaSessionOperator][addCircleSessionInfo] サークルセッション保存 ジオエリアID : ").append(areaId).append(", セッションID : ").append(sessionId);
        }

        // As with polygons, the start and last-update times are the same instant when the area is
        // entered.
        String nowDateStr = DateUtil.formatDate(nowDate, "yyyy/MM/dd HH:mm:ss.SSS");
        String newData = buildCircleSessionJson(areaId, sessionId, nowDateStr, nowDateStr);

        FileRecovery.writeLine(context, FILE_CIRCLE_SESSION, FileRecovery.getDirectoryPath(context, DIR_SESSION), newData, true);
    }

    // ----------------------------------------------------------------------------------

    /**
     * ポリゴンエリアに滞在した際、lastUpdateTimeを更新する
     */
    public static void updatePolygonSession(Context context, PolygonGeoArea polygonGeoArea) {
        // A null context or session returns without touching the file.
        if (context == null || polygonGeoArea == null) {
            return;
        } else {
            new StringBuilder("[PPGeoAreaSessionOperator][updatePolygonSessionInfo] ポリゴンセッション更新 ジオエリアID : ").append(polygonGeoArea.getAreaId()).append(", セッションID : ").append(polygonGeoArea.getSessionId());
        }

        // The new last-update value comes from the current clock, not from a time the caller
        // supplies.
        String nowDateStr = DateUtil.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss.SSS");
        // The whole line is rebuilt from the in-memory object: the start time is carried over, the
        // last-update time is replaced, and the polygon area is serialized again.
        String newData = buildPolygonSessionJson(polygonGeoArea.getAreaId(), polygonGeoArea.getSessionId(), polygonGeoArea.getStartTime(), nowDateStr, polygonAreaToJson(polygonGeoArea.getPolygonArea()));

        // The session ID is the match text given to replaceLine, so the in-memory session must
        // still hold the ID it was saved with.
        FileRecovery.replaceLine(context, FILE_POLYGON_SESSION, FileRecovery.getDirectoryPath(context, DIR_SESSION), polygonGeoArea.getSessionId(), newData);
    }

    /**
     * サークルエリアに滞在した際、lastUpdateTimeを更新する
     */
    public static void updateCircleSession(Context context, GeoAreaSession geoAreaSession) {
        if (context == null || geoAreaSession == null) {
            return;
        } else {
            new StringBuilder("[PPGeoAreaSessionOperator][updateCircleSessionInfo] サークルセッション更新 ジオエリアID : ").append(geoAreaSession.getAreaId()).append(", セッションID : ").append(geoAreaSession.getSessionId());
        }

        String nowDateStr = DateUtil.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss.SSS");
        // The circle line is rebuilt the same way: same start time, new last-update time, no area
        // data.
        String newData = buildCircleSessionJson(geoAreaSession.getAreaId(), geoAreaSession.getSessionId(), geoAreaSession.getStartTime(), nowDateStr);

        // This is matched on the session ID within the circle file only.
        FileRecovery.replaceLine(context, FILE_CIRCLE_SESSION, FileRecovery.getDirectoryPath(context, DIR_SESSION), geoAreaSession.getSessionId(), newData);
    }

    // ----------------------------------------------------------------------------------

    private static void readBaseRecord(GeoAreaRecord entry, JSONObject json) {
        // Fields are read in order, and the first missing or mistyped key stops the rest. Fields
        // read earlier keep their values, later ones keep their defaults, and the caller is not
        // told.
        try {
            entry.id = json.getInt("id");
            entry.created = json.getString("created");
            entry.modified = json.getString("modified");
            entry.ngFlag = json.getInt("ngFlag");
            entry.updateClass = json.getString("updateClass");
        } catch (JSONException ex) {

        }
    }

    private static void writeBaseRecord(JSONObject json, GeoAreaRecord entry) {
        // Writing follows the same rule as reading: a failure on one field skips the fields after
        // it.
        try {
            json.put("id", entry.id);
            json.put("created", entry.created);
            json.put("modified", entry.modified);
            json.put("ngFlag", entry.ngFlag);
            json.put("updateClass", entry.updateClass);
        } catch (JSONException ex) {

        }
    }

    /**
     * Even when parsing fails partway, the GeoArea built so far is returned. Scalar fields up to
     * the failing key are set, and tags or points are assigned only if their loop finishes.
     */
    private static GeoArea parsePolygonArea(String polygonArea) {
        if (polygonArea == null) {
            return null;
        }

        GeoArea geoArea = new GeoArea();

        try {
            JSONObject json = new JSONObject(polygonArea);
            geoArea.id = json.getInt("geoAreaID");
            geoArea.name = json.getString("geoAreaName");
            geoArea.southWestLat = json.getDouble("southWestLat");
            geoArea.southWestLon = json.getDouble("southWestLon");
            geoArea.northEastLat = json.getDouble("northEastLat");
            geoArea.northEastLon = json.getDouble("northEastLon");
            geoArea.shapeType = json.getInt("shapeType");
            geoArea.areaType = json.getInt("areaType");
            readBaseRecord(geoArea, json);

            JSONArray geoAreaTagJsons = json.getJSONArray("geoAreaTags");
            List<GeoAreaTag> geoAreaTags = new ArrayList<GeoAreaTag>();
            for (int i = 0; i < geoAreaTagJsons.length(); i++) {
                // Each element is cast to JSONObject. A non-object element throws
                // ClassCastException, which escapes this method's JSONException handler and is
                // caught in parsePolygonSession, leaving that session's area unset.
                JSONObject geoAreaTagJson = (JSONObject) geoAreaTagJsons.get(i);

                GeoAreaTag geoAreaTag = new GeoAreaTag();

                geoAreaTag.geofenceId = geoAreaTagJson.getInt("geoAreaID");
                geoAreaTag.tagId = geoAreaTagJson.getString("geoAreaTagID");
                geoAreaTag.tagName = geoAreaTagJson.getString("geoAreaTagName");
                readBaseRecord(geoAreaTag, geoAreaTagJson);

                geoAreaTags.add(geoAreaTag);
            }
            geoArea.tags = geoAreaTags;

            JSONArray geoAreaPointJsons = json.getJSONArray("geoAreaLocations");
            List<GeoAreaPoint> geoAreaPoints = new ArrayList<GeoAreaPoint>();
            for (int i = 0; i < geoAreaPointJsons.length(); i++) {
                JSONObject geoAreaPointJson = (JSONObject) geoAreaPointJsons.get(i);

                GeoAreaPoint geoAreaPoint = new GeoAreaPoint();

                geoAreaPoint.geofenceId = geoAreaPointJson.getInt("geoAreaID");
                geoAreaPoint.pointId = geoAreaPointJson.getInt("num");
                geoAreaPoint.latitude = geoAreaPointJson.getDouble("geoAreaLatitude");
                geoAreaPoint.longitude = geoAreaPointJson.getDouble("geoAreaLongitude");
                // The radius is read back as an int, matching how GeoAreaPoint holds it.
                geoAreaPoint.radius = geoAreaPointJson.getInt("geoAreaRadius");
                readBaseRecord(geoAreaPoint, geoAreaPointJson);

                geoAreaPoints.add(geoAreaPoint);
            }
            geoArea.points = geoAreaPoints;

        } catch (JSONException ex) {

        }

        return geoArea;
    }

    private static GeoAreaSession parseCircleSession(String data) {
        if (data == null) {
            return null;
        }

        // Any non-null input gives a non-null object. Because every exception is swallowed, a
        // malformed line yields a session whose fields after the first failing key are null.
        GeoAreaSession circleSession = new GeoAreaSession();
        try {
            JSONObject json = new JSONObject(data);
            circleSession.setAreaId(json.getString("geo_area_id"));
            circleSession.setSessionId(json.getString("geo_area_session_id"));
            // The last-update time is read before the start time, so a line without
            // geo_area_last_update_time also loses its start time.
            circleSession.setLastUpdateTime(json.getString("geo_area_last_update_time"));
            circleSession.setStartTime(json.getString("geo_area_start_time"));
        } catch (Exception ex) {
        }

        return circleSession;
    }

    private static PolygonGeoArea parsePolygonSession(String data) {
        if (data == null) {
            return null;
        }

        // Polygon sessions are read into PolygonGeoArea so the optional area can be attached to
        // the same object.
        PolygonGeoArea polygonSession = new PolygonGeoArea();
        try {
            JSONObject json = new JSONObject(data);
            polygonSession.setAreaId(json.getString("geo_area_id"));
            polygonSession.setSessionId(json.getString("geo_area_session_id"));
            polygonSession.setLastUpdateTime(json.getString("geo_area_last_update_time"));
            polygonSession.setStartTime(json.getString("geo_area_start_time"));
            // The area is optional: a line without geo_polygon_area_list still loads, with a null
            // area.
            if (json.has("geo_polygon_area_list")) {
                // The area was stored as JSON text, so it is read with getString and then parsed
                // separately.
                polygonSession.setPolygonArea(parsePolygonArea(json.getString("geo_polygon_area_list")));
            }
        } catch (Exception ex) {
        }

        return polygonSession;
    }

    public static void clearSessionFiles(Context context) {
        // Both files sit in the one session directory, so this removes every stored circle and
        // polygon session at once.
        String dir = FileRecovery.getDirectoryPath(context, DIR_SESSION);
        FileRecovery.deleteFile(context, FILE_CIRCLE_SESSION, dir);
        FileRecovery.deleteFile(context, FILE_POLYGON_SESSION, dir);
    }

    public static PolygonGeoArea loadPolygonSession(Context context, String geoAreaId) {
        // The search uses the raw text geo_area_id":"<id>" with no space. It depends on the stored
        // line writing the key and the quoted value exactly like that; for example, area ID A12 is
        // searched as geo_area_id":"A12".
        String data = FileRecovery.findLine(context, FILE_POLYGON_SESSION, FileRecovery.getDirectoryPath(context, DIR_SESSION),
                "geo_area_id\":\"" + geoAreaId + "\"");

        // A null from findLine becomes null; otherwise a session is returned, possibly only partly
        // filled.
        return parsePolygonSession(data);
    }

    public static void deletePolygonSession(Context context, String startTime) {
        // The start time, not the session ID, is the match text passed to deleteLine, unlike the
        // update methods.
        FileRecovery.deleteLine(context, FILE_POLYGON_SESSION, FileRecovery.getDirectoryPath(context, DIR_SESSION), startTime);
    }

    public static void deleteCircleSession(Context context, String startTime) {
        // Circle deletion also matches on the start time string, within the circle file.
        FileRecovery.deleteLine(context, FILE_CIRCLE_SESSION, FileRecovery.getDirectoryPath(context, DIR_SESSION), startTime);
    }

    public static List<PolygonGeoArea> loadPolygonSessions(Context context) {
        // A null from readLines is passed on as null rather than as an empty list, so callers must
        // handle both.
        List<String> data = FileRecovery.readLines(FILE_POLYGON_SESSION, FileRecovery.getDirectoryPath(context, DIR_SESSION));
        if (data == null) {
            return null;
        }

        List<PolygonGeoArea> polygonSessions = new ArrayList<PolygonGeoArea>();

        for (String str : data) {
            PolygonGeoArea polygonSession = parsePolygonSession(str);
            // parsePolygonSession returns null only for a null line, so malformed lines still
            // appear here as partly filled sessions.
            if (polygonSession != null) {
                polygonSessions.add(polygonSession);
            }
        }
        return polygonSessions;
    }

    public static GeoAreaSession loadCircleSession(Context context, String geoAreaId) {
        String data = FileRecovery.findLine(context, FILE_CIRCLE_SESSION, FileRecovery.getDirectoryPath(context, DIR_SESSION),
                "geo_area_id\":\"" + geoAreaId + "\"");

        return parseCircleSession(data);
    }

    /**
     * Circle and polygon sessions live in separate files under DIR_SESSION, so each lookup,
     * replace or delete acts within one file only.
     */
    private static final String FILE_CIRCLE_SESSION = "pp_geo_session.txt";
    private static final String FILE_POLYGON_SESSION = "pp_geo_polygon_session.txt";
    private static final String DIR_SESSION = "/files/ppsdk2/session/";
}
