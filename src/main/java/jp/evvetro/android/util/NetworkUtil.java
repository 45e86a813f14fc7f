/*
 * Looks at the ConnectivityManager's active network to report whether it is connected and which
 * kind it is as a numeric code, and reads whether airplane mode is set.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public final class NetworkUtil {

    private enum NetworkType {
        PP_NO_NETWORK(0),
        PP_MOBILE_NETWORK(1),
        PP_WIFI_NETWORK(2);

        private final int code;

        NetworkType(int code) {
            this.code = code;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        // A missing active network counts as disconnected.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.isConnected();
        }
        return false;
    }

    public static int getNetworkType(Context context) throws SecurityException {
        NetworkType networkType;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            networkType = NetworkType.PP_NO_NETWORK;
        } else if (activeNetworkInfo.getTypeName().equals("WIFI")) {
            networkType = NetworkType.PP_WIFI_NETWORK;
        } else if (activeNetworkInfo.getTypeName().equalsIgnoreCase("mobile")) {
            networkType = NetworkType.PP_MOBILE_NETWORK;
        } else {
            networkType = NetworkType.PP_NO_NETWORK;
        }
        return networkType.code;
    }

    public static boolean isAirplaneModeOn(Context context) {
        try {
            // The setting defaults to 0 when absent, and any lookup failure counts as airplane
            // mode off.
            return 1 == Settings.System.getInt(context.getApplicationContext().getContentResolver(), "airplane_mode_on", 0);
        } catch (Exception e) {
            new StringBuilder("[PPNetworkInfo][isAirPlaneMode] error : ").append(e.getMessage());
            return false;
        }
    }
}
