/*
 * Builds an SDK tag by prefixing the SDK version with "android-".
 */
package jp.evvetro.android.util;

import jp.evvetro.android.config.ApiKeyHolder;

public final class PlatformVersion {
    public static String getSdkTag() {
        return "android-" + ApiKeyHolder.getSdkVersion();
    }
}
