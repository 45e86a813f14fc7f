/*
 * Gets a user's POI geo-area tag ids (home, work, other) and member group ids, either from a
 * preference cache younger than five minutes or from the server. loadUserInfo runs prepare,
 * buildBody and execute, returns the cached map if it is fresh, and otherwise posts the body and
 * parses the reply with parseUserInfo. A status-2000 reply is cached as raw JSON text together
 * with the fetch time. fetchUserInfo builds the body and, when there is no fresh cache, hands it
 * to FcmManager.sendUserInfoRequest and returns null.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.network.NetworkParamsEditor;
import jp.evvetro.android.network.json.JsonMapper;
import jp.evvetro.android.notification.NotificationItem;
import jp.evvetro.android.tasks.FcmManager;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.storage.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoRequest extends ApiRequest {

    public UserInfoRequest(Context context) {
        super(context);
    }

    @Override
    protected final void prepare() {
        // Without an app key, url stays unset.
        if (appKey == null) return;

        StringBuilder URL = new StringBuilder();
        URL.append(NetworkParamsEditor.getApiBaseUrl("getuserinfo"));
        this.url = URL.toString();
    }

    @Override
    protected final void buildBody() {
        // Each call appends another body to bodies. If building it throws, nothing is appended and
        // fetchUserInfo returns null.
        JSONObject json = new JSONObject();
        try {
            json.put("os", "android");
            json.put("app", PackageUtil.getPackageNameOrSandbox(appContext));
            json.put("app_key", appKey);
            json.put("uuid", ApiKeyHolder.getInstance(appContext).getUuid());

            String body = json.toString();
            bodies.add(body);
        } catch (Exception e) {
            e.getMessage();
            e.fillInStackTrace();
        }
    }

    @Override
    protected final void execute() {
        this.headers.add(new Pair<String, String>("Content-Type", "application/x-www-form-urlencoded"));
    }

    /**
     * Returns null for an empty reply or a status other than 2000, and otherwise a map with up to
     * four keys. Because JsonMapper.toMap flattens values to strings, nested fields arrive as JSON
     * text and are parsed again here. For example, poi_geoareatag_id
     * {"home":["1","2"],"work":null} yields only a home entry of ["1","2"].
     */
    public static HashMap<String,String[]> parseUserInfo(String sTarget) {
        HashMap<String,String> mapResponse = new HashMap<>();
        HashMap<String,String[]> mapRet = null;
        try {
            if(!TextUtils.isEmpty(sTarget)) {
                JSONObject json = new JSONObject(sTarget);
                mapResponse = JsonMapper.toMap(json);
            }
            int nStaus = 0;
            if(!TextUtils.isEmpty(mapResponse.get("status_code"))){
                try {
                    nStaus = Integer.parseInt(mapResponse.get("status_code"));
                }catch (NumberFormatException e){
                    nStaus = 0;
                }
            }
            // A missing or non-2000 status returns before the cache is written, so a fresh cache
            // entry survives a failed fetch.
            if(2000 != nStaus){
                return null;
            }
            mapRet = new HashMap<>();

            if(mapResponse.get("poi_geoareatag_id")!=null){
                JSONObject jsonPoi = new JSONObject(mapResponse.get("poi_geoareatag_id"));
                if(!jsonPoi.isNull("home")){
                    mapRet.put("home", JsonMapper.toStringArray(jsonPoi.getJSONArray("home")));
                }
                if(!jsonPoi.isNull("work")){
                    mapRet.put("work",JsonMapper.toStringArray(jsonPoi.getJSONArray("work")));
                }
                if(!jsonPoi.isNull("other")){
                    mapRet.put("other",JsonMapper.toStringArray(jsonPoi.getJSONArray("other")));
                }
            }
            if(mapResponse.get("member_group_id")!=null){
                mapRet.put("member_group_id",JsonMapper.toStringArray(new JSONArray(mapResponse.get("member_group_id"))));
            }

            // The raw JSON strings are cached so that loadCachedUserInfo can rebuild the same map.
            // The timestamp written last is what makes the cache valid.
            PreferenceUtils.putString(appContext, "pref_user_info_data", "poi_geoareatag_id", mapResponse.get("poi_geoareatag_id"));
            PreferenceUtils.putString(appContext, "pref_user_info_data", "member_group_id", mapResponse.get("member_group_id"));
            PreferenceUtils.putString(appContext, "pref_user_info_data", "last_user_info_get_time", Long.toString(System.currentTimeMillis()));
            return mapRet;
        } catch (JSONException e) {
        } catch (Exception e) {
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
        }

        // entries parsed before a failure are still returned
        return mapRet;
    }
    /**
     * The cache counts only when 0 < now - last < 300000 ms. A fetch 120000 ms ago is reused. One
     * at 300000 ms or older, or a clock set back so the difference is negative, gives null. An
     * unparseable time becomes 0, which makes the difference the full epoch millis and so returns
     * null.
     */
    private  static HashMap<String,String[]> loadCachedUserInfo() {
        try {
            String strPreviousRestfulApiHit = PreferenceUtils.getString2(appContext, "pref_user_info_data", "last_user_info_get_time");
            if(TextUtils.isEmpty(strPreviousRestfulApiHit))
                return null;

            long llastHitTime = 0;
            try {
                llastHitTime = Long.parseLong(strPreviousRestfulApiHit);
            } catch (NumberFormatException e) {
                llastHitTime = 0;
            }
            long llRemainTime = System.currentTimeMillis() - llastHitTime;
            if ((llRemainTime < 300000L) && (llRemainTime > 0)) {
                HashMap<String, String[]> mapRet = new HashMap<>();

                // Rebuilds the map in the same shape parseUserInfo produces. Any JSON error drops
                // to the catch and returns null.
                if(PreferenceUtils.getString2(appContext, "pref_user_info_data", "poi_geoareatag_id")!=null){
                    JSONObject jsonPoi = new JSONObject(PreferenceUtils.getString2(appContext, "pref_user_info_data", "poi_geoareatag_id"));
                    if(!jsonPoi.isNull("home")){
                        mapRet.put("home", JsonMapper.toStringArray(jsonPoi.getJSONArray("home")));
                    }
                    if(!jsonPoi.isNull("work")){
                        mapRet.put("work",JsonMapper.toStringArray(jsonPoi.getJSONArray("work")));
                    }
                    if(!jsonPoi.isNull("other")){
                        mapRet.put("other",JsonMapper.toStringArray(jsonPoi.getJSONArray("other")));
                    }
                }
                if(PreferenceUtils.getString2(appContext, "pref_user_info_data", "member_group_id")!=null){
                    mapRet.put("member_group_id",JsonMapper.toStringArray(new JSONArray(PreferenceUtils.getString2(appContext, "pref_user_info_data", "member_group_id"))));
                }
                return mapRet;
            }
        } catch (Exception e){
        }
        return null;
     }

    /**
     * buildBody runs before the cache check, so a body is appended even when the cached map is
     * returned. The notification items and tag are used only when the request is handed to
     * FcmManager.
     */
    public final HashMap<String,String[]> fetchUserInfo(List<NotificationItem> notificationItems, PPTagInf userTag){
        buildBody();
        String strBody;
        try {
            HashMap<String,String[]> mapRet=null; mapRet=loadCachedUserInfo();
            if(mapRet!=null)return mapRet;
            if(bodies.size()<=0) return null;
            strBody=bodies.get(0);
        }catch (Exception e){
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
            return null;
        }
        try {
            // Any failure to parse the body or hand it off is swallowed, and null is returned
            // either way.
            JSONObject json = new JSONObject(strBody); FcmManager f=FcmManager.getInstance(appContext); f.sendUserInfoRequest(json, notificationItems, userTag);
        }catch (Exception e){
        }
        return null;
    }

    public final HashMap<String,String[]> loadUserInfo(){
        prepare();  buildBody();  execute();
        try {
            HashMap<String,String[]> mapRet=null; mapRet=loadCachedUserInfo();
            if(mapRet!=null)return mapRet;

            // 2. サーバ問い合わせ
            String response = null;
            // All accumulated bodies are posted. A thrown error is reported and gives null.
            response = this.awsSigner.request(null, bodies, this.url, null);
            return parseUserInfo(response);
        } catch (Exception e) {
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
            return null;
        }
    }
}
