/*
 * Posts one notice as a system notification whose tap opens the app's launch activity, carrying
 * the notice id and tag details as extras. It returns quietly on a null context, a null item or a
 * missing notification service.
 */
package jp.evvetro.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.evvetro.android.storage.SettingsPrefs;
import jp.evvetro.android.util.PackageUtil;

/**
 * 通知バーにお知らせを表示する。タップするとアプリを起動し、お知らせの id とタグ情報を渡す。
 */
public final class NotificationBarSender {

    private static final String CHANNEL_ID = "pp_sdk_notice";

    private NotificationBarSender() {
    }

    /**
     * @param tagKind   the kind of the element the tag was met at ("time" for a server push)
     */
    public static void send(Context context, NotificationItem item, String tagKind, String tagId, String elementId) {
        if (context == null || item == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a notification needs a channel; creating the same channel id again adds
            // no second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    SettingsPrefs.getNotificationChannelName(context), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = SettingsPrefs.getNotificationSmallIcon(context);
        // 0 means no icon was configured, so the app's own icon is used instead.
        if (icon == 0) {
            icon = PackageUtil.getAppIconResId(context);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An app without a launcher activity gets a bare intent limited to its own package.
        if (launch == null) {
            launch = new Intent().setPackage(context.getPackageName());
        }
        launch.putExtra("pp_notice_id", item.getId());
        launch.putExtra("pp_tag_kind", tagKind);
        launch.putExtra("pp_tag_id", tagId);
        launch.putExtra("pp_element_id", elementId);
        // The same notice id yields the same notification id and request code, so a repeat
        // replaces the shown notification and FLAG_UPDATE_CURRENT refreshes the pending intent's
        // extras; all notices without an id share 0.
        int notificationId = item.getId() == null ? 0 : item.getId().hashCode();
        PendingIntent pi = PendingIntent.getActivity(context, notificationId, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(icon)
                .setContentTitle(item.getTitle())
                .setContentText(item.getMessage())
                .setContentIntent(pi)
                .setAutoCancel(true);
        // setAutoCancel removes the notification once the user taps it.
        manager.notify(notificationId, builder.build());
    }
}
