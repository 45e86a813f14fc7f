/*
 * Maintains two JSON arrays of geofence objects keyed by "geo_id" in the "pp_geo_data" preference
 * file: the registered geofences and the list of areas to fetch when outside the monitored range.
 * Registering or removing geofences filters matching geo_id values out of the second list. Every
 * write of that list goes through saveLeftMonitoringList, which also drops entries whose numeric
 * geo_id has no record in GeoAreaRecordStore. Readers return an empty array when nothing is stored
 * or parsing fails, and the writers swallow all exceptions.
 */
package jp.evvetro.android.storage;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.evvetro.android.data.dao.GeoAreaRecordStore;
import jp.evvetro.android.data.provider.DaoProvider;

/**
 * ジオフェンス関連管理クラス
 */
public final class GeofenceStore {

	/**
	 * 監視範囲外時取得エリアから指定されたジオフェンスを削除する
	 */
	public static void removeRegisteredGeofences(Context context, List<String> removeIds) {

		// Any exception, such as an entry without geo_id, aborts the method with nothing saved.
		try {

			if (removeIds == null || removeIds.size() == 0) {

				return;
			}

			JSONArray jsonArray = getLeftMonitoringList(context);
			if (jsonArray.length() == 0) {

				return;
			}

			JSONArray newJsonArray = new JSONArray();
			for (int index = 0; index < jsonArray.length(); index++) {

				JSONObject jsonObject = jsonArray.getJSONObject(index);
				String geoId = jsonObject.getString("geo_id");

				boolean geofenceRemoveFlag = false;
				for (String removeGeoId : removeIds) {

					if (geoId.equals(removeGeoId)) {

						geofenceRemoveFlag = true;

						break;
					}
				}

				if (!geofenceRemoveFlag) {

					newJsonArray.put(jsonObject);
				}
			}

			// Saving only when something was dropped avoids a rewrite. When it does save, the list
			// is filtered again against the geo area records.
			if (newJsonArray.length() != jsonArray.length()) {

				saveLeftMonitoringList(context, newJsonArray);
			}
		} catch (Exception e) {

			// none
		}
	}
	
	/**
	 * 登録済みジオフェンス情報を保存し、監視範囲外時取得エリアから登録済みのものを除く
	 */
	public static void registerGeofences(Context context, JSONArray jsonArray) {

		if (jsonArray == null || jsonArray.length() == 0) {

			return;
		}

		try {
			// The registered list is replaced before filtering, so it is kept even if the
			// filtering below throws and leaves the other list unchanged.
			PreferenceUtils.putString(context
									, "pp_geo_data"
									, "pp_registered_geofence_list"
									, jsonArray.toString());

			JSONArray removeJsonArray = getLeftMonitoringList(context);
			if (removeJsonArray.length() != 0) {

				JSONArray newJsonArray = new JSONArray();
				for (int index = 0; index < removeJsonArray.length(); index++) {

					JSONObject jsonObject = removeJsonArray.getJSONObject(index);
					String geoId = jsonObject.getString("geo_id");

					boolean geofenceRemoveFlag = false;
					// This nested scan compares each stored geo_id with every newly registered
					// one, so its cost grows with the product of the two list sizes.
					for (int inner = 0; inner < jsonArray.length(); inner++) {

						JSONObject innerJsonObject = jsonArray.getJSONObject(inner);
						String innerGeoId = innerJsonObject.getString("geo_id");

						if (geoId.equals(innerGeoId)) {

							geofenceRemoveFlag = true;
							break;
						}
					}

					if (!geofenceRemoveFlag) {

						newJsonArray.put(jsonObject);
					}
				}

				if (newJsonArray.length() != removeJsonArray.length()) {

					saveLeftMonitoringList(context, newJsonArray);
				}
			}
		} catch (Exception e) {

			// none
		}
	}
	
	/**
	 * ジオフェンスが存在するかを設定
	 */
	public static void setGeofenceExist(Context context, boolean isGeofenceExist) {
		
		PreferenceUtils.putBoolean(context, "pp_geo_data", "pp_geofence_exist", isGeofenceExist);
	}

	/**
	 * ジオフェンスが存在するかを返す
	 */
	public static boolean isGeofenceExist(Context context) {
		
		return PreferenceUtils.getBoolean2(context, "pp_geo_data", "pp_geofence_exist");
	}
	
	/**
	 * 登録済みジオフェンス情報リストを取得
	 */
	public static JSONArray getRegisteredGeofences(Context context) {

		try {

			String registeredStr = PreferenceUtils.getString2(context, "pp_geo_data", "pp_registered_geofence_list");
			if (!TextUtils.isEmpty(registeredStr)) {

				return new JSONArray(registeredStr);
			}
		} catch (Exception e) {

			// none
		}

		return new JSONArray();
	}
	
	/**
	 * 広域ジオフェンスが監視範囲外時取得エリアの保存(ジオエリアが存在するもののみ保存)
	 */
	public static void saveLeftMonitoringList(Context context, JSONArray jsonArray) {

		if (jsonArray == null) {

			return;
		}

		try {

			JSONArray newJsonArray = new JSONArray();
			for (int index = 0; index < jsonArray.length(); index++) {

				JSONObject jsonObject = jsonArray.getJSONObject(index);
				// geo_id must parse as an int. A non-numeric value throws, and the outer catch
				// skips the save entirely, keeping the old list.
				int geoareaId = Integer.valueOf(jsonObject.getString("geo_id"));
				boolean geoareaExist = false;
				// With a null context or no store, no entry counts as existing, so an empty array
				// is saved.
				if (context != null) {

					GeoAreaRecordStore store = DaoProvider.getGeoAreaRecordStore(context);
					if (store != null) {

						if (store.findById(context, geoareaId) != null) {

							geoareaExist = true;
						}
					}
				}

				if (geoareaExist) {

					newJsonArray.put(jsonObject);
				}
			}

			PreferenceUtils.putString(context
									, "pp_geo_data"
									, "pp_circle_geo_left_monitoring_list"
									, newJsonArray.toString());
		} catch (Exception e) {

			// none
		}
	}
	
	/**
	 * 広域ジオフェンスが監視範囲外時取得エリア取得
	 */
	public static JSONArray getLeftMonitoringList(Context context) {

		try {

			String leftMonitoringStr = PreferenceUtils.getString2(context, "pp_geo_data", "pp_circle_geo_left_monitoring_list");
			if (!TextUtils.isEmpty(leftMonitoringStr)) {

				return new JSONArray(leftMonitoringStr);
			}
		} catch (Exception e) {

			// none
		}

		return new JSONArray();
	}
}
