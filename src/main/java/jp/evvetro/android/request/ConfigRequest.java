/*
 * Downloads the app configuration JSON from an S3 URL and, when it carries status code 2000,
 * stores it and applies its settings. fetchConfig sets the file name and runs prepare to build the
 * URL. When S3 signing is enabled and the credentials are not valid, it fetches new ones through
 * TokenRequest, and it signs the request with execute. It then parses the response into an
 * AppConfig. Every failure, including a thrown exception, yields false.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONObject;

import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.config.AppConfig;
import jp.evvetro.android.control.SettingsApplier;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.network.NetworkParamsEditor;
import jp.evvetro.android.network.json.JsonMapper;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.AppConfigStore;
import jp.evvetro.android.storage.PreferenceUtils;

public final class ConfigRequest extends ApiRequest {

    private String configFileName;
    private boolean userScoped = false;

    public ConfigRequest(Context context) {
        super(context);
    }

    @Override
    protected final void prepare() {
        // Nothing to build without an app key
        if (appKey == null) {
            return;
        }

        // ファイル名
        if (TextUtils.isEmpty(configFileName)) {
            // fetchConfig always sets a non-empty name before calling prepare, so this default
            // applies only when prepare runs some other way; without an app key the URL is not
            // built at all.
            configFileName = "app_config.json.gz";
        }
        // URL(AWS S3)
        url = NetworkParamsEditor.buildS3Url(appKey, null, configFileName, deviceId);
    }

    public final void setUserScoped(boolean userScoped) {
        this.userScoped = userScoped;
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

    /**
     * Fetch configuration file
     */
    public final boolean fetchConfig() {

        boolean result = true;

        try {
            // File name
            StringBuilder builder = new StringBuilder();
            // With setUserScoped(true) the name becomes "<uuid>/app_config.json.gz", a per-user
            // file; otherwise it is the shared "app_config.json.gz".
            if (userScoped) {
                builder.append(ApiKeyHolder.getInstance(appContext).getUuid()).append("/");
            }
            builder.append("app_config.json.gz");
            configFileName = builder.toString();

            // Build request parameters
            prepare();

            // Sign with S3 credentials unless disabled
            if (!SdkFlags.isDisuseS3Auth(appContext)) {
                // If token retrieval fails, end processing
                if (!hasValidCredentials()) {
                    // A failed token request ends the fetch with false before any download; on
                    // success execute signs with the credentials that authenticate has just saved.
                    TokenRequest tokenRequest = new TokenRequest(appContext);
                    if (!tokenRequest.authenticate()) {
                        return false;
                    }
                }
                // Request authentication processing
                execute();
            }

            // Fetch app config
            HashMap<String, String> responseDataMap = new HashMap<String, String>();
            String resultData = awsSigner.request(headers, null, url, null);
            if (!TextUtils.isEmpty(resultData)) {
                JSONObject rspJson = new JSONObject(resultData);

                if (SdkFlags.isSdkDevelop(appContext)) {
                    // In development mode the response is also kept under pp_config_raw_data,
                    // indented by two spaces; a failure there is caught so it cannot abort the
                    // config fetch.
                    String jsonStr = rspJson.toString(2);
                    try {
                        PreferenceUtils.putString(appContext, "pp_app_config", "pp_config_raw_data", jsonStr);
                    } catch (Exception e) {
                        new StringBuilder("[PPAppConfigSharedPreferences][saveRawAppConfig]:").append(e.getMessage());
                    }
                }

                // Convert to map
                responseDataMap = JsonMapper.toMap(rspJson);
                AppConfig appConfig = new AppConfig(responseDataMap);
                // Only status code 2000 counts as success; any other code, or an empty response
                // body, returns false without touching the saved config.
                boolean isSuccess = (2000 == appConfig.getStatusCode());

                if (isSuccess) {
                    // Save app config
                    AppConfigStore.saveAppConfigData(appContext, appConfig);
                    // Apply setting values
                    SettingsApplier.applySettings(appContext, appConfig);
                } else {
                    result = false;
                }

            } else {
                result = false;
            }

        } catch (Exception ex) {
            // Any exception, from JSON parsing to saving, is reported through EventSender and
            // turns the result into false.
            result = false;
            // Report the error
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(ex));
        }

        return result;
    }
}
