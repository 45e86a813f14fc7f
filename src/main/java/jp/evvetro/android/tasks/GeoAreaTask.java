/*
 * Turns geo-area entries and monitoring events into PPGeoAreaResult broadcasts, and picks which
 * nearby areas are registered with GeofenceManager. Enter, leave and inside events build a circle
 * from an area's first point, and a result whose session id and start time come from the stored
 * circle session when one exists; entering creates that session and leaving deletes it.
 * startMonitoring and restartMonitoring fetch nearby areas from GeofenceStore, store the location
 * in the shared lastLocation and re-register geofences. restartMonitoring skips the fetch when the
 * last one was recent and close. pushInside routes inside-push areas by type.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPGeoAreaCircle;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.control.sender.GeoAreaBroadcaster;
import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.data.entity.GeoAreaPoint;
import jp.evvetro.android.store.GeofenceStore;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.geoarea.GeoAreaSession;
import jp.evvetro.android.geoarea.GeoAreaSessionOperator;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.geoarea.GeofenceManager;
import jp.evvetro.android.model.RequestParams;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.AppConfigStore;
import jp.evvetro.android.storage.LogsPreferences;

public final class GeoAreaTask extends GeoAreaTaskBase {
    /**
     * An id that does not parse, null included, becomes 0, and that 0 is then looked up as an area
     * id.
     */
    private static int parseIntOrZero( String str ) {
        int i = 0;
        try {
            i = Integer.valueOf( str );
        } catch (NumberFormatException e) {
        }
        return i;
    }

    /**
     * A null area gives a null circle, which callers treat as an unknown area. The centre and
     * radius come from the first point; with no locations the circle has a null location and
     * radius 0.
     */
    private static PPGeoAreaCircle buildCircle( GeoArea geoArea, PPGeoAreaResult.PPGeoAreaResultStatus resultStatus ) {
        if ( geoArea == null ) {
            return null;
        }
        String geoAreaId = String.valueOf( geoArea.id );
        String name = geoArea.name;
        List<Location> locations = buildLocations( geoAreaId, geoArea.points);
        Location location = null;
        int radius = 0;
        if (locations != null && locations.size() > 0) {
            location = locations.get(0);
            radius = geoArea.points.get(0).radius;
        }
        return new PPGeoAreaCircle( geoAreaId, name, buildTags( geoArea.tags, resultStatus ), location, radius);
    }

    /**
     * Without a session, the id is a new random UUID, the start is now and the duration is 0. With
     * one, the start and the id are the session's. If parsing fails it is reported, and the start
     * is null.
     */
    private static PPGeoAreaResult buildResult(Context context, GeoAreaSession geoAreaSession, PPGeoAreaCircle circle, PPGeoAreaResult.PPGeoAreaResultStatus resultStatus) {
        Date now = new Date();
        long duration;
        Date startTime;
        String sessionId;
        if (geoAreaSession == null) {
            sessionId = UUID.randomUUID().toString();
            duration = 0;
            startTime = now;
        } else {
            try {
                startTime = DateUtil.parseDate(geoAreaSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
            } catch (Exception e) {
                EventSender.reportMessage( context, ExceptionWrapper.wrap(e));
                startTime = null;
            }
            // Duration is the seconds from the session start to now, taken from
            // DateUtil.diffSeconds even when parsing left startTime null.
            duration = DateUtil.diffSeconds(now, startTime);
            sessionId = geoAreaSession.getSessionId();
        }
        return new PPGeoAreaResult( sessionId, startTime, now, duration, resultStatus, circle);
    }

    /**
     * Returns true only when a new session is created, and does nothing once the detection limit
     * is reached. An unknown area returns false without touching sessions. An existing session is
     * only updated, with no broadcast, so "at" is broadcast once per session, and the detection
     * counter rises only for new sessions.
     */
    public static boolean onEnterArea(Context context, String geoAreaId) {
        boolean created = false;
        if (AppConfigManager.getInstance(context).isGeoAreaDetectLimitReached()) {
            return false;
        }
        GeoAreaSession session = GeoAreaSessionOperator.loadCircleSession(context, geoAreaId);
        PPGeoAreaResult result = buildResult(context, session, buildCircle(GeofenceStore.findById(context, parseIntOrZero(geoAreaId)), PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT), PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT);
        if (result.getPpGeoArea() == null) {
            return false;
        }
        if (session == null) {
            GeoAreaBroadcaster.sendGeoAreaAt(context, result);
            logAt(context, geoAreaId, result);
            // The session is stored with the result's own id and start time, so later inside and
            // leave results for this area carry the same id and a growing duration.
            GeoAreaSessionOperator.saveCircleSession(context, geoAreaId, result.getGeoAreaSessionID(), result.getStartTime());
            created = true;
            AppConfigManager.getInstance(context).incrementGeoAreaDetectCount();
        } else {
            GeoAreaSessionOperator.updateCircleSession(context, session);
        }
        return created;
    }

    /**
     * True only when a circle session exists, in which case an inside result is logged and
     * broadcast; the inside-push task in FcmManager treats false as "needs a location check".
     */
    public static boolean refreshInsideArea(Context context, GeoArea geoArea) {
        String geoAreaId = String.valueOf(geoArea.id );
        GeoAreaSession session = GeoAreaSessionOperator.loadCircleSession(context, geoAreaId);
        if (session != null) {
            PPGeoAreaResult result = buildResult(context, session, buildCircle(geoArea, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE), PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE);
            logInside(context, geoAreaId, result);
            GeoAreaBroadcaster.sendGeoAreaInside( context, result);
            return true;
        }
        return false;
    }

    /**
     * No session is used, so the result has a new random id and zero duration. It is broadcast
     * only when the location lies within the first point's radius; an area with no points returns
     * after the result is built.
     */
    public static void onLocationInside(Context context, GeoArea geoArea, Location location) {
        String geoAreaId = String.valueOf(geoArea.id);
        PPGeoAreaResult result = buildResult(context, null, buildCircle(geoArea, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE), PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE);

        if (geoArea.points.size() == 0 ) {
            return;
        }

        GeoAreaPoint point = geoArea.points.get(0);
        if (LocationUtil.isWithinDistance(location.getLatitude(), location.getLongitude(), point.latitude, point.longitude, point.radius)) {
            logInside(context, geoAreaId, result);
            GeoAreaBroadcaster.sendGeoAreaInside( context, result);
        }
    }

    /**
     * "Left" is broadcast only for an area still found in the store, but the session, keyed by its
     * start time, is deleted either way.
     */
    public static void onLeaveArea(Context context, String geoAreaId) {
        GeoAreaSession session = GeoAreaSessionOperator.loadCircleSession(context, geoAreaId);
        PPGeoAreaResult result = buildResult(context, session, buildCircle(GeofenceStore.findById(context, parseIntOrZero(geoAreaId)), PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT), PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT);
        if (result.getPpGeoArea() != null) {
            GeoAreaBroadcaster.sendGeoAreaLeft(context, result);
            logLeft( context, geoAreaId, result);
        }
        if (session != null) {
            GeoAreaSessionOperator.deleteCircleSession(context, session.getStartTime());
        }
    }


	/**
	 * Location of the last successful nearby fetch, shared by both monitoring methods for
	 * restartMonitoring's distance and age test; held only in memory.
	 */
	private static Location lastLocation;

	/**
	 * Returns false only when location services are off; otherwise true even if findNearby returns
	 * null. In that case lastLocation and the registered geofences stay as they were, but
	 * updateWithLocation still runs.
	 */
	public static boolean startMonitoring(Context context, Location currentLocation){
		boolean ret = true;

		if(!LocationUtil.isLocationEnabled(context)){
			return false;
		}

		List<GeoArea> listRecommendPeriph = GeofenceStore.findNearby(context, currentLocation); // 周辺施設
		if(listRecommendPeriph != null){
			lastLocation = currentLocation;

			// 周辺施設を送信
			broadcastGeoAreas(context,listRecommendPeriph,currentLocation);

			// Here the register time is saved only in debug log-history mode; restartMonitoring
			// saves it on every fetch.
			if (SdkFlags.isDebugSendLogHistory(context)) {
				// 今回Uploadした時間を保存
				LogsPreferences.setGeoAreaRegisterTime(context, System.currentTimeMillis());
			}

			// 監視対象の施設を登録
			GeofenceManager.getInstance(context).registerGeofences(listRecommendPeriph);
		}

		// 現在地で監視を更新
		GeofenceManager.getInstance(context).updateWithLocation(currentLocation);

		return ret;
	}

	/**
	 * Type-1 areas get the radius check in onLocationInside; other types are handled only when
	 * polygon detection is enabled. An exception is logged per area and the loop continues.
	 */
	public static void pushInside(Context context, RequestParams params, Location currentLocation){
		if(context == null || params == null){
			return;
		}

		// ポリゴン判定
		boolean buildinOn =  AppConfigStore.isPolygonEnabled(context);

		for(GeoArea geoArea : params.entries){
			try{
				if(1 == geoArea.areaType){
					GeoAreaTask.onLocationInside(context, geoArea,currentLocation);
				} else {
					if (buildinOn) {
						GeoAreaEventTask.handleInside(context, geoArea, currentLocation);
					}
				}
			}catch (Exception e) {
				String eMessage = e.getMessage();
				Log.e("GeoAreaTask", "pushInside failed: " + eMessage, e);
			}
		}
	}

	/**
	 * A fetch happens when forced, when no geofences are registered, when either location is
	 * missing, or when the last fetch location is over 12 hours old or more than 3 km away.
	 * Example: 1 km away and 2 hours old skips the fetch; 5 km away fetches.
	 */
	public static void restartMonitoring(Context context, Location currentLocation,boolean forceUpdateFlag, boolean isResetGeoMonitoring) {
		String logMessage = "[PPGeoAreaTask][reStartGeoAreaMonitoring]"
				+ " forceUpdateFlag:" + forceUpdateFlag
				+ ", isResetGeoMonitoring:" + isResetGeoMonitoring
				+ ", location:" + currentLocation;


		if(!LocationUtil.isLocationEnabled(context)){
			return;
		}

		{
			boolean locationflag = true;
			if(!forceUpdateFlag && GeofenceManager.getInstance(context).hasGeofences()){
				// 前回のLocationとの距離確認(3km以内?)
				Location loc = lastLocation;
				boolean iflag = currentLocation == null || loc == null;
				if(!iflag){
					// 43200 s is 12 hours; a location time that is not positive never counts as
					// stale, so only the distance decides.
					long longtime = loc.getTime();
					// 12時間ルール
					boolean tflag = 0L < longtime && (new Date().getTime() - longtime) > TimeUnit.SECONDS.toMillis(43200L);
					// 3ｋｍ判定
					boolean isNear = LocationUtil.isWithinDistance(currentLocation.getLatitude(), currentLocation.getLongitude(),  loc.getLatitude(),loc.getLongitude(),3000);
					if(!tflag && isNear){
						// 12時間以内かつ3km以内なので更新しない
						locationflag = false;
					}
				}
			}
			if(locationflag){
				List<GeoArea> listRecommendPeriph = GeofenceStore.findNearby(context,currentLocation); // 周辺施設
				if(listRecommendPeriph != null){
					lastLocation = currentLocation;

					// 周辺施設を送信
					broadcastGeoAreas(context,listRecommendPeriph,currentLocation);

					// 今回Uploadした時間を保存
					LogsPreferences.setGeoAreaRegisterTime(context, System.currentTimeMillis());

					// 監視対象の施設を登録
					GeofenceManager.getInstance(context).registerGeofences(listRecommendPeriph);
				}
			}
		}
		// 現在地で監視を更新
		if(isResetGeoMonitoring){
			// Unlike startMonitoring, the monitoring update runs only when isResetGeoMonitoring is
			// set.
			GeofenceManager.getInstance(context).updateWithLocation(currentLocation);
		}
	}

	/**
	 * 周辺施設をブロードキャスト
	 */
	private static void broadcastGeoAreas(Context context, List<GeoArea> listGeoArea, Location location) {
		// 結果をブロードキャスト
		if (context != null && SdkFlags.isDebugGeoArea(context)) {
			// Only in geo-area debug mode, limited to the app's own package; a list that is not
			// Serializable fails the cast, and the catch absorbs that like any other send failure.
			try {
				Intent intent = new Intent();
				intent.setAction("jp.evvetro.location.android.PP_GEO_AREA_ACTION");
				intent.putExtra("pp_geo_area_location_list",location);
				intent.putExtra("pp_geo_area_list", (Serializable) listGeoArea);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}catch (Exception e){
			}
		}
	}
}
