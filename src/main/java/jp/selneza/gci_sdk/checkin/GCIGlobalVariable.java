/*
 * Reads SDK settings from the app manifest's metadata: the environment, medium id, service id and
 * service type. It also builds values derived from them, such as the API base URL, and gives the
 * SDK version and a device description. Each metadata getter looks up the app's own
 * ApplicationInfo with GET_META_DATA on every call. getApiUrl calls getEnv and maps its value to a
 * base address.
 */
package jp.selneza.gci_sdk.checkin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class GCIGlobalVariable {

    private static final String API_URL_PRODUCTION = "https://api.gmocheck.in";
    private static final String API_URL_DEVELOP = "https://api-develop.gmocheck.in";
    private static final String API_URL_SANDBOX = "https://api-sandbox.gmocheck.in";

    /**
     * Path segment that getApiUrl appends after the base URL.
     */
    private static final String GCI_VERSION = "v2";

    public static String getSdkVersion(){
        return GCIConstant.SDK_VERSION;
    }

    public static String getDeviceInfo(){
        // For example, brand B, model M, release R and SDK level 28 give "B M; Android R(28); "
        // followed by the build fingerprint.
        return  String.format("%s %s; Android %s(%s); %s", Build.BRAND, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.FINGERPRINT);
    }

    public static String getEnv(Context context) throws GCIException {
        try {
            ApplicationInfo ai;
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Any failure, including metadata absent altogether, becomes a GCIException; a missing
            // key alone returns null without throwing.
            return ai.metaData.getString("GMOCheckinEnvironment");
        } catch (Throwable e) {
            throw new GCIException("MetaData GMOCheckinEnvironment が取得できません", e);
        }
    }

    public static String getMediumId(Context context) throws GCIException {
        try {
            ApplicationInfo ai;
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key gives getInt's default of 0, so the result is "0" rather than an
            // exception.
            return Integer.toString( ai.metaData.getInt("GMOCheckinMediumID"));
        } catch (Throwable e) {
            throw new GCIException("MetaData GMOCheckinMediumID が取得できません", e);
        }
    }

    public static String getServiceId(Context context) {
        try {
            ApplicationInfo ai;
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Never throws: a missing key and any lookup failure both give "1".
            return Integer.toString( ai.metaData.getInt("GCPServiceID", 1));
        } catch (Throwable ignore) { }

        return Integer.toString(1);
    }

    public static String getServiceType(Context context) throws GCIException {
        try {
            ApplicationInfo ai;
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString("GMOCheckinServiceType");
        } catch (Throwable e) {
            throw new GCIException("MetaData GMOCheckinServiceType が取得できません", e);
        }
    }

    /**
     * API の URI 取得
     * 動的に、環境ごとの URL
     * @return 環境に応じた URI を返す
     * @throws GCIException 環境設定を取得できない場合
     */
    public static String getApiUrl(Context context) throws GCIException {
        String url;

        // "production" and "develop" each pick their own base, and any other value, including
        // "sandbox", falls to the sandbox base. For example, develop gives the develop base
        // followed by "/" and GCI_VERSION.
        switch (GCIGlobalVariable.getEnv(context)) {
            case "production":
                url = API_URL_PRODUCTION;
                break;

            case "develop":
                url =  API_URL_DEVELOP;
                break;

            case "sandbox":
            default:
                url = API_URL_SANDBOX;
                break;
        }

        return url + "/" + GCIGlobalVariable.GCI_VERSION;
    }
}
