package jp.selneza.gci_sdk.checkin;

import android.content.Context;

/**
 * チェックインAPIのURL
 */
public class GCIApiUrl {

    public static String getShopApiUrl(Context context) throws GCIException {
        return GCIGlobalVariable.getApiUrl(context) + "/shop";
    }

    public static String getBeaconApiUrl(Context context) throws GCIException {
        return GCIGlobalVariable.getApiUrl(context) + "/beacon";
    }

    public static String getCheckinApiUrl(Context context) throws GCIException {
        return GCIGlobalVariable.getApiUrl(context) + "/checkin";
    }

    public static String getNfcCheckinApiUrl(Context context) throws GCIException {
        return GCIGlobalVariable.getApiUrl(context) + "/nfc/checkin";
    }

    public static String getQrCheckinApiUrl(Context context) throws GCIException {
        return GCIGlobalVariable.getApiUrl(context) + "/qr/checkin";
    }

    public static String getGeofenceListApiUrl(Context context) throws GCIException {
        return GCIGlobalVariable.getApiUrl(context) + "/geofences";
    }

    public static String getApiTestUrl(Context context) throws GCIException {
        return GCIGlobalVariable.getApiUrl(context) + "/test";
    }
}
