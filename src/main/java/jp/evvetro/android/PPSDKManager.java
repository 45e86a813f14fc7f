/*
 * Static-only entry point: the private constructor blocks instances, and serviceStartWithAppId
 * passes the context, app id and listener straight to the SdkController singleton.
 */
package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.control.SdkController;

/**
 * The app's entry into the SDK.
 */
public final class PPSDKManager {

    private PPSDKManager() {
    }

    public static void serviceStartWithAppId(Context context, String appId, PPSDKManagerListener listener) {
        SdkController.getInstance().start(context, appId, listener);
    }
}
