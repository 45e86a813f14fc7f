/*
 * Downloads the geofence area list from an S3 URL and, when its created date differs from the one
 * last stored, replaces the locally stored areas with it. fetchGeoAreas builds the URL with
 * prepare, obtains credentials through TokenRequest when S3 signing is enabled and they are not
 * valid, signs with execute, then parses the JSON and checks for status_code 2000. syncGeoAreas
 * deletes sessions and registered geofences of dropped areas, clears the record, point and tag
 * stores, saves the new areas and keeps two log timestamps in step. The result is true only for an
 * unchanged or synced list.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import jp.evvetro.android.data.dao.GeoAreaPointStore;
import jp.evvetro.android.data.dao.GeoAreaRecordStore;
import jp.evvetro.android.data.dao.GeoAreaTagStore;
import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.data.provider.DaoProvider;
import jp.evvetro.android.store.GeofenceStore;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.geoarea.GeoAreaSessionOperator;
import jp.evvetro.android.network.NetworkParamsEditor;
import jp.evvetro.android.network.json.JsonMapper;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.GeofenceChecker;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.LogsPreferences;
import jp.evvetro.android.storage.PreferenceUtils;

public final class GeoAreaRequest extends ApiRequest {

    public GeoAreaRequest(Context context) {
        super(context);
    }

    /**
     * Fetch geofence area list
     */
    public final boolean fetchGeoAreas() {
        // Starts false so every early return and every caught exception reports failure; only the
        // unchanged-list and successful-sync branches set it to true.
        boolean result = false;
        try {
            // Build request parameters
            prepare();

            // Sign with S3 credentials unless disabled
            if (!SdkFlags.isDisuseS3Auth(appContext)) {
                // If token retrieval fails, end processing
                if (!hasValidCredentials()) {
                    TokenRequest tokenReq = new TokenRequest(appContext);
                    if (!tokenReq.authenticate()) {
                        return false;
                    }
                }
                // Request authentication processing
                execute();
            }

            // Fetch response string
            HashMap<String, String> responseDataMap = new HashMap<String, String>();
            // The headers hold a signature only when execute ran, that is when S3 signing is
            // enabled; an empty or null response body ends the fetch with false.
            String resultData = awsSigner.request(headers, null, url, "geoarea_list_last_modified");
            if (TextUtils.isEmpty(resultData)) {
                return result;
            }

            // Convert to map
            JSONObject rspJson = new JSONObject(resultData);
            responseDataMap = JsonMapper.toMap(rspJson);

            // Status code
            int statusCode = 0;
            // A missing or non-numeric status_code leaves statusCode at 0, which the success test
            // below treats as failure instead of throwing.
            if (!TextUtils.isEmpty(responseDataMap.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(responseDataMap.get("status_code"));
                } catch (NumberFormatException ex) { }
            }
            boolean isSuccess = (2000 == statusCode);

            if (isSuccess) {
                // Compare the created date of the saved list (localCreated) with that of the response (respCreated)
                long localCreated = PreferenceUtils.getLongOrZero(appContext, "pp_logs_data", "geoarea_list_created_date");
                long respCreated = DateUtil.parseToMillis(responseDataMap.get("created"), "yyyy-MM-dd HH:mm:ss");
                // Equal created dates mean the server list is the one already stored, so the
                // database is left alone; any difference, older or newer, triggers a full sync.
                if (localCreated == respCreated) {
                    // Geofence area list unchanged: nothing to save
                    result = true;
                }
                else if (syncGeoAreas(responseDataMap)) {
                    // Record response creation date
                    LogsPreferences.putLogSize(appContext, "geoarea_list_created_date",
                            DateUtil.parseToMillis(responseDataMap.get("created"), "yyyy-MM-dd HH:mm:ss"));
                    // The created date is stored only after syncGeoAreas succeeds, so after a
                    // failed sync the dates still differ and the next fetch tries again.
                    result = true;
                }
            } else {
                new StringBuilder("[PPGeoAreaListRequest] statusCode:")
                        .append(responseDataMap.get("status_code"));
            }
        }
        catch (ParseException pe) { new StringBuilder("ParseException").append(pe.getMessage()); }
        catch (JSONException je) { new StringBuilder("JSONException").append(je.getMessage()); }
        catch (NullPointerException ne) {
            // Only NullPointerException and other unexpected exceptions are reported through
            // EventSender; ParseException and JSONException just leave result false.
            new StringBuilder("NullPointerException").append(ne.getMessage());
            // Report the error
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(ne));
        }
        catch (Exception ex) {
            // Report the error
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(ex));
        }

        return result;
    }

    /**
     * Overwrite local database and clean up sessions of areas no longer listed
     *
     * @param responseDataMap response
     * @return true:Successfully updated geofence areas, false:Failed to update geofence areas
     */
    private static boolean syncGeoAreas(HashMap<String, String> responseDataMap) {

        // existSpots is the return value and stays true when the response has no areas, so an
        // empty list counts as a successful sync that still clears any stored areas; geofenceExist
        // becomes true only when areas were actually saved.
        boolean existSpots = true;
        // Stays false when the response has no areas
        boolean geofenceExist = false;
        List<GeoArea> spots;

        try {
            // Tags
            HashMap<String, String> tags = GeofenceChecker.parseTags(responseDataMap.get("tags"));
            // Data
            spots = GeofenceChecker.parseGeoAreas(responseDataMap.get("data"), tags);
            // Destroy tag list
            tags.clear();

            // IDs of saved geofence areas
            Context context = appContext;
            // savedIdList stays null when there is no context or no record store, which skips the
            // removal step below.
            List<Integer> savedIdList = null;
            if (context != null) {
                GeoAreaRecordStore recordStore = DaoProvider.getGeoAreaRecordStore(context);
                if (recordStore != null) {
                    savedIdList = recordStore.getIds(context);
                }
            }
            if (savedIdList != null && savedIdList.size() > 0) {
                // IDs missing from the response
                List<String> removedIds = new ArrayList<String>();
                // Each saved ID is matched against every parsed area; for saved IDs 1, 2, 3 and
                // response IDs 2, 3, 4 only "1" lands in removedIds, while the new ID 4 needs
                // nothing here.
                for (Integer savedId : savedIdList) {
                    int id = savedId;
                    boolean notHit = true;
                    for (GeoArea spot : spots) {
                        if (id == spot.id) {
                            notHit = false;
                            break;
                        }
                    }
                    if (notHit) {
                        removedIds.add(String.valueOf(id));
                    }
                }
                savedIdList.clear();
                // Delete sessions of removed areas
                for (String id : removedIds) {
                    // Both circle and polygon sessions are deleted for every removed ID.
                    // Session lines are matched by text: the quoted id matches only this area.
                    GeoAreaSessionOperator.deleteCircleSession(appContext, "geo_area_id\":\"" + id + "\"");
                    GeoAreaSessionOperator.deletePolygonSession(appContext, "geo_area_id\":\"" + id + "\"");
                }
                // This GeofenceStore is the storage package class, a different class from the
                // imported store package GeofenceStore used below for hasSpots and saveSpots.
                jp.evvetro.android.storage.GeofenceStore.removeRegisteredGeofences(appContext, removedIds);
            }

            // Clear the stored geofence areas before saving
            if (GeofenceStore.hasSpots(appContext)) {
                // The three stores are cleared in turn even if an earlier clear reports false;
                // cleared is true only when every store exists and every clear succeeds, and
                // otherwise the method returns false before anything new is saved.
                boolean cleared = false;
                if (context != null) {
                    GeoAreaRecordStore recordStore = DaoProvider.getGeoAreaRecordStore(context);
                    if (recordStore != null) {
                        boolean recordsCleared = recordStore.clear(context);
                        GeoAreaPointStore pointStore = DaoProvider.getGeoAreaPointStore(context);
                        if (pointStore != null) {
                            boolean pointsCleared = pointStore.clear(context);
                            GeoAreaTagStore tagStore = DaoProvider.getGeoAreaTagStore(context);
                            if (tagStore != null) {
                                boolean tagsCleared = tagStore.clear(context);
                                cleared = recordsCleared && pointsCleared && tagsCleared;
                            }
                        }
                    }
                }
                if (!cleared) {
                    return false;
                }
            }

            // With an empty area list nothing is saved and geofenceExist stays false.
            if (spots.size() > 0) {
                // Save geofence areas
                existSpots = GeofenceStore.saveSpots(appContext, spots);
                geofenceExist = existSpots;
            }
        }
        catch (ParseException pe) { return false; }
        catch (JSONException je) { return false; }
        catch (Exception ex) { ex.getLocalizedMessage(); return false; }

        // Failures from here on are swallowed and do not change the return value, since the save
        // has already succeeded or failed by now.
        try {
            // Record geofence with/without geofence flag
            jp.evvetro.android.storage.GeofenceStore.setGeofenceExist(appContext, geofenceExist);

            // Record save date and time
            if (existSpots) {
                // On success the last-modified stamp is copied into the database save date; after
                // a failed save the last-modified stamp is set back to the stored save date, so
                // the two keys agree again.
                LogsPreferences.putLogStamp(appContext, "geoarea_list_db_save_date",
                        PreferenceUtils.getLongOrZero(appContext, "pp_logs_data", "geoarea_list_last_modified"));
            } else {
                LogsPreferences.putLogStamp(appContext, "geoarea_list_last_modified",
                        PreferenceUtils.getLongOrZero(appContext, "pp_logs_data", "geoarea_list_db_save_date"));
            }

            spots.clear();
        }
        catch (Exception ex) { ex.getLocalizedMessage(); }

        return existSpots;
    }

    /**
     * @See ApiRequest.prepare()
     */
    @Override
    protected final void prepare() {
        // Nothing to build without an app key
        if (appKey == null) {
            return;
        }

        // URL(AWS S3) of geoarea/geoarea_list.json.gz
        url = NetworkParamsEditor.buildS3Url(appKey, "geoarea", "geoarea_list.json.gz", deviceId);
    }

    /**
     * @See ApiRequest.buildBody()
     */
    @Override
    protected final void buildBody() {
    }

    /**
     * @See ApiRequest.execute()
     */
    @Override
    protected final void execute() {
        // Add signed headers
        addSignedHeaders(url, deviceId);
    }
}
