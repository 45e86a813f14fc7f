/*
 * Static helpers that the SDK's check-in code calls with an Android Context. Most of them read
 * values stored through CheckinHelper, such as "user_id" and "unid". Where a GCIException can
 * occur, they return null or return quietly rather than pass it on. setGeofence checks the
 * location permission, finds a location if none was given, then starts an ApiRequestTask on the
 * thread pool that asks for the geofence list near that point and hands the reply to a
 * GeofenceCallback. The remaining helpers resolve a notification icon, the service type and an API
 * connectivity test.
 */
package jp.selneza.gci_sdk.checkin;

import sdk.core.lib.checkin.geofence.GeofenceCallback;
import sdk.core.lib.common.ApiRequestTask;
import sdk.core.lib.common.CheckinHelper;
import sdk.core.lib.crypto.Hasher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import jp.selneza.gci_sdk.R;

/**
 * GCISDK内で使うメソッドを格納
 */
public class GCIUtil {

    /**
     * チェックイントークンを取得
     * @param context 実行context
     * @return APIを叩くのに必要なチェックイントークン
     */
    public static String getCheckinToken(Context context) {
        // A GCIException from reading the medium ID or from building the token is swallowed, so
        // callers must handle a null result.
        try {
            return CheckinHelper.createCheckinToken(
                    GCIGlobalVariable.getMediumId(context),
                    CheckinHelper.getPreference(context, "user_id"),
                    context.getString(R.string.ci_kagi),
                    context.getString(R.string.ci_sio)
            );
        } catch (GCIException e) {
            return null;
        }
    }

    /**
     * 暗号化されたCUIDを取得
     * @param context 実行context
     * @return 暗号化されたCUID
     */
    public static String getHashedCuid(Context context) {
        // Uses the same "user_id" preference as getCheckinToken and passes it to Hasher together
        // with a fixed salt literal.
        String cuid = CheckinHelper.getPreference(context, "user_id");
        return Hasher.hash(cuid, "$2a$04$HASH_SALT_PLACEHOLDER");
    }

