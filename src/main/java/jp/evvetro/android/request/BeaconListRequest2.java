/*
 * syncBeaconList drives the whole request. prepare builds the S3 URL from the app key,
 * authentication and header signing run unless S3 auth is disabled, and the signer then fetches
 * the list. The response must carry status 2000, and its created time is compared with the stored
 * one before saveBeaconList parses everything and rewrites the BeaconStore rows. Every failure
 * returns false, and exceptions are reported through EventSender instead of thrown.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.evvetro.android.data.model.BeaconData;
import jp.evvetro.android.data.model.BeaconTag;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.network.NetworkParamsEditor;
import jp.evvetro.android.network.json.JsonMapper;
import jp.evvetro.android.storage.LogsPreferences;
import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.store.BeaconStore;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.SdkFlags;

/**
 * Syncs the iBeacon list (beacon/beacon_list.json.gz) into the iBeacon tables, as BeaconListRequest
 * does for PP beacons. The tables are replaced only when the server's "created" time differs from
 * the stored one.
 * <pre>
 * {"status_code": 2000, "created": "yyyy-MM-dd HH:mm:ss",
 *  "data": [{"uuid": "...", "major": 1, "minor": 2, "name": "...", "beacon_tags": ["t1"]}],
 *  "tags": [{"id": "t1", "name": "..."}]}
 * </pre>
 */
public final class BeaconListRequest2 extends ApiRequest {

    public BeaconListRequest2(Context context) {
        super(context);
    }

    @Override
    protected final void prepare() {
        // Without an app key the URL stays unset.
        if (appKey == null) return;
        this.url = NetworkParamsEditor.buildS3Url(appKey, "beacon", "beacon_list.json.gz", deviceId);
    }

    @Override
    protected final void buildBody() {
    }

    @Override
    protected final void execute() {
        // Adds signature headers for the URL and device id to this.headers; this step is skipped
        // when S3 auth is disabled.
        addSignedHeaders(this.url, deviceId);
    }

    /**
     * Returns true when the stored list matches the server's or was just replaced.
     */
    public final boolean syncBeaconList() {
        try {
            prepare();
            if (!SdkFlags.isDisuseS3Auth(appContext)) {
                // A TokenRequest runs only when no valid credentials are held; if it fails, the
                // sync ends with false.
                if (!hasValidCredentials()) {
                    TokenRequest t = new TokenRequest(appContext);
                    if (!t.authenticate()) return false;
                }
                execute();
            }
            String response = this.awsSigner.request(this.headers, null, this.url, "beacon_list_last_modified");
            // An empty answer counts as a failure.
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            HashMap<String, String> mapResponse = JsonMapper.toMap(new JSONObject(response));
            // status_code is compared as text, because JsonMapper turns the number 2000 into
            // "2000".
            if (!"2000".equals(mapResponse.get("status_code"))) {
                return false;
            }
            long created = DateUtil.parseToMillis(mapResponse.get("created"), "yyyy-MM-dd HH:mm:ss");
            // An unchanged created time means the stored list is current, so nothing is written
            // and the sync still succeeds.
            if (PreferenceUtils.getLongOrZero(appContext, "pp_logs_data", "beacon_list_created_date") == created) {
                return true;
            }
            if (!saveBeaconList(mapResponse)) {
                return false;
            }
            // The created time is stored only after the rows are saved, so a failed save is tried
            // again on the next sync.
            LogsPreferences.putLogSize(appContext, "beacon_list_created_date", created);
            return true;
        } catch (Exception e) {
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
        }
        return false;
    }

    /**
     * Everything is parsed before the tables are cleared, so a malformed list keeps the old rows.
     */
    private static boolean saveBeaconList(HashMap<String, String> mapData) throws Exception {
        HashMap<String, String> tagMap = new HashMap<>();
        // tags is optional; without it every tag name stays null.
        if (mapData.get("tags") != null) {
            JSONArray tags = new JSONArray(mapData.get("tags"));
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                tagMap.put(tag.getString("id"), tag.getString("name"));
            }
        }
        List<BeaconData> beacons = new ArrayList<>();
        JSONArray data = new JSONArray(mapData.get("data"));
        for (int i = 0; i < data.length(); i++) {
            JSONObject cell = data.getJSONObject(i);
            BeaconData beacon = new BeaconData();
            // A missing uuid, major or minor throws here, which ends the sync before any row is
            // touched.
            beacon.uuid = cell.getString("uuid");
            beacon.major = cell.getInt("major");
            beacon.minor = cell.getInt("minor");
            // name may be absent and then stays null.
            beacon.beaconName = cell.optString("name", null);
            beacon.tags = new ArrayList<>();
            JSONArray cellTags = cell.optJSONArray("beacon_tags");
            for (int j = 0; cellTags != null && j < cellTags.length(); j++) {
                BeaconTag tag = new BeaconTag();
                // The key joins uuid, major and minor: uuid "U" with major 1 and minor 2 gives
                // "U_1_2".
                tag.key = beacon.uuid + "_" + beacon.major + "_" + beacon.minor;
                tag.tagId = cellTags.getString(j);
                // A tag id that is not in the tags list gets a null name.
                tag.tagName = tagMap.get(tag.tagId);
                tag.tagType = "i";
                beacon.tags.add(tag);
            }
            beacons.add(beacon);
        }
        // Existing rows are cleared first; if clearing fails, nothing new is written.
        if (BeaconStore.hasBeacons(appContext) && !BeaconStore.clearBeacons(appContext)) {
            return false;
        }
        // An empty data list leaves the tables empty and still counts as saved.
        return beacons.isEmpty() || BeaconStore.saveBeacons(appContext, beacons);
    }
}
