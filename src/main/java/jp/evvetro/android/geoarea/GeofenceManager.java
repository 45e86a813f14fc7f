/*
 * Keeps one process-wide instance that registers circular area geofences and a ring of polygon
 * geofences with the Play services geofencing API, all delivered through one broadcast
 * PendingIntent to PPGeoAreaReceiver. registerGeofences or restoreGeofences fill the in-memory
 * list and geofenceInfo, then addGeofencesToApi stores geofenceInfo through GeofenceStore only
 * after the asynchronous add succeeds. The polygon methods place six small fences around a
 * location plus one large one, and a successful polygon add stamps lastAddTime, which
 * registerPolygonGeofence uses to throttle re-registration to once per 30 seconds. Every API call
 * first lazily creates the client, which stays null until the geoarea permission preference is
 * set.
 */
package jp.evvetro.android.geoarea;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.control.SdkController;
import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.data.entity.GeoAreaPoint;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.geoarea.receiver.PPGeoAreaReceiver;
import jp.evvetro.android.tasks.AppConfigManager;
import jp.evvetro.android.tasks.GeoAreaTask;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.AppConfigStore;
import jp.evvetro.android.storage.GeofenceStore;
import jp.evvetro.android.storage.LogsPreferences;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeofenceManager {

    /**
     * Created by getInstance; the Context passed at first creation is the one every method uses
     * for the life of the process.
     */
    private static GeofenceManager instance = null;

    // アプリに登録したジオフェンスを管理
    private GeofencingClient geofencingClient = null;
    /**
     * Holds circular area fences only, at most one per request ID; polygon fences are built into
     * separate lists and never stored here.
     */
    private List<Geofence> geofences = new ArrayList<>();
    private Context context = null;

    // 最後に領域を登録した時刻
    private long lastAddTime;
    // 登録成功時に保存する円形の領域の情報
    private JSONArray geofenceInfo = new JSONArray();

    /**
     * Later getInstance calls never reach this constructor, so Contexts passed to them are
     * ignored.
     */
    private GeofenceManager(Context context) {
        if (this.context == null) {
            this.context = context;
        }
        ensureGeofencingClient();
    }

    /**
     * ジオフェンスを生成する.
     *
     * @param location ジオフェンスの中心となる位置情報
     * @param radius   ジオフェンス生成時の半径
     * @return ジオフェンスのインスタンス
     */
    private static Geofence createGeofence(Location location, float radius) throws IllegalArgumentException {
        // The location's provider string becomes the request ID, which is why callers set the
        // provider to the area ID or a PolyGeoArea name; fences report both entering and leaving
        // and never expire.
        return new Geofence.Builder()
                .setRequestId(location.getProvider())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(
                        location.getLatitude(),
                        location.getLongitude(),
                        radius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * インスタンスを返す.
     *
     * @return GeofenceManager の インスタンス
     */
    public synchronized static GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    private void addGeofenceToList(Geofence geofence) {
        // A fence without a request ID is dropped.
        if (geofence.getRequestId() == null) {
            return;
        }
        String geoId = geofence.getRequestId();

        // ArrayList 内のジオフェンスで ID が同じものがあれば登録を行わない
        boolean exists = false;
        // Linear scan by request ID, so the first fence added for an ID wins and a later one with
        // the same ID, such as a second area with the same id, is ignored.
        for (Geofence geofenceInList : geofences) {
            if (geofenceInList != null && geofenceInList.getRequestId().equals(geoId)) {
                exists = true;
                break;
            }
        }
        if (exists) {
            return;
        }
        geofences.add(geofence);
    }

    /**
     * ジオフェンスの登録リクエストを行う.
     *
     * @param geofenceList  登録するジオフェンスのリスト
     * @param updateAddTime true の場合は登録時刻を更新し、false の場合は領域の情報を保存する
     */
    private void addGeofencesToApi(List<Geofence> geofenceList, final boolean updateAddTime) {
        // A null or empty list makes no API call, so neither lastAddTime nor the stored list
        // changes.
        if (geofenceList == null || geofenceList.isEmpty()) {
            return;
        }
        try {
            ensureGeofencingClient();
            // A null client means there is no context or the geoarea permission preference is
            // unset; the call is skipped without any report.
            if (geofencingClient == null) {
                return;
            }

            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // INITIAL_TRIGGER_ENTER makes the API raise an enter event right away for fences the
            // device is already inside.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            builder.addGeofences(geofenceList);

            // Captured now because geofenceInfo may be replaced or nulled before the asynchronous
            // callback runs; the callback stores this snapshot.
            final JSONArray info = geofenceInfo;
            geofencingClient.addGeofences(builder.build(), createPendingIntent()).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {

                        // Polygon adds only record the time and leave geofenceInfo alone; circular
                        // adds store the snapshot as the registered list that collectStaleGeoIds
                        // and restoreGeofences read back.
                        if (updateAddTime) {
                            lastAddTime = new Date().getTime();
                        } else {
                            GeofenceStore.registerGeofences(context, info);
                            geofenceInfo = null;
                        }

                    } else {
                        Exception ex = task.getException();
                        if (ex != null) {
                            StringBuilder msgB = new StringBuilder();
                            msgB.append("[PPGeofenceManager][addGeofencesToGeofencingApi][onComplete] ジオ登録 失敗:").append(ex.getLocalizedMessage());
                        }
                        // On failure nothing is stored and the pending info is dropped, for
                        // polygon and circular adds alike.
                        geofenceInfo = null;
                    }
                }
            });

        } catch (NullPointerException ex) {
            // Synchronous failures from the client, such as SecurityException without location
            // permission, are reported through EventSender instead of being thrown.
            StringBuilder msg = new StringBuilder();
            msg.append("NullPointerException").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (SecurityException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("SecurityException").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (IllegalArgumentException | IllegalStateException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("IllegalArgumentException").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (Exception e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        }
    }

    /**
     * 保存されている領域情報のうち、渡された領域に含まれないものの ID のリストを生成する。
     * セッションのデータが残っている領域は監視終了リストに保存する。
     *
     * @param geoAreas 登録したい領域
     * @return 削除目的となる領域のID
     */
    private List<String> collectStaleGeoIds(List<GeoArea> geoAreas) {
        // Example: stored IDs "1" and "2" with one passed area whose id is 2 returns ["1"], and
        // entry "1" is also copied to the left-monitoring list if it still has circle session
        // data.
        List<String> toBeRemoveGeo = new ArrayList<>();
        try {
            JSONArray leftMonitoringListArray = GeofenceStore.getLeftMonitoringList(context);
            JSONArray savedGeofenceList = GeofenceStore.getRegisteredGeofences(context);

            // 渡されたジオ情報と保存されたジオ情報を比較し保存された情報だけにあるジオ情報を削除対象とする
            if (savedGeofenceList.length() > 0) {
                for (int index = 0; index < savedGeofenceList.length(); index++) {
                    JSONObject savedGeo = savedGeofenceList.getJSONObject(index);
                    String geoId = null;
                    // Assumed stale until a passed area matches; an entry without geo_id keeps
                    // geoId null and is skipped below by the isEmpty check.
                    boolean shouldRemove = true;
                    if (savedGeo.has("geo_id")) {
                        geoId = savedGeo.getString("geo_id");
                        // Every passed area is matched against the stored ID.
                        int maxIndex = geoAreas.size();
                        for (int serverIndex = 0; serverIndex < maxIndex; serverIndex++) {
                            GeoArea serverGeo = geoAreas.get(serverIndex);
                            // Area ids are compared in their String.valueOf form, the same form
                            // registerGeofences stores as geo_id.
                            if (serverGeo != null && geoId.equals(String.valueOf(serverGeo.id))) {
                                shouldRemove = false;
                                break;
                            }
                        }
                    }

                    if (shouldRemove && !TextUtils.isEmpty(geoId)) {
                        toBeRemoveGeo.add(geoId);

                        // 削除対象の領域にセッションのデータが残っている場合は監視終了リストに追加する
                        if (GeoAreaSessionOperator.loadCircleSession(context, geoId) != null) {
                            // The whole stored entry, with its coordinates and radius, is appended
                            // to the left-monitoring list already saved.
                            leftMonitoringListArray.put(savedGeo);
                        }
                    }
                }

                // 監視終了リストを保存する
                GeofenceStore.saveLeftMonitoringList(context, leftMonitoringListArray);
            }
        } catch (Exception e) {
            // A failure part way through, such as a JSON error, skips saving the left-monitoring
            // list but still returns the IDs collected so far.
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        }

        return toBeRemoveGeo;
    }

    /**
     * Builds up to seven fences, six 70 m circles ringed around supportLatLng and one 1000 m
     * circle centred on it; a fence whose builder throws is reported and left out, so fewer can
     * come back.
     */
    private List<Geofence> createPolygonGeofences(Location supportLatLng) {
        List<Location> polygonLatLngs = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // i = 0 gives 60 and i = 5 gives 360, due north, so the six points sit 60 degrees
            // apart at the fixed offset from GeoPointOffset.
            int bearing = i * 60 + 60;
            Location updatedPoint = GeoPointOffset.offsetLocation(supportLatLng, bearing, 0.1, "PolyGeoArea_" + i);
            polygonLatLngs.add(updatedPoint);
        }

        List<Geofence> geofences = new ArrayList<>();
        // Develop builds also record the ring points and centre in LogsPreferences.
        if (SdkFlags.isSdkDevelop(context)) {
            LogsPreferences.setPolygonGeoEventInfo(context, polygonLatLngs, supportLatLng);
        }
        for (Location geofencePoint : polygonLatLngs) {
            try {
                geofences.add(createGeofence(geofencePoint, 70));
            } catch (IllegalArgumentException e) {
                EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
            } catch (Exception e) {
                EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
            }
        }
        // This renames the caller's own Location object, because the large fence takes its request
        // ID from the provider.
        supportLatLng.setProvider("PolyGeoAreaLarge");
        try {
            geofences.add(createGeofence(supportLatLng, 1000));
        } catch (IllegalArgumentException e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        } catch (Exception e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        }
        return geofences;
    }

    /**
     * 与えられたジオフェンスのリストを登録解除する.
     *
     * @param geoIds 削除したいジオフェンスのリスト
     */
    private void removeGeofencesFromApi(List<String> geoIds) {
        try {
            // An empty list returns before any client call.
            if (geoIds == null || geoIds.size() == 0) {
                return;
            }
            ensureGeofencingClient();
            if (geofencingClient == null) {
                return;
            }

            // Removal by request ID touches only the named fences; the stored registered list is
            // left as it is.
            geofencingClient.removeGeofences(geoIds).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                    } else if (task.getException() != null) {
                        Exception ex = task.getException();
                        if (ex != null) {
                            StringBuilder msgB = new StringBuilder();
                            msgB.append("[PPGeofenceManager][removeGeofencesFromGeofencingApi][onComplete] ジオ選択解除 失敗:")
                                    .append(ex.getLocalizedMessage());
                        }
                    }
                }
            });

        } catch (NullPointerException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("NullPointerException :").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (IllegalStateException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("IllegalStateException :").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (SecurityException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("SecurityException :").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (IllegalArgumentException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("IllegalArgumentException").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (Exception e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        }
    }

    // geofencingClient を準備する
    private void ensureGeofencingClient() {
        if (context == null) {
            return;
        }
        // Without the geoarea permission preference the client stays null and callers return
        // early; once created it is reused, since only null is checked.
        if (!PermissionPreferences.isStartPermissionsGeoarea(context)) {
            return;
        }
        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(context);
        }
    }

    private void clearGeofenceList() {
        // Only the in-memory list is cleared; registrations in the API and stored info are
        // untouched.
        if (hasGeofences()) {
            geofences.clear();
        }
    }

    /**
     * 全てのジオフェンスを削除する。
     */
    private void removeAllGeofences() {
        try {
            ensureGeofencingClient();
            if (geofencingClient == null) {
                return;
            }
            // Removing by PendingIntent drops every fence registered with it, polygon and circular
            // alike, which relies on createPendingIntent building the same intent each time.
            geofencingClient.removeGeofences(createPendingIntent())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                try {
                                    // The stored registered list is dropped only once the API
                                    // confirms removal; a failure while dropping it is ignored.
                                    PreferenceUtils.removeKey(context, "pp_geo_data", "pp_registered_geofence_list");
                                } catch (Exception e) {
                                    return;
                                }
                            } else if (task.getException() != null) {
                                Exception ex = task.getException();
                                if (ex != null) {
                                    StringBuilder msgB = new StringBuilder();
                                    msgB.append("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi][onComplete] ジオ全解除 失敗:").append(ex.getLocalizedMessage());
                                }
                            }
                        }
                    });

        } catch (NullPointerException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("NullPointerException").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (IllegalStateException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("IllegalStateException").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (SecurityException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("SecurityException").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (Exception e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        }
    }

    /**
     * ポリゴン領域のジオフェンス ID のリストを生成する
     */
    private static List<String> buildPolygonGeoIds() {
        // These names must match the ones createPolygonGeofences gives its fences, or removal by
        // ID misses them.
        List<String> toBeRemoveGeo = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            toBeRemoveGeo.add("PolyGeoArea_" + i);
        }
        toBeRemoveGeo.add("PolyGeoAreaLarge");
        return toBeRemoveGeo;
    }

    private PendingIntent createPendingIntent() {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(context, PPGeoAreaReceiver.class);
        // Request code 0 with the same explicit intent yields the same PendingIntent for every add
        // and remove-all call.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 登録済みのジオフェンス、内部のリスト、保存した領域の情報を全て削除する。
     */
    public void clearAll() {
        // Without a context nothing is cleared, not even the in-memory list.
        if (context == null) {
            return;
        }

        // Removal runs asynchronously while the two stored lists are deleted at once below, so
        // stored state is gone even if the API removal later fails.
        removeAllGeofences();
        clearGeofenceList();
        PreferenceUtils.removeKey(context, "pp_geo_data", "pp_registered_geofence_list");
        PreferenceUtils.removeKey(context, "pp_geo_data", "pp_circle_geo_left_monitoring_list");
    }

    /**
     * Polygon fences are placed only while circular fences are stored.
     */
    public void registerPolygonGeofence(Location location) {
        try {
            if (location == null) {
                return;
            }

            if (GeofenceStore.isGeofenceExist(context)) {
                Date currentTime = new Date();
                long currentTimeInMillis = currentTime.getTime();
                StringBuilder msg = new StringBuilder();
                msg.append("[PPGeofenceManager][setPolygonGeofence] lastAddTime: ").append(lastAddTime).
                        append(", currentTime:").append(currentTimeInMillis);

                // Re-register when no polygon add has succeeded yet, when over 30 s have passed,
                // or when lastAddTime lies in the future after a clock change; e.g. lastAddTime
                // 100000 and now 125000 skips, since 130000 is not below 125000.
                if (0L == lastAddTime
                        || lastAddTime + 30 * 1000 < currentTimeInMillis
                        || lastAddTime > currentTimeInMillis) {

                    // Old polygon fences are removed by ID before the new ring is added, whether
                    // or not polygons stay enabled.
                    removeGeofencesFromApi(buildPolygonGeoIds());
                    // ポリゴン領域検知が無効な場合はポリゴン領域を登録しない
                    if (!AppConfigStore.isPolygonEnabled(context)) {
                        // With polygons disabled, monitoring is handed to GeoAreaTask with this
                        // location and lastAddTime stays unchanged, so the next call takes this
                        // path again.
                        GeoAreaTask.restartMonitoring(context, location, false, false);
                        return;
                    }
                    // true makes a successful add stamp lastAddTime and leave geofenceInfo
                    // untouched.
                    addGeofencesToApi(createPolygonGeofences(location), true);
                }
            }
        } catch (NumberFormatException e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        } catch (Exception e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        }
    }

    /**
     * 円形の領域の登録を行う
     *
     * @param geoAreas 登録する領域のリスト
     */
    public void registerGeofences(List<GeoArea> geoAreas) {
        // An empty list still runs collectStaleGeoIds so every stored area with session data moves
        // to the left-monitoring list; its IDs go unused because all fences tied to the
        // PendingIntent are removed.
        if (geoAreas.size() == 0) {
            collectStaleGeoIds(new ArrayList<GeoArea>());
            removeAllGeofences();
            return;
        }
        // Stale IDs are removed first; areas that remain are re-added below under the same IDs.
        List<String> toBeRemoveGeo = collectStaleGeoIds(geoAreas);
        removeGeofencesFromApi(toBeRemoveGeo);

        // List and info are rebuilt from scratch, so only the passed areas end up in the next
        // stored registered list.
        clearGeofenceList();
        geofenceInfo = new JSONArray();

        for (GeoArea geoArea : geoAreas) {
            if (geoArea != null && geoArea.points != null) {
                if (geoArea.points.size() == 0) {
                    continue;
                }

                try {
                    // Only the first point is used, as the circle's centre and radius.
                    GeoAreaPoint point = geoArea.points.get(0);
                    String geoId = String.valueOf(geoArea.id);
                    // The area id goes into the provider so createGeofence uses it as the request
                    // ID.
                    Location location = new Location(geoId);
                    location.setLatitude(point.latitude);
                    location.setLongitude(point.longitude);
                    Geofence geofence = createGeofence(location, point.radius);
                    addGeofenceToList(geofence);

                    // These keys are what collectStaleGeoIds and restoreGeofences read back once
                    // the add succeeds and this array is stored.
                    JSONObject geofenceJson = new JSONObject();
                    geofenceJson.put("geo_id", geoId);
                    geofenceJson.put("lat", point.latitude);
                    geofenceJson.put("lon", point.longitude);
                    geofenceJson.put("radius", point.radius);
                    geofenceInfo.put(geofenceJson);
                } catch (Exception e) {
                    // A failing area is reported and skipped; the rest are still registered.
                    EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
                }
            }
        }
        // false makes a successful add store geofenceInfo instead of stamping lastAddTime.
        addGeofencesToApi(geofences, false);
    }

    /**
     * true の場合は最後の位置情報を中心にポリゴン領域を登録し、false の場合はポリゴン領域を解除する
     *
     * @param online ポリゴン領域を登録するか
     */
    public void refreshGeofences(boolean online) {
        if (context == null) {
            return;
        }
        // Nothing happens unless geoarea monitoring has been started.
        if (!PermissionPreferences.isGeoareaStarted(context)) {
            return;
        }
        if (online) {
            // 最後に取得した位置情報を使う
            Location location = LocationUtil.getBestLastLocation(context);
            // Unlike registerPolygonGeofence, this adds the ring at once, with no 30 second check
            // and no prior removal of old polygon fences.
            if (location != null) {
                addGeofencesToApi(createPolygonGeofences(location), true);
            }
        } else {
            // ポリゴン領域を解除する
            removeGeofencesFromApi(buildPolygonGeoIds());
        }
    }

    /**
     * 新しい位置情報を中心にポリゴン領域をセットする
     *
     * @param location 新規に値を取得した位置情報
     */
    public void updateWithLocation(Location location) {
        // Each guard returns silently: no context, no geoarea permission preference, or no stored
        // circular fences.
        if (context == null) {
            return;
        }
        if (!PermissionPreferences.isStartPermissionsGeoarea(context)) {
            return;
        }
        if (!GeofenceStore.isGeofenceExist(context)) {
            return;
        }

        AppConfigManager appConfigManager = AppConfigManager.getInstance(context);

        // Once the detection limit is reached, monitoring is stopped through SdkController if it
        // was started, and no polygon is placed.
        if (appConfigManager.isGeoAreaDetectLimitReached()) {

            if (PermissionPreferences.isGeoareaStarted(context)) {
                SdkController sdkController = SdkController.getInstance();
                sdkController.stopGeofenceMonitoring(context);
            }
        } else {
            // Otherwise the ring is re-centred on this location, subject to the 30 second
            // throttle.
            registerPolygonGeofence(location);
        }
    }

    /**
     * Reflects only the in-memory list of circular fences, not the API or stored state.
     */
    public boolean hasGeofences() {
        return geofences != null && geofences.size() > 0;
    }

    public void restoreGeofences() {
        try {
            if (SdkFlags.isSdkDevelop(context)) {
                LogsPreferences.setGeoAreaRegisterTime(context, System.currentTimeMillis());
            }
            // An empty stored list leaves the in-memory list as it is.
            JSONArray savedGeofenceList = GeofenceStore.getRegisteredGeofences(context);

            if (savedGeofenceList.length() == 0) {
                return;
            }
            clearGeofenceList();

            for (int index = 0; index < savedGeofenceList.length(); index++) {
                JSONObject savedGeo = savedGeofenceList.getJSONObject(index);
                // Each entry must hold geo_id, lat, lon and radius; a missing key or bad value
                // throws and silently abandons the whole restore before any API call.
                Location location = new Location(savedGeo.getString("geo_id"));
                location.setLatitude(savedGeo.getDouble("lat"));
                location.setLongitude(savedGeo.getDouble("lon"));
                // The stored radius is read with its fractional part kept.
                Geofence geofence = createGeofence(location, (float) savedGeo.getDouble("radius"));
                addGeofenceToList(geofence);
            }
            // The stored array becomes the pending info, so a successful add writes the same list
            // back.
            geofenceInfo = savedGeofenceList;
            addGeofencesToApi(geofences, false);
        } catch (Exception e) {
            //nothing to do
        }
    }
}
