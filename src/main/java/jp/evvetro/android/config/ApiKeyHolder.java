package jp.evvetro.android.config;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.storage.UuidStore;

/**
 * The keys the SDK signs and addresses its requests with: the app key given at start, the device
 * uuid and the temporary credentials of the token request. Kept in pp_common_data, the uuid in
 * UuidStore.
 */
public final class ApiKeyHolder {

    // the SDK version is not given in the tree
    private static final String SDK_VERSION = "";

    private static ApiKeyHolder instance;

    private final Context context;

    private ApiKeyHolder(Context context) {
        this.context = context;
    }

    public static synchronized ApiKeyHolder getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ApiKeyHolder(app);
        }
        return instance;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getAppKey() {
        return PreferenceUtils.getString2(context, "pp_common_data", "app_key");
    }

    public void setAppKey(String appKey) {
        PreferenceUtils.putString(context, "pp_common_data", "app_key", appKey);
    }

    /** The device uuid; made once, on first use. */
    public synchronized String getUuid() {
        String uuid = UuidStore.getUuid(context);
        if (TextUtils.isEmpty(uuid)) {
            UuidStore.setUuid(context, UUID.randomUUID().toString());
            uuid = UuidStore.getUuid(context);
        }
        return uuid;
    }

    /** The app config folder of this device on S3: its uuid. */
    public String getAppConfigDirectory() {
        return getUuid();
    }

    public void setCredentials(String accessKey, String secretKey, String sessionToken, String expiration) {
        PreferenceUtils.putString(context, "pp_common_data", "access_key_id", accessKey);
        PreferenceUtils.putString(context, "pp_common_data", "secret_access_key", secretKey);
        PreferenceUtils.putString(context, "pp_common_data", "session_token", sessionToken);
        PreferenceUtils.putString(context, "pp_common_data", "expiration", expiration);
    }

    public String getAccessKey() {
        return PreferenceUtils.getString2(context, "pp_common_data", "access_key_id");
    }

    public String getSecretKey() {
        return PreferenceUtils.getString2(context, "pp_common_data", "secret_access_key");
    }

    public String getSessionToken() {
        return PreferenceUtils.getString2(context, "pp_common_data", "session_token");
    }

    /** UTC, yyyy-MM-dd'T'HH:mm:ss'Z' */
    public String getExpiration() {
        return PreferenceUtils.getString2(context, "pp_common_data", "expiration");
    }
}
