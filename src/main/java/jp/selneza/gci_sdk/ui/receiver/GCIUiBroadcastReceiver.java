/*
 * Handles the SDK's broadcasts, matching each action against the app's package name plus a suffix,
 * and turns them into notifications or GCIActivity launches. Check-in-rights and captured-beacon
 * broadcasts post a notification whose tap opens GCIActivity with type "checkin" or
 * "beacon_geo_push". An error broadcast posts a plain notification. NFC and QR check-in success
 * start GCIActivity at once with "nfc_checkin" or "qr_checkin". Notification ids and PendingIntent
 * request codes come from the shop id, so different shops' notifications stay apart.
 */
package jp.selneza.gci_sdk.ui.receiver;

import sdk.core.lib.common.CheckinHelper;
import sdk.internal.common.text.MessageFormatter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import jp.selneza.gci_sdk.checkin.GCIUtil;
import jp.selneza.gci_sdk.checkin.receiver.CheckinBroadcastReceiver;
import jp.selneza.gci_sdk.ui.activity.GCIActivity;

/**
 * onReceive is overridden without calling the parent's version, so only the actions handled below
 * get any handling here.
 */
public class GCIUiBroadcastReceiver extends CheckinBroadcastReceiver {
    /**
     * The system needs a public no-argument constructor to create a receiver declared in the
     * manifest.
     */
    public GCIUiBroadcastReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            // no actions.
            return;
        }

        // Actions are scoped by package: for a package "a.b" this matches
        // "a.b.GET_CHECKIN_RIGHTS".
        if (action.equals(context.getPackageName() + ".GET_CHECKIN_RIGHTS")) {
            final Bundle extras = intent.getExtras();
            if (extras == null) {
                // no bundles.
                return;
            }

            final NotificationManager nm = CheckinHelper.getNotificationManager(context);
            if (nm == null) {
                // failed getting NotificationManager.
                return;
            }

            // shop_id comes as a string, and an absent value becomes 0. A value that is not an
            // integer makes parseInt throw a NumberFormatException out of onReceive.
            int         shopId     = Integer.parseInt(extras.getString("shop_id", "0"));
            final String shopName   = extras.getString("shop_name");
            final String pointMsg   = extras.getString("point");


            final Intent go = new Intent(context, GCIActivity.class);
            go.putExtra("type", "checkin");
            go.putExtra("shop_name", shopName);
            go.putExtra("point", pointMsg);
            // The shop id is the request code, so each shop's check-in notification keeps its own
            // shop_name and point. FLAG_UPDATE_CURRENT refreshes them when the same shop notifies
            // again, and FLAG_ONE_SHOT lets it fire once.
            final PendingIntent pi = PendingIntent.getActivity(context, shopId, go, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            final Notification.Builder builder = CheckinHelper.createNotificationBuilder(context);
            // The notification text uses the notification format, while GCIActivity builds its
            // dialog from the same shop_name and point with the dialog format.
            final String message    = MessageFormatter.format(MessageFormatter.getNotificationFormat(context), shopName, pointMsg);
            builder.setContentIntent(pi);
            builder.setTicker(message);
            builder.setSmallIcon(GCIUtil.getNotificationIconResourceId(context));
            builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
            builder.setContentText(message);
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setLights(Color.BLUE, 100, 100);
            builder.setAutoCancel(true);
            builder.setOngoing(true);

            // Using the shop id as the notification id means a new check-in notice for the same
            // shop replaces the old one.
            nm.notify(shopId, CheckinHelper.buildNotification(builder));
        }
        else if (action.equals(context.getPackageName() + ".CAPTURED_BEACON")) {
            final Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            final NotificationManager nm = CheckinHelper.getNotificationManager(context);
            if (nm == null) {
                return;
            }

            // The id is parsed the same way as above and passed on as an int, which GCIActivity
            // reads with getIntExtra.
            int    shopId = Integer.parseInt(extras.getString("shop_id", "0"));
            final String message = extras.getString("message");

            final Intent go = new Intent(context, GCIActivity.class);
            go.putExtra("type", "beacon_geo_push");
            go.putExtra("shop_id", shopId);
            // The per-shop request code, offset like the notification id, keeps the beacon intent
            // apart from other shops and from the check-in intent, so none overwrites another's extras.
            final PendingIntent pi = PendingIntent.getActivity(context, shopId + 100000, go, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            final Notification.Builder builder = CheckinHelper.createNotificationBuilder(context);
            builder.setContentIntent(pi);
            builder.setTicker(message);
            builder.setSmallIcon(GCIUtil.getNotificationIconResourceId(context));
            builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
            builder.setContentText(message);
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setLights(Color.BLUE, 100, 100);
            builder.setAutoCancel(true);
            builder.setOngoing(true);

            // For example, shop 12 gets id 100012 while its check-in notice uses 12, so both can
            // be shown together.
            nm.notify(shopId + 100000, CheckinHelper.buildNotification(builder));
        }
        else if (action.equals(context.getPackageName() + ".GCI_ERROR")) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            Notification.Builder builder = CheckinHelper.createNotificationBuilder(context);
            builder.setContentText(intent.getStringExtra("error_message"));
            builder.setSmallIcon(GCIUtil.getNotificationIconResourceId(context));
            // Every error notification uses id 1, so each new error replaces the one before it.
            nm.notify(1, CheckinHelper.buildNotification(builder));
        }
        else if (action.equals(context.getPackageName() + ".GCI_NFC_CHECKIN_SUCCESS")) {
            Intent i = new Intent(context, GCIActivity.class);
            i.putExtra("type", "nfc_checkin");
            // CLEAR_TOP clears any activities above an existing GCIActivity in the task. NEW_TASK
            // is required because a receiver's context is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        else if (action.equals(context.getPackageName() + ".GCI_NFC_CHECKIN_FAILURE")) {
        }
        else if (action.equals(context.getPackageName() + ".GCI_QR_CODE_CHECKIN_SUCCESS")) {
            // Same launch as the NFC success case, but with type "qr_checkin".
            Intent i = new Intent(context, GCIActivity.class);
            i.putExtra("type", "qr_checkin");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
