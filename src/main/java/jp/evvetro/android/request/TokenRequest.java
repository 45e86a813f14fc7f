package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.network.NetworkParamsEditor;
import jp.evvetro.android.util.AppAuthUtil;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.PackageUtil;

/**
 * Requests an authentication token.
 */
public final class TokenRequest extends ApiRequest {

    public TokenRequest(Context context) {
        super(context);
    }

    /**
     * Response when authentication is skipped
     */
    private static String successJson() {
        // Carries only status_code 2000, which authenticate() accepts, so a cache hit goes down
        // the same path as a fresh token.
        JSONObject json = new JSONObject();
        try {
            json.put("status_code", 2000);
        } catch (Exception exp) {
            exp.getLocalizedMessage();
        }
        return json.toString();
    }

    /**
     * Check authentication validity
     *
     * @return {true:Authentication is available, false:Authentication is not available}
     */
    private static boolean isAuthValid() {
        // If any credentials are missing, regenerate
        ApiKeyHolder apiKeyHolder = ApiKeyHolder.getInstance(appContext);
        // The same credential checks as hasValidCredentials, but with a 24-hour threshold instead
        // of 10 minutes. A refresh that was triggered there therefore always reaches the server.
        if (TextUtils.isEmpty(apiKeyHolder.getAccessKey()) ||
                TextUtils.isEmpty(apiKeyHolder.getSecretKey()) ||
                TextUtils.isEmpty(apiKeyHolder.getSessionToken())) {
            return false;
        }

        // If near expiration period, regenerate
        String expDateStr = apiKeyHolder.getExpiration();
        long expDate = 0;
        long curDate = 0;
        // Credential expiration: saved credential expiry
        try {
            // If the expiry fails to parse, expDate stays 0 and the credentials count as expired.
            expDate = DateUtil.parseUtcToMillis(expDateStr, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        } catch (Exception exp) {
            exp.getLocalizedMessage();
        }
        // Current date and time
        try {
            curDate = DateUtil.currentMillisInZone("UTC");
        } catch (Exception exp) {
            exp.getLocalizedMessage();
        }

        new StringBuilder("[PPAppAuthRequest] S3認証 有効期限:")
                .append(DateUtil.formatMillis(expDate, "yyyy/MM/dd HH:mm:ss"));
        new StringBuilder("[PPAppAuthRequest] 現在時刻 :")
                .append(DateUtil.formatMillis(curDate, "yyyy/MM/dd HH:mm:ss"));

        // Skip authentication if still valid
        if ((expDate - curDate) >= 86400000L) {
            return true;
        }
        return false;
    }

    /**
     * Request authorization token
     *
     * @param usesCache Use cached values where possible
     * @return authToken result string
     */
    public final String requestToken(boolean usesCache) {
        // End processing if values are already cached
        if (usesCache && isAuthValid()) {
            return successJson();
        }
        // Build request parameters
        prepare();
        buildBody();
        // Fetch response string
        String response = null;
        try {
            // Plain POST with no signed headers, since this request is how the credentials are
            // obtained. Any exception yields null.
            response = awsSigner.request(null, bodies, url, null);
        } catch (Exception e) { e.getLocalizedMessage(); }
        return response;
    }

    /**
     * @See ApiRequest.prepare()
     */
    @Override
    protected final void prepare() {
        // Fixed endpoint, independent of app key and device.
        url = NetworkParamsEditor.getApiBaseUrl("gettoken/");
    }

    /**
     * @See ApiRequest.buildBody()
     */
    @Override
    protected final void buildBody() {
        // The body holds os, package name, app key and device UUID, and goes in as a single JSON
        // string.
        try {
            JSONObject postJson = new JSONObject();
            postJson.put("os", "android");
            postJson.put("app", PackageUtil.getPackageNameOrSandbox(appContext));
            postJson.put("app_key", appKey);
            postJson.put("uuid", ApiKeyHolder.getInstance(appContext).getUuid());
            String postBody = postJson.toString();

            // Add to POST params
            bodies.add(postBody);
        } catch (JSONException e) { e.getMessage(); e.fillInStackTrace(); }
        catch (Exception e) { e.getMessage(); e.fillInStackTrace(); }
    }

    /**
     * @See ApiRequest.execute()
     */
    @Override
    protected final void execute() {
    }

    /**
     * Perform authentication processing and save the returned credentials.
     */
    public final boolean authenticate() {

        boolean result = true;

        // 認証処理
        String response = requestToken(true);
        // A null parse result counts as failure.
        Pair<Integer, HashMap<String, String>> resultWrapper = AppAuthUtil.parseResponse(response);
        if (resultWrapper != null) {
            final int code = resultWrapper.first;
            // Both 2000 and 9999 store the returned credentials. Any other code returns false and
            // leaves the stored credentials as they were.
            if (2000 == code ||
                9999 == code) {
                AppAuthUtil.saveCredentials(appContext, resultWrapper.second);
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }
}
