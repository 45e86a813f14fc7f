/*
 * Downloads a gzipped beacon list from a storage URL and, when the server reports status 2000 with
 * a creation time different from the one last stored, replaces the locally stored beacon areas and
 * their "p" tags. syncBeaconList drives the whole exchange: prepare builds the URL, then
 * credentials are ensured and execute signs the headers unless a flag disables storage auth, then
 * the response is fetched, flattened into a string map and passed to saveBeaconList. The creation
 * time is written only after a successful save, so a failed save makes the next sync try again.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.evvetro.android.data.model.BeaconArea;
import jp.evvetro.android.data.model.BeaconTag;
import jp.evvetro.android.store.BeaconDataStore;
import jp.evvetro.android.store.BeaconStore;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.network.NetworkParamsEditor;
import jp.evvetro.android.network.json.JsonMapper;
import jp.evvetro.android.util.CoordinateParser;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.LogsPreferences;
import jp.evvetro.android.storage.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconListRequest extends ApiRequest {

    public BeaconListRequest(Context context) {
        super(context);
    }

    @Override
    protected final void prepare() {
        // Without an app key the URL is left as it was, and the request later uses whatever url
        // already holds.
        if (appKey == null) return;

        // URL
        this.url = NetworkParamsEditor.buildS3Url(appKey, "beacon", "ppbeacon_list.json.gz", deviceId);
    }

    @Override
    protected final void buildBody() {
    }

    @Override
    protected final void execute() {
        // Must run after prepare, because the signature is computed over the URL that prepare
        // builds.
        addSignedHeaders(this.url, deviceId);
    }

    /**
     * Returns true when the status is 2000 and either the stored creation time already matches the
     * response or the list is saved. Any other status, a request failure, or a parse or JSON error
     * gives false.
     */
    public final boolean syncBeaconList() {
        boolean bStoreLatest = false;
        try {
            prepare();

            // With storage auth disabled, no token check or signing happens and the request goes
            // out with this.headers unchanged.
            if (!SdkFlags.isDisuseS3Auth(appContext)) {
                if (!hasValidCredentials()) {
                    TokenRequest t = new TokenRequest(appContext);
                    // A failed token fetch ends the sync before any request is sent.
                    if (!t.authenticate()) return false;
                }
                execute();
            }

            HashMap<String,String> mapResponse = new HashMap<>();
            String response = "";
            try {
                // A request failure is reported and leaves response empty. That yields status 0
                // below, so the sync returns false without touching the database.
                response = this.awsSigner.request(this.headers, null, this.url, "ppbeacon_list_last_modified");
            }catch (Exception e){
                EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
            }

            long serverTime = this.awsSigner.getServerTime();
            StringBuilder sbLog = new StringBuilder();
            sbLog.append("[PPBeaconListRequest] サーバ処理終了【PPビーコン】");
            sbLog.append("response:");
            sbLog.append(response);

            sbLog.append(" servertime:");
            sbLog.append(serverTime);
            sbLog.append(" serverdate:");
            sbLog.append(DateUtil.formatDate((new java.util.Date(serverTime)),"yyyy/MM/dd HH:mm:ss"));
            sbLog.append(" clienttime:");
            sbLog.append(new Date().getTime());
            sbLog.append(" clientdate:");
            sbLog.append(DateUtil.formatNow("yyyy/MM/dd HH:mm:ss"));

            if (!TextUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                mapResponse = JsonMapper.toMap(json);
            }

            // A missing or non-numeric status_code becomes 0, which is handled like any status
            // other than 2000.
            int nStaus = 0;
            if(!TextUtils.isEmpty(mapResponse.get("status_code"))){
                try {
                    nStaus = Integer.parseInt(mapResponse.get("status_code"));
                }catch (NumberFormatException e){
                    nStaus = 0;
                }
            }
            // Server and client times are recorded before the freshness check, so they update even
            // when the list has not changed.
            if(2000 == nStaus){
                LogsPreferences.putLogSize(appContext, "ppbeacon_list_server_date", serverTime);
                LogsPreferences.putLogSize(appContext, "ppbeacon_list_client_date", new Date().getTime());

                // Both values are epoch millis, the second parsed from the response's "created"
                // text. Equal values mean the stored list is current, so nothing is rewritten and
                // true is returned.
                long lCreated = PreferenceUtils.getLongOrZero(appContext, "pp_logs_data", "ppbeacon_list_created_date");
                long lCreatedRes = DateUtil.parseToMillis(mapResponse.get("created"),"yyyy-MM-dd HH:mm:ss");
                if(lCreated==lCreatedRes){
                    bStoreLatest = true;
                    return true;
                }
                // On failure the stored creation time keeps its old value, so the next sync
                // compares against it and retries the save.
                if(!saveBeaconList(mapResponse)){
                    // beaconList DB操作失敗
                    return bStoreLatest;
                }
                LogsPreferences.putLogSize(appContext, "ppbeacon_list_created_date", DateUtil.parseToMillis(mapResponse.get("created"),"yyyy-MM-dd HH:mm:ss"));
                return true;
            }
        }catch (ParseException e){
        }catch (JSONException e){
        }catch (NullPointerException e) {
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
        }catch (Exception e) {
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
        }
        // Parse and JSON errors reach this point silently; the other exceptions are reported
        // first.
        return bStoreLatest;
    }

    /**
     * Builds every BeaconArea before clearing anything. A malformed entry therefore throws into
     * the catch and returns false while the existing rows stay intact.
     */
    private static boolean saveBeaconList(HashMap<String, String> mapData){
        boolean bSuccess = false;
        try {
            ArrayList<BeaconArea> arrayList=new ArrayList<>();
            // Both "data" and "tags" must hold JSON array text; if either is absent or malformed,
            // parsing fails.
            JSONArray data = new JSONArray(mapData.get("data"));
            JSONArray tags = new JSONArray(mapData.get("tags"));
            HashMap<String,String> tagMap = new HashMap<>();
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                tagMap.put(tag.getString("id"), tag.getString("name"));
            }

            for (int i = 0; i < data.length(); i++) {
                JSONObject cell = data.getJSONObject(i);
                String productNo = cell.getString("product_no");
                // getString returns an array value as its JSON text, so beacon_tags parses whether
                // the server sends a real array or a string containing one.
                JSONArray celltags = new JSONArray(cell.getString("beacon_tags"));

                ArrayList<BeaconTag> tagList=new ArrayList<>();
                for (int j = 0; j < celltags.length(); j++) {
                    BeaconTag t=new BeaconTag();
                    t.key=productNo;
                    // The cast requires string ids, so a numeric tag id aborts the whole save. An
                    // id that is not in tagMap gets a null name.
                    t.tagId=(String) celltags.get(j);
                    t.tagName=tagMap.get(celltags.get(j));
                    // The type "p" matches the deleteTag call below, so only tags written here are
                    // cleared on the next replace.
                    t.tagType="p";
                    tagList.add(t);
                }
                BeaconArea b=new BeaconArea();
                b.productNo=productNo;
                b.name=cell.getString("name");
                b.latitude=CoordinateParser.parseCoordinate(cell.getString("latitude"));
                b.longitude=CoordinateParser.parseCoordinate(cell.getString("longitude"));
                b.property=cell.getString("property");
                b.beaconKey=cell.getString("beaconkey");
                b.hashKey=cell.getString("hashkey");
                b.beaconDate=cell.isNull("beacon_date")?null:cell.getString("beacon_date");
                b.serverDate=cell.isNull("server_date")?null:cell.getString("server_date");
                b.tags=tagList;
                arrayList.add(b);
            }

            // Both clears run only when beacon rows exist. Either one failing returns false before
            // anything new is inserted.
            if(BeaconDataStore.hasBeaconDataRows(appContext)){
                if(!BeaconDataStore.clearBeaconData(appContext)) {
                    // beaconData DB操作失敗
                    return false;
                }
                if(!BeaconStore.deleteTag(appContext,"p")) {
                    // beaconTag DB操作失敗
                    return false;
                }
            }

            bSuccess = true;
            // An empty data array still counts as success: the old rows are cleared and nothing is
            // inserted.
            if(arrayList.size()>0){
                bSuccess = BeaconDataStore.saveBeaconDataList(appContext,arrayList);
            }

            // On success, the save stamp takes the current last-modified value. On failure,
            // last-modified is set back to the last successful save stamp.
            if(bSuccess) {
                LogsPreferences.putLogStamp(appContext, "ppbeacon_list_db_save_date", PreferenceUtils.getLongOrZero(appContext, "pp_logs_data", "ppbeacon_list_last_modified"));
            }else{
                LogsPreferences.putLogStamp(appContext, "ppbeacon_list_last_modified", PreferenceUtils.getLongOrZero(appContext, "pp_logs_data", "ppbeacon_list_db_save_date"));
            }
        }catch (Exception e) {
            // データ変換等失敗
        }
        return bSuccess;
    }
}
