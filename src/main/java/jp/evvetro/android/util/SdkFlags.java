/*
 * Reads boolean flags and one integer from the app manifest's meta-data and caches them in a
 * static map on the first call, so later lookups skip the PackageManager. Each public getter calls
 * loadMetaData first and then reads its key from the cache. While the cache is still unset, a
 * getter falls back to false. A failed load leaves the cache null, so the next getter call tries
 * again.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

/**
 * SDKのAndroidManifest.xml内に記述するPP_の先頭の<meta-data>から情報を取得するクラスです<br/>
 */
public final class SdkFlags {

    /**
     * Holds a Boolean for each listed key and an Integer for the retry-count key; it is volatile
     * so that a map published by one thread is seen complete by others.
     */
    private static volatile HashMap<String, Object> FLAG_CACHE;

    public static boolean isSandbox(Context context) {
        loadMetaData(context);
        if (FLAG_CACHE != null && FLAG_CACHE.containsKey("PP_SANDBOX")) {
            // Once loaded, every listed key is in the map, so containsKey only guards the unloaded
            // case; the unboxing cast expects a Boolean.
            return (Boolean) FLAG_CACHE.get("PP_SANDBOX");
        }
        return false;
    }

    public static boolean isDisuseFcm(Context context) {
        loadMetaData(context);
        if (FLAG_CACHE != null && FLAG_CACHE.containsKey("PP_DISUSE_FCM_FLAG")) {
            return (Boolean) FLAG_CACHE.get("PP_DISUSE_FCM_FLAG");
        }
        return false;
    }

    public static boolean isDisuseS3Auth(Context context) {
        loadMetaData(context);
        if (FLAG_CACHE != null && FLAG_CACHE.containsKey("PP_S3_AUTH_DISUSE_FLAG")) {
            return (Boolean) FLAG_CACHE.get("PP_S3_AUTH_DISUSE_FLAG");
        }
        return false;
    }

    public static boolean isSdkDevelop(Context context) {
        loadMetaData(context);
        if (FLAG_CACHE != null && FLAG_CACHE.containsKey("PP_SDK_DEVELOP_FLAG")) {
            return (Boolean) FLAG_CACHE.get("PP_SDK_DEVELOP_FLAG");
        }
        return false;
    }

    public static boolean isCustomOpenNotification(Context context) {
        loadMetaData(context);
        if (FLAG_CACHE != null && FLAG_CACHE.containsKey("PP_CUSTOM_OPEN_NOTIFICATION")) {
            return (Boolean) FLAG_CACHE.get("PP_CUSTOM_OPEN_NOTIFICATION");
        }
        return false;
    }

    public static boolean isCustomPushNotification(Context context) {
        loadMetaData(context);
        if (FLAG_CACHE != null && FLAG_CACHE.containsKey("PP_CUSTOM_PUSH_NOTIFICATION")) {
            return (Boolean) FLAG_CACHE.get("PP_CUSTOM_PUSH_NOTIFICATION");
        }
        return false;
    }

    public static boolean isDebugErrorCauseNotification(Context context) {
        loadMetaData(context);
        if (FLAG_CACHE != null && FLAG_CACHE.containsKey("PP_DEBUG_ERROR_CAUSE_NOTIFICATION")) {
            return (Boolean) FLAG_CACHE.get("PP_DEBUG_ERROR_CAUSE_NOTIFICATION");
        }
        return false;
    }

    public static boolean isDebugGeoArea(Context context) {
        loadMetaData(context);
        if (FLAG_CACHE != null && FLAG_CACHE.containsKey("PP_DEBUG_GEO_AREA_KEY")) {
            return (Boolean) FLAG_CACHE.get("PP_DEBUG_GEO_AREA_KEY");
        }
        return false;
    }

    public static boolean isDebugSendLogHistory(Context context) {
        loadMetaData(context);
        if (FLAG_CACHE != null && FLAG_CACHE.containsKey("PP_DEBUG_SEND_LOG_HISTORY_KEY")) {
            return (Boolean) FLAG_CACHE.get("PP_DEBUG_SEND_LOG_HISTORY_KEY");
        }
        return false;
    }

    public static boolean isNoStoragePermission(Context context) {
        loadMetaData(context);
        if (FLAG_CACHE != null && FLAG_CACHE.containsKey("PP_NO_STORAGE_PERMISSION_FLAG")) {
            return (Boolean) FLAG_CACHE.get("PP_NO_STORAGE_PERMISSION_FLAG");
        }
        return false;
    }

    private static void loadMetaData(Context context) {
        // Two threads calling for the first time may both build a map; the last assignment wins,
        // and both maps hold the same values.
        if (FLAG_CACHE != null) return;

        // AndroidManifest.xml のmetaDataの読み出し
        final String[] keys = {
                "PP_SANDBOX",
                "PP_DISUSE_FCM_FLAG",
                "PP_S3_AUTH_DISUSE_FLAG",
                "PP_SDK_DEVELOP_FLAG",
                "PP_DISUSE_LOGGER_FLAG",
                "PP_CONVERSION_SANDBOX",
                "PP_CUSTOM_OPEN_NOTIFICATION",
                "PP_CUSTOM_PUSH_NOTIFICATION",
                "PP_DEBUG_ERROR_CAUSE_NOTIFICATION",
                "PP_DEBUG_GEO_AREA_KEY",
                "PP_DEBUG_SEND_LOG_HISTORY_KEY",
                "PP_NO_STORAGE_PERMISSION_FLAG"
        };

        try {
            // A missing package, or a null context or PackageManager, ends in the catch below and
            // leaves the cache unset.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo == null || applicationInfo.metaData == null) return;

            HashMap<String, Object> cache = new HashMap<>();

            for (String key : keys) {
                // Bundle.getBoolean returns false for an absent key or a non-boolean value, so
                // every listed key gets an entry and missing manifest entries read as false.
                cache.put(key, applicationInfo.metaData.getBoolean(key));
            }

            final String ppMaxTryCountKey = "PP_MAX_COUNT_TRY_SEND_CONVERSION";
            // The retry count is stored only when it is declared, so its absence can be told apart
            // from zero.
            if (applicationInfo.metaData.containsKey(ppMaxTryCountKey)) {
                int maxTryCount = applicationInfo.metaData.getInt(ppMaxTryCountKey);
                cache.put(ppMaxTryCountKey, maxTryCount);
            }
            // The map is assigned only after it is complete, so getters never see a partly filled
            // cache.
            FLAG_CACHE = cache;
        } catch (PackageManager.NameNotFoundException | NullPointerException ignored) { }
    }

}
