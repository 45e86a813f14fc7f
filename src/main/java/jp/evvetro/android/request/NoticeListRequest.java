/*
 * Fetches and parses the notification list for one tag. setTagInfo must be called first: it stores
 * the tag, its target directory and its tag id, which prepare uses to build either an
 * event-specific push-notice url or a per-tag notice_list.json.gz url. fetchNoticeList gets a
 * token and signed headers when S3 authentication is in use, then sends the request.
 * parseNoticeList turns the reply into NotificationItems, led by one carrying the app-wide
 * frequency config, which is also saved through FrequencyConfigLoader. reportTagInfo passes the
 * same tag details to FcmManager instead of fetching.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.network.NetworkParamsEditor;
import jp.evvetro.android.network.json.JsonMapper;
import jp.evvetro.android.notification.NotificationItem;
import jp.evvetro.android.notification.NoticeListResult;
import jp.evvetro.android.notification.frequency.FrequencyConfig;
import jp.evvetro.android.notification.frequency.FrequencyConfigLoader;
import jp.evvetro.android.notification.tags.TagConfig;
import jp.evvetro.android.notification.conditions.ConditionMap;
import jp.evvetro.android.tasks.FcmManager;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.SdkFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NoticeListRequest extends ApiRequest {

    /**
     * Set only by setTagInfo; prepare and reportTagInfo dereference it, and if it was never set,
     * the resulting NullPointerException is caught there, so fetchNoticeList returns null and
     * reportTagInfo sends nothing.
     */
    private PPTagInf tagInfo;
    /**
     * Target tag directory from setTagInfo; part of every url path and the source of tag_type in
     * reportTagInfo.
     */
    private String tagDir = null;
    /**
     * Context as passed in, read only for getPackageName in reportTagInfo.
     */
    private Context mContext;

    public NoticeListRequest(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected final void buildBody() {
        // このリクエストはbodyを持たない
    }

    @Override
    protected final void prepare() {
        if (this.appKey == null) {
            return;
        }

        // A non-empty event builds the url from buildPushNoticeUrl behind the S3 host; otherwise
        // the path is tagDir/tagId/notice_list.json.gz, for example "geo_area" and "12" give
        // "geo_area/12/notice_list.json.gz", passed to buildS3Url with manager "notice".
        if (TextUtils.isEmpty(tagInfo.getEvent()) == false) {
            String appKey = this.appKey;
            String tagDir = this.tagDir;
            String tagId = this.getResultText();
            String event = tagInfo.getEvent();
            String uuid = this.deviceId;
            String s3Host = NetworkParamsEditor.getS3Host();
            this.url = "https://"+s3Host+".s3.amazonaws.com/"+NetworkParamsEditor.buildPushNoticeUrl(appKey, tagDir, tagId, event, uuid);
        } else {
            String appKey = this.appKey;
            String tagDir = this.tagDir;
            String tagId = this.getResultText();
            String uuid = this.deviceId;
            String manager = "notice";
            String path = tagDir + "/" + tagId + "/notice_list.json.gz";
            this.url = NetworkParamsEditor.buildS3Url(appKey, manager, path, uuid);
        }
    }

    @Override
    protected final void execute() {
        // 認証ヘッダ作成
        this.addSignedHeaders(this.url, this.deviceId);
    }

    /**
     * Must run before prepare, fetchNoticeList or reportTagInfo; the tag id is kept as the
     * superclass's result text and read back with getResultText.
     */
    public final void setTagInfo(PPTagInf tagInfo) {
        this.tagDir = tagInfo.getTargetTagDir();
        this.tagInfo = tagInfo;
        super.setResultText(tagInfo.getTagId());
    }

    /**
     * 通知リストを取得する.
     */
    public final NoticeListResult fetchNoticeList(){

        // Any exception, including an unset tag or a failed request, ends in null without
        // reporting, as does a failed token request.
        try {
            this.prepare();
            if (SdkFlags.isDisuseS3Auth(this.appContext) == false) {
                if (!this.hasValidCredentials()) {
                    TokenRequest tokenRequest = new TokenRequest(this.appContext);
                    if (!tokenRequest.authenticate()) {
                        return null;
                    }
                }
                this.execute();
            }

            String respString = this.awsSigner.request(this.headers, null, this.url, null);
            return parseNoticeList(respString);
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    /**
     * The only condition keys parseNotices accepts; hasUnknownCondition compares each notice's
     * condition keys against these strings, so a notice that uses a key missing here is skipped.
     */
    private enum ConditionKey {
        noticeSegmentsConfig("notice_segments_config"),
        noticePoiConfig("notice_poi_config"),
        noticeGroupIdConfig("notice_group_id_config");

        private String key;

        ConditionKey(String k) {
            key = k;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * A status other than 2000 (non-numeric counts as 0) or an empty response gives a result with
     * an empty list; a parse failure gives null items, though hasCondition may already be true; on
     * success the first item holds only the frequency config.
     */
    public final NoticeListResult parseNoticeList(String respString) {

        List<NotificationItem> items = new ArrayList<NotificationItem>();
        NoticeListResult result = new NoticeListResult();

        try {
            HashMap<String,String> headers = new HashMap<String, String>();

            JSONObject jsonObject = null;
            if (!TextUtils.isEmpty(respString)) {
                jsonObject = new JSONObject(respString);
                headers = JsonMapper.toMap(jsonObject);
            }

            int statusCode = 0;
            if (!TextUtils.isEmpty(headers.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(headers.get("status_code"));
                } catch (NumberFormatException e) {
                }
            }
            if (2000 == statusCode) {
                if (jsonObject != null) {
                    // Both branches save a config and add exactly one config item first; with no
                    // app_frequency_config, the all-zero defaults from parseFrequencyConfig(null)
                    // are what gets saved.
                    if (!jsonObject.isNull("app_frequency_config")) {
                        JSONObject appfreqObject = jsonObject.getJSONObject("app_frequency_config");
                        FrequencyConfig config = parseFrequencyConfig(appfreqObject);
                        FrequencyConfigLoader.saveConfig(config, this.appContext);
                        NotificationItem item = new NotificationItem();
                        item.setFrequencyConfig(config);
                        items.add(item);
                    } else {
                        FrequencyConfig config = parseFrequencyConfig(null);
                        FrequencyConfigLoader.saveConfig(config, this.appContext);
                        NotificationItem item = new NotificationItem();
                        item.setFrequencyConfig(config);
                        items.add(item);
                    }

                    // headers holds string values, so each array is re-parsed from text; a value
                    // that is not JSON array text throws JSONException and the whole item list
                    // becomes null.
                    if (headers.get("notices") != null){
                        JSONArray noticesArray = new JSONArray(headers.get("notices"));
                        items.addAll(parseNotices(noticesArray, NotificationItem.NoticeType.NOTIFICATION_BAR));
                    }
                    // Only the condition arrays set hasCondition, and they set it even when every
                    // notice in them is filtered out.
                    if (headers.get("condition_notices") != null){
                        JSONArray noticesArray = new JSONArray(headers.get("condition_notices"));
                        items.addAll(parseNotices(noticesArray, NotificationItem.NoticeType.NOTIFICATION_BAR));
                        result.setHasCondition(true);
                    }
                    if (headers.get("data_notices") != null) {
                        JSONArray noticesDataArray = new JSONArray(headers.get("data_notices"));
                        items.addAll(parseNotices(noticesDataArray, NotificationItem.NoticeType.APPDATA_ONLY));
                    }
                    if (headers.get("condition_data_notices") != null) {
                        JSONArray noticesDataArray = new JSONArray(headers.get("condition_data_notices"));
                        items.addAll(parseNotices(noticesDataArray, NotificationItem.NoticeType.APPDATA_ONLY));
                        result.setHasCondition(true);
                    }
                }
            }
        } catch (ParseException | JSONException | NullPointerException e) {
            e.getMessage();
            items = null;
        }

        result.setItems(items);
        return result;
    }

    /**
     * Each element is handled alone: one that throws is skipped and the loop moves on, and a kept
     * element is added only after all its conditions parse.
     */
    private ArrayList<NotificationItem> parseNotices(JSONArray jsonArray, NotificationItem.NoticeType deliveryType) {

        ArrayList<NotificationItem> items = new ArrayList<NotificationItem>();
        for (int i = 0; i < jsonArray.length(); i++) {
            NotificationItem item = new NotificationItem();
            try {
                JSONObject noticeObject = jsonArray.getJSONObject(i);

                String publishStart = noticeObject.getString("publish_start");
                String publishEnd = noticeObject.getString("publish_end");
                // 配信期間外のものは配信しない

                long elapsedTimeFrom = DateUtil.elapsedSince(publishStart, "yyyy-MM-dd HH:mm:ss");
                long elapsedTimeTo = DateUtil.elapsedSince(publishEnd, "yyyy-MM-dd HH:mm:ss");
                // Keeps a notice only when DateUtil.elapsedSince gives at most 59,000 (60 × 1000 −
                // 1000) for publish_start and more than 0 for publish_end.
                if (elapsedTimeFrom <= (60 * 1000)-1000 && elapsedTimeTo > 0) {
                    item.setDeliveryType(deliveryType);
                    String no = noticeObject.optString("notice_id", null);
                    if (no == null) {
                        // notice_id が無い場合は以降の通知を処理しない
                        break;
                    }
                    item.setNoticeId(no);
                    item.setTitle(noticeObject.optString("title", null));
                    item.setMessage(noticeObject.optString("message", null));
                    item.setUrl(noticeObject.optString("url", null));
                    item.setPublishStart(publishStart);
                    item.setPublishEnd(publishEnd);
                    item.setDistributionNoticeData(noticeObject.optString("distribution_notice_data", null));

                    if (!noticeObject.isNull("notice_frequency_config")) {
                        JSONObject freqObject = noticeObject.getJSONObject("notice_frequency_config");
                        FrequencyConfig config = parseFrequencyConfig(freqObject);
                        item.setFrequencyConfig(config);
                    }
                    if(!noticeObject.isNull("conditions")) {
                        JSONObject condObject = noticeObject.getJSONObject("conditions");
                        // A notice with any condition key outside ConditionKey is skipped, and the
                        // loop continues with the next element.
                        if (hasUnknownCondition(condObject)) {
                            continue;
                        }
                        if (!condObject.isNull(ConditionKey.noticeSegmentsConfig.getKey())) {
                            JSONObject segObject = condObject.getJSONObject(ConditionKey.noticeSegmentsConfig.getKey());
                            // segments is required inside notice_segments_config; without it
                            // getJSONArray throws and the whole notice is skipped.
                            JSONArray segments = segObject.getJSONArray("segments");
                            List<ConditionMap> andor = parseSegments(segments);

                            item.setSegments(andor);
                        }
                        if (!condObject.isNull(ConditionKey.noticePoiConfig.getKey())) {
                            JSONObject poiObject = condObject.getJSONObject(ConditionKey.noticePoiConfig.getKey());
                            TagConfig geoConfig = parsePoiConfig(poiObject.getJSONObject("poi"));
                            item.setPoiConfig(geoConfig);
                        }
                        if (!condObject.isNull(ConditionKey.noticeGroupIdConfig.getKey())) {
                            JSONObject groupObject = condObject.getJSONObject(ConditionKey.noticeGroupIdConfig.getKey());
                            item.setGroupId(groupObject.getString("group_id"));
                        }
                    }
                    items.add(item);
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }
        return items;
    }

    /**
     * For [{"segment_group_andor":"and","age":["20","30"]}] this gives one ConditionMap with
     * operator "and" and age mapped to "20" and "30". Every other key must hold an array; if one
     * does not, the segment in progress is dropped and only segments finished before it are
     * returned.
     */
    private static List<ConditionMap> parseSegments(JSONArray segments) {

        List<ConditionMap> maps = new ArrayList<ConditionMap>();
        try {
            for (int idx = 0; idx < segments.length(); idx++) {
                JSONObject each_seg = segments.getJSONObject(idx);
                ConditionMap map =  new ConditionMap();

                Iterator<String> keys = each_seg.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    if(key.equals("segment_group_andor")) {
                        map.setOperator(each_seg.getString("segment_group_andor"));
                        continue;
                    }

                    JSONArray values = each_seg.getJSONArray(key);
                    map.put(key, JsonMapper.toStringArray(values));
                }

                maps.add(map);
            }
        } catch (JSONException e) {
            e.getMessage();
        } catch (Exception e) {
            e.getMessage();
        }
        return maps;
    }

    /**
     * getInt and getString throw on a missing or unconvertible key, and the catch keeps the fields
     * set before that point. For example, a config missing push_interval_time keeps push_limit,
     * and its later fields stay as the new FrequencyConfig had them.
     */
    private static FrequencyConfig parseFrequencyConfig(JSONObject freqObject) {

        FrequencyConfig config = new FrequencyConfig();

        if (freqObject == null) {
            // 設定が無い場合は各設定項目を初期値にする
            config.setPushLimit(0);
            config.setPushIntervalTime(0);
            config.setUserPushIntervalTime(0);
            config.setMaxNoticeCountDaily(0);
            config.setNgStartTime("00:00");
            config.setNgEndTime("00:00");
            config.setResetDates((HashMap<String, String>) null);
            config.setRepushUntilOpened(0);
        } else {
            try {
                config.setPushLimit(freqObject.getInt("push_limit"));
                config.setPushIntervalTime(freqObject.getInt("push_interval_time"));
                config.setUserPushIntervalTime(freqObject.getInt("user_push_interval_time"));
                config.setMaxNoticeCountDaily(freqObject.getInt("max_notice_count"));
                config.setNgStartTime(freqObject.getString("ng_start_time"));
                config.setNgEndTime(freqObject.getString("ng_end_time"));

                // For {"a":"x","b":[1]} only a is kept; nested arrays and objects are skipped, and
                // other scalars are stored through getString as text. Without this key resetDates
                // is left unset.
                if (freqObject.has("reset_frequency_date")) {
                    JSONObject rawObj = freqObject.getJSONObject("reset_frequency_date");
                    HashMap<String, String> resets = new HashMap<String, String>();

                    Iterator<String> keys = rawObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object obj = rawObj.get(key);
                        if (obj instanceof JSONArray || obj instanceof JSONObject) {
                            continue;
                        }
                        resets.put(key, rawObj.getString(key));
                    }
                    config.setResetDates(resets);
                }

                if (freqObject.has("repush_until_opened")) {
                    config.setRepushUntilOpened(freqObject.getInt("repush_until_opened"));
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        return config;
    }

    /**
     * The "POI" array is read first, so if it is missing the label stays unset too; a missing
     * geoareatag_id keeps the tags already set.
     */
    private static TagConfig parsePoiConfig(JSONObject poiObject) {
        TagConfig poiConfig = new TagConfig();

        try {
            poiConfig.setTags(JsonMapper.toStringArray(poiObject.getJSONArray("POI")));
            poiConfig.setLabel(poiObject.getString("geoareatag_id"));
        } catch (Exception e) {
            e.getMessage();
        }

        return poiConfig;
    }

    /**
     * Returns true at the first key that matches none of ConditionKey's strings; an empty
     * conditions object returns false.
     */
    private static boolean hasUnknownCondition(JSONObject condObject) {
        Iterator<String> jsonKeys = condObject.keys();

        while(jsonKeys.hasNext()) {
            String jsonKey = jsonKeys.next();
            boolean isUnknownKey = true;

            for (ConditionKey condKey : ConditionKey.values()) {
                if (jsonKey.equals(condKey.getKey())) {
                    isUnknownKey = false;
                    break;
                }
            }

            if (isUnknownKey) {
                return true;
            }
        }

        return false;
    }

    /**
     * タグ情報をタスク経由で送信する.
     */
    public final void reportTagInfo() {

        // Without an app key nothing is sent.
        if (this.appKey == null) {
            return;
        }

        try {
            String app = this.mContext.getPackageName();
            String event = tagInfo.getEvent();

            // Same key path that prepare's event branch builds, without the https host prefix; the
            // bucket goes separately.
            String key = NetworkParamsEditor.buildPushNoticeUrl(this.appKey, tagDir, getResultText(), event, this.deviceId);

            JSONObject dict = new JSONObject();
            dict.accumulate("os", "android");
            dict.accumulate("appid", app);
            dict.accumulate("uuid", this.deviceId);
            dict.accumulate("bucket", NetworkParamsEditor.getS3Host());
            dict.accumulate("key", key);
            dict.accumulate("app_key", this.appKey);

            String type = "";
            if (!TextUtils.isEmpty(this.tagDir)) {
                // tag_type is the part of tagDir before the first underscore, for example
                // "geo_area" gives "geo"; a tagDir with no underscore is used whole, and an empty
                // or null one gives "".
                type = this.tagDir.split("_")[0];
            }
            dict.accumulate("tag_type", type);
            dict.accumulate("tag_id", getResultText());
            dict.accumulate("event", event);

            // tagInfo goes along with the payload; any exception in this try ends the call without
            // sending or reporting.
            FcmManager managerTasks = FcmManager.getInstance(appContext);
            managerTasks.sendNoticeListRequest(dict, tagInfo);
        } catch (Exception e) {
        }
    }
}
