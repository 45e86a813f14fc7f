package jp.selneza.gci_sdk.checkin;

import android.content.Context;

/**
 * チェックインUI（WebView）のURL。APIと同じホストの画面。
 */
public class GCIUrl {

    /**
     * @return "https://ホスト"（APIのURLからバージョンを除いたもの）
     */
    public static String getUrlDomain(Context context) throws GCIException {
        String apiUrl = GCIGlobalVariable.getApiUrl(context);
        return apiUrl.substring(0, apiUrl.lastIndexOf('/'));
    }

    public static String getTopUrl(Context context) throws GCIException {
        return getUrlDomain(context) + "/top";
    }

    public static String getShopListUrl(Context context) throws GCIException {
        return getUrlDomain(context) + "/shops";
    }

    public static String getMapListUrl(Context context) throws GCIException {
        return getUrlDomain(context) + "/maps";
    }

    public static String getCheckinHistoryUrl(Context context) throws GCIException {
        return getUrlDomain(context) + "/history";
    }

    public static String getShopDetailUrl(Context context, int shopId) throws GCIException {
        return getUrlDomain(context) + "/shops/" + shopId;
    }
}
