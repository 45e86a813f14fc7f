package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.geoarea.GeofenceManager;
import jp.evvetro.android.model.RequestParams;
import jp.evvetro.android.store.GeofenceStore;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.AppConfigStore;
import jp.evvetro.android.storage.LogsPreferences;

/**
 * Fetches nearby areas, broadcasts them and registers them for monitoring.
 */
public final class GeoAreaTask2 {

	/**
	 * The last location for which a fetch returned non-null. Used by restartMonitoring for the 12
	 * hour and 3 km rule.
	 */
	private static Location lastLocation;

	/**
	 * Returns false only when location is unavailable. A failed fetch still returns true, and
	 * monitoring is reset in both cases.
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

			// Here the upload time is saved only when recording is enabled. restartMonitoring
			// saves it unconditionally.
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

	public static void pushInside(Context context, RequestParams params, Location currentLocation){
		if(context == null || params == null){
			return;
		}

		// ポリゴン判定
		boolean buildinOn =  AppConfigStore.isPolygonEnabled(context);

		for(GeoArea geoArea : params.entries){
			// Exceptions are caught per area, so one failing area does not stop the rest.
			try{
				// Type 1 is always handled by GeoAreaTask. Other types are handled only when
				// polygon checking is enabled.
				if(1 == geoArea.areaType){
					GeoAreaTask.onLocationInside(context, geoArea,currentLocation);
				} else {
					if (buildinOn) {
						GeoAreaEventTask.handleInside(context, geoArea, currentLocation);
					}
				}
			}catch (Exception e) {
				String eMessage = e.getMessage();
				Log.e("GeoAreaTask2", "pushInside failed: " + eMessage, e);
			}
		}
	}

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
			// A refetch is skipped only when not forced, monitoring is running, both locations
			// exist, and the last fix is within 12 hours (43200 s) and within 3000 m.
			if(!forceUpdateFlag && GeofenceManager.getInstance(context).hasGeofences()){
				// 前回のLocationとの距離確認(3km以内?)
				Location loc = lastLocation;
				boolean iflag = currentLocation == null || loc == null;
				if(!iflag){
					// A fix time of 0 makes tflag false, so only the distance decides. A fix 13
					// hours old forces a refetch even when near.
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
			GeofenceManager.getInstance(context).updateWithLocation(currentLocation);
		}
	}

	/**
	 * 周辺施設をブロードキャスト
	 */
	private static void broadcastGeoAreas(Context context, List<GeoArea> listGeoArea, Location location) {
		// 結果をブロードキャスト
		if (context != null && SdkFlags.isDebugGeoArea(context)) {
			try {
				Intent intent = new Intent();
				intent.setAction("jp.evvetro.location.android.PP_GEO_AREA_ACTION");
				intent.putExtra("pp_geo_area_location_list",location);
				// The list must be Serializable. Otherwise the ClassCastException is swallowed and
				// nothing is sent.
				intent.putExtra("pp_geo_area_list", (Serializable) listGeoArea);
				// Delivery is limited to this app's own package.
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}catch (Exception e){
			}
		}
	}
}
