/*
 * Turns a JSON response body from the authentication API into a status code plus a flat string
 * map. It also stores the four credential fields from such a map in the ApiKeyHolder singleton.
 * The second element returned by parseResponse is the kind of map that saveCredentials reads.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;

import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.network.json.JsonMapper;

import org.json.JSONObject;

/**
 * 認証APIで使用するユーティリティクラス
 */
public final class AppAuthUtil {

    /**
     * Returns null only when an exception escapes, such as a JSONException for a body that is not
     * valid JSON. An empty or null body yields (0, empty map).
     */
    public static Pair<Integer,HashMap<String,String>> parseResponse(String result){
        try{
            int statusCode = 0;
            HashMap<String, String> responseParams = new HashMap<>();
            if (!TextUtils.isEmpty(result)) {
                responseParams = JsonMapper.toMap(new JSONObject(result));
            }

            // The status stays 0 when status_code is missing or is not an integer; for example
            // "200" gives 200 but "OK" gives 0.
            if (!TextUtils.isEmpty(responseParams.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(responseParams.get("status_code"));
                } catch (NumberFormatException ignored) { }
            }

            return new Pair<>(statusCode, responseParams);

        }catch (Exception e){
            new StringBuilder("[PPAppAuthUtil][checkResponse] error: ").append(e.getMessage());
        }
        return null;
    }

    public static void saveCredentials(Context context, HashMap<String, String> params){
        if (context == null) return;

        if (params == null) return;
        // All four keys must be present or nothing is stored; a key that is present but mapped to
        // null still passes these checks.
        if (!params.containsKey("access_key_id")) return;
        if (!params.containsKey("secret_access_key")) return;
        if (!params.containsKey("session_token")) return;
        if (!params.containsKey("expiration")) return;

        String accessKeyId = params.get("access_key_id");
        String secretAccessKey = params.get("secret_access_key");
        String sessionToken = params.get("session_token");
        String expiration = params.get("expiration");
        ApiKeyHolder.getInstance(context).setCredentials(accessKeyId, secretAccessKey, sessionToken, expiration);
        new StringBuilder("[PPAppAuthRequest]正常終了:")
                .append(accessKeyId).append(", ")
                .append(secretAccessKey).append(",")
                .append(sessionToken).append(", ")
                .append(expiration);
    }
}