    /**
     * ジオフェンスを設定
     * @param context 実行context
     * @param location ジオフェンスの中心となる位置情報
     */
    public static void setGeofence(Context context, Location location) {
        // Runtime permission checks only exist from API 23 (M), so older devices skip this check.
        // On M and later, a missing fine-location grant makes the method return silently without
        // asking for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // GCISharedPreferenceよりジオフェンスの最終更新時間を取得する
        SharedPreferences pref = context.getSharedPreferences("gci", Context.MODE_PRIVATE);
        // A value of 0 means no update time has been stored in the private "gci" preference file.
        long gCIGeofencePrefTime = pref.getLong("geofence_update_time", 0L);

        if (gCIGeofencePrefTime != 0L) {
            Long.valueOf(gCIGeofencePrefTime);
            Long.valueOf(new Date().getTime());
        }

        // A null location means the caller gave none; the one-argument overload always passes
        // null. In that case the position is looked up through CheckinHelper instead.
        if (location == null) {
            // ロケーションマネージャの取得
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            try {
                location = CheckinHelper.getLocation(locationManager);
                if (location == null) {
                    // Throwing here sends a null location to the same catch as an exception from
                    // getLocation, and both end the method without a request.
                    throw new GCIException("Locationが取得できません", new Exception());
                }
            } catch (Exception e) {
                return;
            }
        }

        try {
            // A GCIException from building the URL lands in the catch below, so no request is
            // sent.
            String apiUrl = GCIApiUrl.getGeofenceListApiUrl(context);
            // Locale.JAPAN keeps the decimal point as '.', and %f prints six decimals. For
            // example, 35.681236 and 139.767125 become "?lat=35.681236&lon=139.767125".
            apiUrl += String.format(Locale.JAPAN, "?lat=%f&lon=%f", location.getLatitude(), location.getLongitude());

            // TaskとCallback生成
            new ApiRequestTask(
                    context,
                    apiUrl,
                    null,
                    new GeofenceCallback(context)
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (GCIException e) {
            // 何もしない
        }
    }

    /**
     * ジオフェンスを設定
     * @param context 実行context
     */
    public static void setGeofence(Context context) {
        // Passing null makes setGeofence fetch the device location itself.
        setGeofence(context, null);
    }

    /**
     * UNIDを取得
     * @param context 実行context
     * @return UNID
     */
    public static String getAndroidId(Context context) {
        // The ID is cached under "unid" after the first read, so later calls return the stored
        // value instead of querying Settings.Secure again.
        String unid = CheckinHelper.getPreference(context, "unid");
        if (unid == null) {
            unid = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
            CheckinHelper.setPreference(context, "unid", unid);
        }
        return unid;
    }

    /**
     * 端末情報を取得
     * @return 端末情報
     */
    public static String getDeviceInfo() {
        return GCIGlobalVariable.getDeviceInfo();
    }

    /**
     * 通知アイコンのリソースIDを取得
     * @param context 実行context
     * @return 検索に成功したリソースID。すべて失敗した場合は、アプリアイコンのリソースID
     */
    public static int getNotificationIconResourceId(Context context) {
        Resources resources = context.getResources();

        // Notification用のResource IDを取得
        // 1. notification_icon(drawable, mipmap)を検索
        // 2. ic_notification(drawable, mipmap)を検索
        // 3. アプリのアイコンを使用
        int notificationIconResId = 0;
        // getIdentifier returns 0 when nothing matches, so 0 marks "not found yet" for each later
        // step. For example, an app with only mipmap/ic_notification gets 0 from the first three
        // lookups and that icon from the fourth.
        notificationIconResId = resources.getIdentifier("notification_icon", "drawable", context.getPackageName());
        if(notificationIconResId == 0) {
            notificationIconResId = resources.getIdentifier("notification_icon", "mipmap", context.getPackageName());
        }
        if(notificationIconResId == 0) {
            notificationIconResId = resources.getIdentifier("ic_notification", "drawable", context.getPackageName());
        }
        if(notificationIconResId == 0) {
            notificationIconResId = resources.getIdentifier("ic_notification", "mipmap", context.getPackageName());
        }
        if(notificationIconResId == 0) {
            // The last fallback is the launcher icon declared in ApplicationInfo.
            notificationIconResId = context.getApplicationInfo().icon;
        }

        return notificationIconResId;
    }

    /**
     * 設定されたサービスタイプを取得
     * @param context 実行context
     * @return サービスタイプ。取得できない場合はnull
     */
    public static String getServiceType(Context context) {
        try {
            // A GCIException is turned into null, so callers cannot tell a failed read from an
            // unset value.
            return GCIGlobalVariable.getServiceType(context);
        } catch (GCIException e) {
            return null;
        }
    }

    /**
     * 設定されたサービスタイプがUI付の場合(UIありタイプ・ポイント付与あり)、trueを返す
     * @param context 実行context
     * @return UIありの場合は、true
     */
    public static boolean hasServiceTypeIsUI(Context context) {
        String service_type = GCIUtil.getServiceType(context);
        // Only the exact strings "checkinOnly" and "withPoint" count as UI types; null or any
        // other value gives false.
        return service_type != null && (service_type.equals("checkinOnly") || service_type.equals("withPoint"));
    }
    /**
     * API疎通確認を行う
     * @param context 実行context
     * @param params APIリクエストに渡すMap
     */
    public static void sendApiTest(Context context, Map<String, String> params) {
        // The request is fire-and-forget: the null callback means no response is handled here, and
        // a GCIException from building the URL is ignored, so the caller gets no sign of failure.
        try {
            new ApiRequestTask(
                    context,
                    GCIApiUrl.getApiTestUrl(context),
                    params,
                    null
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (GCIException ignore) { }
    }
}
