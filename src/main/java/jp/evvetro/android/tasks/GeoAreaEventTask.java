/*
 * Decides whether a location lies inside stored polygon areas and turns the outcome into at,
 * inside and left results, broadcasts and offline log events, keeping one session per area through
 * GeoAreaSessionOperator. onGeofenceEvent first re-tests every cached session, refreshing it while
 * the location is still inside or closing it through handleLeft. It then loads the stored areas
 * whose bounding rectangle holds the location, attaches their tags and points, and passes them to
 * checkEntered, which opens sessions for new arrivals. handleInside and reportInside emit inside
 * results for a single given area. buildResult is the shared builder that decides between a fresh
 * session and a continued one.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPGeoAreaPolygon;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.control.sender.GeoAreaBroadcaster;
import jp.evvetro.android.data.dao.GeoAreaPointStore;
import jp.evvetro.android.data.dao.GeoAreaRecordStore;
import jp.evvetro.android.data.dao.GeoAreaTagStore;
import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.data.entity.GeoAreaPoint;
import jp.evvetro.android.data.entity.GeoAreaTag;
import jp.evvetro.android.data.provider.DaoProvider;
import jp.evvetro.android.geoarea.GeoAreaSessionOperator;
import jp.evvetro.android.geoarea.PolygonGeoArea;
import jp.evvetro.android.geoarea.PolygonHitTest;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.storage.AppConfigStore;

/**
 * GeoAreaに関する施設内外判定Taskクラス
 */
public final class GeoAreaEventTask extends GeoAreaTaskBase {


    /**
     * 施設内判定処理.
     *
     * @param context
     * @param location
     */
    public static void handleInside(final Context context, final GeoArea geoAreaData, final Location location) {

        // 施設情報
        String geoAreaID = String.valueOf(geoAreaData.id);

        PPGeoAreaResult insideResult = null;

        // The inside result is built before the hit test and always starts a fresh session: no
        // cache is passed, so every call gets a new random session id and a dwell time of zero.
        insideResult = buildResult(context, geoAreaID, geoAreaData, null, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE);

        // 施設内判定
        boolean isInside = false;
        {
            double minLatitude = geoAreaData.southWestLat;
            double minLongitude = geoAreaData.southWestLon;
            double maxLatitude = geoAreaData.northEastLat;
            double maxLongitude = geoAreaData.northEastLon;
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // 外接矩形による判定
            boolean bottleimeter = (minLatitude <= latitude && minLongitude <= longitude
                    && maxLatitude >= latitude && maxLongitude >= longitude);

            // The cheap rectangle test runs first, and the polygon test runs only when the point
            // lies within the south-west and north-east bounds, edges included. For example,
            // bounds of 35.0 to 35.1 latitude and 139.0 to 139.1 longitude reject a location at
            // longitude 139.2 without reading any points.
            if (bottleimeter) {
                List<GeoAreaPoint> polygonPointList = geoAreaData.points;
                // An area without points ends the call with no log and no broadcast.
                if (polygonPointList == null || polygonPointList.size() == 0) {
                    return;
                }
                // 始点を末尾に追加してポリゴンを閉じる
                polygonPointList.add(polygonPointList.get(0));
                // The closing point was appended to geoAreaData.points itself, not to a copy. A
                // later call on the same entity appends it again.
                isInside = PolygonHitTest.isInside(polygonPointList, location);
            }
        }

        // When inside, the offline log is sent before the broadcast. When outside, nothing is
        // emitted and no session is touched.
        if (isInside) {
            logInside(context, geoAreaID, insideResult);
            // Broadcast送信
            GeoAreaBroadcaster.sendGeoAreaInside(context, insideResult);
        }
    }

