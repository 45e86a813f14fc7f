/*
 * Downloads a gzipped Wi-Fi place list and, when the server reports status 2000 with a creation
 * time different from the stored one, replaces the stored places and their tag links through
 * GeoQueries. syncWifiList follows the same sequence as the beacon sync: build the URL, ensure
 * credentials and sign unless a flag disables storage auth, fetch, flatten and check the status.
 * saveWifiList then parses every entry before clearing the old rows. Unlike the beacon list, the
 * top-level tags and each entry's wifi_tags are optional.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import jp.evvetro.android.data.model.PlaceRecord;
import jp.evvetro.android.data.model.TagEntry;
import jp.evvetro.android.store.GeoQueries;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.network.NetworkParamsEditor;
import jp.evvetro.android.network.json.JsonMapper;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.LogsPreferences;
import jp.evvetro.android.storage.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WifiListRequest extends ApiRequest {

    public WifiListRequest(Context context) {
        super(context);
    }

    @Override
    protected final void prepare() {
        // Without an app key, url keeps its previous value.
        if (appKey == null) return;

        // URL
        this.url = NetworkParamsEditor.buildS3Url(appKey, "wifi", "wifi_list.json.gz", deviceId);
    }

    @Override
    protected final void buildBody() {
    }

    @Override
    protected final void execute() {
        // Signs the URL that prepare built, so it must run after prepare.
        addSignedHeaders(this.url, deviceId);
    }

    /**
     * Returns true when the status is 2000 and either the stored creation time matches or the save
     * succeeds. Request, parse and JSON failures give false.
     */
    public final boolean syncWifiList() {
        boolean bStoreLatest = false;
        try {
            prepare();

            if (!SdkFlags.isDisuseS3Auth(appContext)) {
                if (!hasValidCredentials()) {
                    TokenRequest t = new TokenRequest(appContext);
                    if (!t.authenticate()) return false;
                }
                execute();
            }

            HashMap<String,String> mapResponse = new HashMap<>();
            String response = "";
            try {
                // A failed request is reported and leaves response empty. That means status 0, so
                // the sync returns false.
                response = this.awsSigner.request(this.headers, null, this.url, "wifi_list_last_modified");
            }catch (Exception e){
                EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
            }

            if (!TextUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                mapResponse = JsonMapper.toMap(json);
            }

            // A missing or non-numeric status_code becomes 0 and takes the false path.
            int nStaus = 0;
            if(!TextUtils.isEmpty(mapResponse.get("status_code"))){
                try {
                    nStaus = Integer.parseInt(mapResponse.get("status_code"));
                }catch (NumberFormatException e){
                    nStaus = 0;
                }
            }
            if(2000 == nStaus){
                // Equal epoch-millis values mean the stored list is current, so the database is
                // not rewritten.
                long lCreated = PreferenceUtils.getLongOrZero(appContext, "pp_logs_data", "wifi_list_created_date");
                long lCreatedRes = DateUtil.parseToMillis(mapResponse.get("created"),"yyyy-MM-dd HH:mm:ss");
                if(lCreated==lCreatedRes){
                    bStoreLatest = true;
                    return true;
                }
                // On failure the creation time is not advanced, so the next sync retries the save.
                if(!saveWifiList(mapResponse)){
                    // wifiList DB操作失敗
                    return bStoreLatest;
                }
                LogsPreferences.putLogSize(appContext, "wifi_list_created_date", DateUtil.parseToMillis(mapResponse.get("created"),"yyyy-MM-dd HH:mm:ss"));
                return true;
            }
        }catch (ParseException e){
        }catch (JSONException e){
        }catch (NullPointerException e) {
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
        }catch (Exception e) {
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
        }
        // JSON and parse errors end here without a report.
        return bStoreLatest;
    }

    /**
     * Builds every PlaceRecord first, so a malformed entry throws into the catch and returns false
     * before any rows are cleared.
     */
    private static boolean saveWifiList(HashMap<String, String> mapData){
        boolean bSuccess = false;
        try {
            ArrayList<PlaceRecord> arrayList=new ArrayList<>();
            JSONArray data = new JSONArray(mapData.get("data"));
            JSONArray tags = new JSONArray();
            // A missing "tags" key leaves an empty map, so every tag name becomes null; "data" is
            // still required.
            if(mapData.get("tags")!=null){tags = new JSONArray(mapData.get("tags"));}
            HashMap<String,String> tagMap = new HashMap<>();
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                tagMap.put(tag.getString("id"), tag.getString("name"));
            }

            for (int i = 0; i < data.length(); i++) {
                JSONObject cell = data.getJSONObject(i);

                ArrayList<TagEntry> tagList=new ArrayList<>();
                // An entry with a null or absent wifi_tags gets an empty tag list. Entries whose
                // tag ids are not strings fail the cast and abort the save.
                if(!cell.isNull("wifi_tags")){
                    JSONArray celltags = new JSONArray(cell.getString("wifi_tags"));
                    for (int j = 0; j < celltags.length(); j++) {
                        TagEntry t=new TagEntry();
                        t.wifiId=cell.getString("id");
                        t.tagId=(String) celltags.get(j);
                        t.tagName=tagMap.get(celltags.get(j));
                        tagList.add(t);
                    }
                }
                PlaceRecord p=new PlaceRecord();
                p.id=cell.getString("id");
                p.wifiUuid=cell.getString("wifi_uuid");
                p.bssid=cell.getString("bssid");
                p.name=cell.getString("name");
                p.latitude=cell.getString("latitude");
                p.longitude=cell.getString("longitude");
                p.visibility=cell.getString("visibility");
                p.tags=tagList;
                arrayList.add(p);
            }

            // Places and tag records are cleared only when entries exist. A failure in either
            // clear returns false before inserting.
            if(GeoQueries.hasEntries(appContext)){
                if(!GeoQueries.clearPlaces(appContext)) {
                    return false;
                }
                if(!GeoQueries.clearRecords(appContext)) {
                    return false;
                }
            }

            // An empty data array counts as success once the old rows are cleared.
            bSuccess = true;
            if(arrayList.size()>0){
                // An exception from the insert is turned into false here, so the stamps below
                // still roll back.
                try {
                    bSuccess = GeoQueries.insertPlaces(appContext,arrayList);
                }catch (Exception e){
                    bSuccess = false;
                }
            }

            // On success, the save stamp copies last-modified. On failure, last-modified is set
            // back to the last successful save stamp.
            if(bSuccess) {
                LogsPreferences.putLogStamp(appContext, "wifi_list_db_save_date", PreferenceUtils.getLongOrZero(appContext, "pp_logs_data", "wifi_list_last_modified"));
            }else{
                LogsPreferences.putLogStamp(appContext, "wifi_list_last_modified", PreferenceUtils.getLongOrZero(appContext, "pp_logs_data", "wifi_list_db_save_date"));
            }
        }catch (Exception e) {
            // データ変換等失敗
        }
        return bSuccess;
    }
}
