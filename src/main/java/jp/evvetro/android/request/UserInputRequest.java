/*
 * Posts a JSON description of this install to a fixed production endpoint and records when a post
 * last succeeded. The JSON covers the app, UUID, time zone, SDK version, FCM token, member id and
 * user segments. sendUserInput runs prepare, buildBody and execute, then sends bodies. If the
 * reply is non-empty and parses as a JSON object, it stores the current millis under
 * "request_user_input" in "pp_common_data".
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.network.json.JsonMapper;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.storage.SettingsPrefs;
import jp.evvetro.android.storage.UserSegmentPrefs;
import jp.evvetro.android.storage.UuidStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserInputRequest extends ApiRequest {

    public UserInputRequest(Context context) {
        super(context);
    }

    @Override
    protected final void prepare() {
        // Without an app key, url stays unset.
        if (appKey == null) return;

        StringBuilder URL = new StringBuilder();
        // the environment is fixed to "PRO"
        switch ("PRO") {
            case "DEV":
                URL.append("https://api-dev.push.example/asns/user/input");
                break;
            case "STG":
                URL.append("https://api-staging.push.example/asns/user/input");
                break;
            case "PRO":
            default:
                URL.append("https://api.push.example/asns/user/input");
                break;
        }
        this.url = URL.toString();
    }

    @Override
    protected final void buildBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("os", "android");
            json.put("app_id", PackageUtil.getPackageNameOrSandbox(appContext));
            json.put("uuid", ApiKeyHolder.getInstance(appContext).getUuid());

            Date d = new Date();
            // Converts the current UTC offset in ms to hours, which reflects daylight saving on
            // the current date. For example, 32400000 ms gives 9.0, sent as "9.00", and a 5:30
            // offset gives "5.50".
            float fHourOfTimeZone = ((float) TimeZone.getDefault().getOffset(d.getTime())) / (float) 1000 / (float) 60 / (float) 60;
            json.put("time_zone", String.format(Locale.US, "%.2f", fHourOfTimeZone, Locale.US));

            json.put("sdk_ver",String.valueOf(ApiKeyHolder.getSdkVersion()));
            json.put("pp_ver", "2");

            // An empty or absent FCM registration id is sent as JSON null rather than an empty
            // string.
            json.put("device_token", TextUtils.isEmpty(UuidStore.getFcmRegistrationId(appContext)) ? JSONObject.NULL : UuidStore.getFcmRegistrationId(appContext));
            json.put("member_id", SettingsPrefs.getAppValue(appContext));

            // Each segment value becomes a one-element array under "Preset", so {"age":"30"} is
            // sent as {"age":["30"]}. No segment map sends Preset as null.
            HashMap<String,String> segBox= UserSegmentPrefs.getUserSegments(appContext);
            if(segBox!=null) {
                JSONObject preset = new JSONObject();
                for (Map.Entry<String,String> item : segBox.entrySet()) {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(item.getValue());
                    preset.put(item.getKey(), jsonArray);
                }
                json.put("Preset",preset);
            } else {
                json.put("Preset", JSONObject.NULL);
            }
            json.put("push_type","fcm");

            // If any put throws, nothing is appended to bodies.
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
     * Returns true for any non-empty reply that parses as a JSON object; no status code is
     * checked. Each call appends another body, so repeated calls on one instance send every body
     * built so far.
     */
    public final boolean sendUserInput(){
        prepare();  buildBody();  execute();
        boolean bSent = false;
        try {
            String response = null;
            response = this.awsSigner.request(null, bodies, this.url, null);
            if(!TextUtils.isEmpty(response)){
                JSONObject json = new JSONObject(response);
                JsonMapper.toMap(json);
                bSent = true;
                // The timestamp is stored only when the reply parsed, so a failed send leaves the
                // previous time in place.
                PreferenceUtils.putLong(appContext,"pp_common_data","request_user_input", DateUtil.toMillis(new Date()));
            }
        } catch (JSONException e){
        } catch (Exception e) {
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
        }

        return bSent;
    }
}