    /**
     * 結果情報生成処理.
     *
     * @param geoAreaID
     * @param geoAreaData
     * @return 結果情報
     */
    private static PPGeoAreaResult buildResult(final Context context, final String geoAreaID, final GeoArea geoAreaData, final PolygonGeoArea cacheDTO, final PPGeoAreaResult.PPGeoAreaResultStatus status) {

        // Result生成
        PPGeoAreaResult result;

        // 作成日時
        Date nowDate = new Date();
        Date bootDate = null;

        // セッションID
        String sessionID;

        // 滞在時間
        long dwellTime;

        // With no cached session, the start time equals the creation time and the session id is a
        // fresh UUID.
        if (cacheDTO == null) {
            // 新規IN
            bootDate = nowDate;
            dwellTime = 0;
            sessionID = UUID.randomUUID().toString();
        } else {
            // An existing session keeps its id. Its dwell time comes from DateUtil.diffSeconds
            // between now and the stored start time, which is parsed with millisecond precision.
            try {
                bootDate = DateUtil.parseDate(cacheDTO.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
            } catch (Exception e) {
                String msg = e.getLocalizedMessage();
            }
            dwellTime = DateUtil.diffSeconds(nowDate, bootDate);
            sessionID = cacheDTO.getSessionId();
        }

        // 位置情報
        PPGeoAreaPolygon ppGeoAreaData = null;
        // The polygon part is filled only when there is a non-empty id, a Context and area data.
        // Otherwise the result carries null for it, and callers test that null to decide whether
        // to broadcast.
        if (!TextUtils.isEmpty(geoAreaID) && context != null) {
            // タグリスト
            if (geoAreaData != null) {
                String geoAreaName = geoAreaData.name;
                List<GeoAreaPoint> polygonPointList = geoAreaData.points;
                // Tag states follow the result status, so the same area yields different tag
                // states in its at, inside and left results.
                List<PPGeoAreaTag> tagList = buildTags(geoAreaData.tags, status);
                List<Location> polygonLocationList = buildLocations(geoAreaID,polygonPointList);
                ppGeoAreaData = new PPGeoAreaPolygon(geoAreaID, geoAreaName, tagList, polygonLocationList);
            }
        }

        result = new PPGeoAreaResult(sessionID, bootDate, nowDate, dwellTime, status, ppGeoAreaData);

        return result;
    }

    /**
     * 施設外処理.
     *
     * @param context
     * @param geoAreaData
     */
    private static void handleLeft(final Context context, final GeoArea geoAreaData, final PolygonGeoArea cacheDTO) {

        // 施設情報
        String geoAreaID = cacheDTO.getAreaId();

        // Result作成
        PPGeoAreaResult result = buildResult(context, geoAreaID, geoAreaData, cacheDTO, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT);
        // The broadcast and log happen only when area data was available, but the session is
        // deleted in either case, so the next hit for this area counts as a new arrival.
        if (result.getPpGeoArea() != null) {
            // Broadcast送信
            GeoAreaBroadcaster.sendGeoAreaLeft(context, result);
            logLeft(context, geoAreaID, result);
        }

        // キャッシュ削除
        GeoAreaSessionOperator.deletePolygonSession(context, cacheDTO.getSessionId());
    }


    /**
     * Returns false at once when polygon detection is disabled. Otherwise it first re-evaluates
     * every cached session and then tests nearby stored areas for new arrivals. The result is true
     * only when checkEntered met an area that holds the location and had no session.
     */
    public static boolean onGeofenceEvent(Context context, GeofencingEvent geoFenceEvent) {

        if (!AppConfigStore.isPolygonEnabled(context)) {
            return false;
        }

        final Location location = geoFenceEvent.getTriggeringLocation();

        // Sessions saved by checkEntered, each carrying the area data it was opened with.
        List<PolygonGeoArea> polygonList = GeoAreaSessionOperator.loadPolygonSessions(context);

        // キャッシュ済み施設の内外判定
        {
            if (polygonList != null && context != null) {
                if (polygonList != null) {
                    for (PolygonGeoArea polygonDto : polygonList) {

                        // 施設情報を取り出し
                        GeoArea geoAreaData = polygonDto.getPolygonArea();
                        if (geoAreaData == null) {
                            continue;
                        }

                        // キャッシュ処理取得
                        PolygonGeoArea cacheDTO = GeoAreaSessionOperator.loadPolygonSession(context, String.valueOf(geoAreaData.id));

                        // Here the stored points are tested without a closing point being appended
                        // first.
                        boolean isInside = PolygonHitTest.isInside(geoAreaData.points, location);
                        if (isInside) {
                            // キャッシュ更新
                            GeoAreaSessionOperator.updatePolygonSession(context, cacheDTO);

                        } else {
                            // OUT
                            handleLeft(context, geoAreaData, cacheDTO);
                        }
                    }
                }
            }
        }

        // 周辺施設の内外判定
        {
            List<GeoArea> insideGeoAreaList = null;

            GeoAreaRecordStore geoAreaDatabaseHandler = DaoProvider.getGeoAreaRecordStore(context);
            if (geoAreaDatabaseHandler != null) {
                // Only areas whose rectangle holds the location are loaded in full: tags and
                // points are read per area and attached to each entity before the polygon test.
                List<GeoArea> outlineGeoAreaList = selectInsideOutlineGeoAreas(context, geoAreaDatabaseHandler, location);
                if (outlineGeoAreaList != null && outlineGeoAreaList.size() != 0) {
                    GeoAreaTagStore geoAreaTagDatabaseHandler = DaoProvider.getGeoAreaTagStore(context);
                    GeoAreaPointStore geoAreaPointDatabaseHandler = DaoProvider.getGeoAreaPointStore(context);
                    if (geoAreaTagDatabaseHandler != null && geoAreaPointDatabaseHandler != null) {
                        for (GeoArea geoAreaDto : outlineGeoAreaList) {

                            // タグ情報取得
                            List<GeoAreaTag> list = geoAreaTagDatabaseHandler.findByGeofenceId(context, geoAreaDto.id);
                            geoAreaDto.tags = list;
                            // 施設領域取得
                            List<GeoAreaPoint> specificGeoAreaPointList = geoAreaPointDatabaseHandler.findByGeofenceId(context, geoAreaDto.id);
                            geoAreaDto.points = specificGeoAreaPointList;
                        }

                        insideGeoAreaList = outlineGeoAreaList;
                    }
                } else {
                    String logMessage = "[PPGeoAreaDataBaseOperator][getInsideOutlineGeoAreaPolygonList] DB取得失敗. or 0件 : " + outlineGeoAreaList;
                }
            }
            // Areas that still hold a session were handled above and are tested again here, where
            // checkEntered only refreshes those sessions.
            if (insideGeoAreaList != null && insideGeoAreaList.size() > 0) {
                // 施設内判定
                return checkEntered(context, insideGeoAreaList, location);
            }
        }
        return false;
    }

    /**
     * The stored polygon areas (area type other than 1) whose outline rectangle holds the location.
     */
    private static List<GeoArea> selectInsideOutlineGeoAreas(final Context context, final GeoAreaRecordStore store, final Location location) {
        // Returns an empty list, never null, when no id matches. Rectangle edges count as inside,
        // so a location lying exactly on northEastLat is kept.
        List<GeoArea> result = new ArrayList<GeoArea>();
        for (Integer id : store.getIds(context)) {
            GeoArea area = store.findById(context, id);
            if (area != null && area.areaType != 1
                    && area.southWestLat <= location.getLatitude() && location.getLatitude() <= area.northEastLat
                    && area.southWestLon <= location.getLongitude() && location.getLongitude() <= area.northEastLon) {
                result.add(area);
            }
        }
        return result;
    }

    /**
     * 施設内判定処理.
     *
     * @param insideGeoAreaList
     * @param targetLocation
     */
    private static boolean checkEntered(final Context context, final List<GeoArea> insideGeoAreaList, final Location targetLocation) {
        // Areas are tested in list order, and the first new arrival ends the loop, so areas after
        // it are not checked on this event.
        for (GeoArea geoAreaData : insideGeoAreaList) {
            List<GeoAreaPoint> polygonPointList = geoAreaData.points;
            if (polygonPointList == null || polygonPointList.size() == 0) {
                continue;
            }

            // キャッシュ処理取得
            PolygonGeoArea cacheDTO = GeoAreaSessionOperator.loadPolygonSession(context, String.valueOf(geoAreaData.id));

            polygonPointList.add(polygonPointList.get(0));
            boolean isIn = PolygonHitTest.isInside(polygonPointList, targetLocation);

            if (isIn) {
                if (cacheDTO == null) {
                    // When the detection limit is reached, no session is opened and nothing is
                    // sent, yet the method still returns true below.
                    if (AppConfigManager.getInstance(context).isGeoAreaDetectLimitReached()) {
                        // 最大登録数を超えたので処理しない
                    } else {
                        // 新規IN
                        String geoAreaID = String.valueOf(geoAreaData.id);
                        PPGeoAreaResult result = buildResult(context, geoAreaID, geoAreaData, null, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT);
                        if (result != null && result.getPpGeoArea() != null) {
                            // 到着通知とオフラインログ登録
                            GeoAreaBroadcaster.sendGeoAreaAt(context, result);
                            logAt(context, geoAreaID, result);
                            // キャッシュへの追加
                            GeoAreaSessionOperator.savePolygonSession(context, geoAreaID, result.getGeoAreaSessionID(), result.getStartTime(), geoAreaData);
                            // The counter grows only after a successful arrival has been
                            // broadcast, logged and saved.
                            AppConfigManager.getInstance(context).incrementGeoAreaDetectCount();
                        }
                    }

                    return true;
                }

                // キャッシュ更新
                GeoAreaSessionOperator.updatePolygonSession(context, cacheDTO);
            } else {
                // Being outside with an open session closes that session; being outside without a
                // session is ignored.
                if (cacheDTO != null) {
                    // OUT
                    handleLeft(context, geoAreaData, cacheDTO);
                }
            }
        }

        return false;
    }

    /**
     * 手書き施設情報での施設内外処理.
     *
     * @param context   コンテキスト
     * @param geoAreaDb 内外判定する施設情報
     * @return 内外判定結果
     */
    public static boolean reportInside(final Context context, final GeoArea geoAreaDb) {
        boolean result = false;

        // キャッシュ処理取得
        PolygonGeoArea cacheDTO = GeoAreaSessionOperator.loadPolygonSession(context, String.valueOf(geoAreaDb.id));

        // Only an area with an open session reports. The inside result reuses that session's id
        // and start time, so its dwell time grows with each call. Without a session, nothing is
        // sent and false is returned.
        if (cacheDTO != null) {
            String geoAreaID = String.valueOf(geoAreaDb.id);
            // inside result生成
            PPGeoAreaResult insideResult = buildResult(context, geoAreaID, geoAreaDb, cacheDTO, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE);
            // オフラインログ送信
            logInside(context, geoAreaID, insideResult);
            //　inside通知
            GeoAreaBroadcaster.sendGeoAreaInside(context, insideResult);
            result = true;
        }
        return result;
    }
}
