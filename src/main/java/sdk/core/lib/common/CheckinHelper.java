/*
 * Collects the SDK's static helpers for settings, check-in tokens, last-known location and
 * notifications. String and boolean settings are read from and written to one private
 * SharedPreferences file named by PREF_NAME, and isOptedOut reads the "opt_out" flag from that
 * same file. The Context overload of createCheckinToken reads "user_id" from that file and the key
 * and salt from string resources, then hands them to the four-argument overload, which does the
 * HMAC work. createNotificationBuilder creates the CHANNEL_ID channel on Android 8.0 and later if
 * it is missing, then returns a builder bound to it; buildNotification only calls build on that
 * builder.
 */
package sdk.core.lib.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.selneza.gci_sdk.R;
import jp.selneza.gci_sdk.checkin.GCIException;

/**
 * チェックインSDK共通ヘルパー（設定値、チェックイントークン、位置情報、通知）
 */
public class CheckinHelper {

    /** SDKの設定ファイル名 */
    public static final String PREF_NAME = "gci";

    /** 通知チャンネルID */
    public static final String CHANNEL_ID = "gci";

    /**
     * 設定値（文字列）を取得
     * @return 未設定の場合はnull
     */
    public static String getPreference(Context context, String key) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * 設定値（文字列）を保存
     */
    public static void setPreference(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getPreference call right after this one in the same process already sees the new value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * 設定値（真偽値）を取得
     * @return 未設定の場合はfalse
     */
    public static boolean getBoolean(Context context, String key) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * 設定値（真偽値）を保存
     */
    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value).apply();
    }

    /**
     * オプトアウト状態（ジオプッシュ停止）
     */
    public static boolean isOptedOut(Context context) {
        return getBoolean(context, "opt_out");
    }

    /**
     * チェックイントークンを生成
     * medium_id と cuid を ":" でつなぎ、salt を付けた文字列の HMAC-SHA256（鍵: key）を16進文字列にする。
     * @throws GCIException 鍵が空などで生成できない場合
     */
    public static String createCheckinToken(String mediumId, String userId, String key, String salt) throws GCIException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The message is mediumId, ":", userId and then salt, with no separator before the
            // salt. For example, "m1", "u9" and salt "s" give "m1:u9s".
            byte[] digest = mac.doFinal((mediumId + ":" + userId + salt).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // "%02x" writes each byte as two lowercase hex digits and treats a negative byte
                // as unsigned, so -1 becomes "ff". The 32-byte SHA-256 result therefore always
                // yields 64 characters.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            // Every failure is wrapped with its cause. This includes a null key and an empty key,
            // for which SecretKeySpec throws IllegalArgumentException.
            throw new GCIException("チェックイントークンを生成できません", e);
        }
    }

    /**
     * 保存済みのユーザーIDとリソースの鍵・ソルトでチェックイントークンを生成
     */
    public static String createCheckinToken(Context context, String mediumId) throws GCIException {
        // The key and salt come from the ci_kagi and ci_sio string resources, so every call in one
        // build uses the same pair.
        return createCheckinToken(mediumId, getPreference(context, "user_id"),
                context.getString(R.string.ci_kagi), context.getString(R.string.ci_sio));
    }

    /**
     * リクエストトークンを生成
     */
    public static String generateToken() {
        return UUID.randomUUID().toString();
    }

    /**
     * 最後に取得された位置情報（GPS、なければネットワーク）
     * @return 取得できない場合はnull
     */
    public static Location getLocation(LocationManager locationManager) {
        // getLastKnownLocation returns only a cached fix and never starts a new request. The
        // result is null only when neither GPS nor the network provider has a fix.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 通知ビルダーを生成（Android 8.0以降はSDKの通知チャンネルを使う）
     */
    public static Notification.Builder createNotificationBuilder(Context context) {
        // NotificationChannel and the two-argument Builder exist only from API 26. Older versions
        // get a builder with no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getNotificationManager(context);
            // The channel is created only when it is absent, so later calls reuse the existing
            // one. If the manager is null, the builder is still bound to CHANNEL_ID.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.gci_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
            return new Notification.Builder(context, CHANNEL_ID);
        }
        return new Notification.Builder(context);
    }

    public static Notification buildNotification(Notification.Builder builder) {
        return builder.build();
    }
}
