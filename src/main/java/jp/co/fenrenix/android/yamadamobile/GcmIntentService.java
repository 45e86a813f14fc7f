/*
 * Handles incoming push-message intents on a worker thread. It reads the message type, logs
 * send-error and deleted events, and, when the stored push setting allows it, turns ordinary
 * messages into a notification. onHandleIntent pulls the message, default, title and url extras
 * and passes them to sendNotification, which picks what a tap opens and posts the notification.
 * The wake lock taken by the broadcast receiver is released at the end of onHandleIntent, after
 * the type has been handled.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        // The name given to super names the IntentService worker thread, on which intents are
        // handled one at a time.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

            // 送られてきたpush通知のデータの持つtypeによって処理を場合分け
            switch (messageType) {
                case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
                    Log.d("-----","messageType: " + messageType + "," + "send error:" + extras.toString());
                    break;
                case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
                    Log.d("-----","messageType: " + messageType + "," + "message deleted:" + extras.toString());
                    break;
                // If it's a regular GCM message, do some work.
                case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
                    Log.d("-----","messageType: " + messageType + "," + "received message:" + extras.toString());
                    // 設定の取得
                    SharedPreferences pref = getSharedPreferences("prefs", 0);
                    // PUSH_FLAG defaults to true, so notifications show until the setting has been
                    // stored as false.
                    boolean push_flag = pref.getBoolean("PUSH_FLAG", true);

                    String mes = extras.getString("message");
                    String def = extras.getString("default");
                    String title = extras.getString("title");
                    String url = extras.getString("url");
                    // 設定がONの場合のみ通知を表示
                    if (push_flag) {
                        // The "message" extra wins, and "default" is used only when message is
                        // absent: message null and default "Hi" gives "Hi".
                        sendNotification(mes == null ? def : mes, title, url);
                    }
                    break;
                // Any other message type is ignored, but the wake lock is still released below.
                default:
                    break;
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg, String ttl, String url) {
        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only a null title falls back to the app name; an empty title is kept as it is.
        String title = ttl == null?getString(R.string.app_name):ttl;
        // A non-empty url opens a VIEW intent for that URI, such as a browser for an http link; a
        // null or empty url opens StartupActivity.
        Intent i = (url != null && url.length() > 0)
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                :new Intent(this, StartupActivity.class);

        if(url != null && url.length() > 0){
            Log.d("gcm Intent Url");
        }else{
            Log.d("gcm Intent App");
        }
        PendingIntent	contentIntent =
                PendingIntent.getActivity(this,0,i, 0);
        // Android 8.0 以降は通知チャネルがなければ通知は表示されない
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel id only updates it, so calling this for every
            // message keeps a single GCM_PUSH channel, which the builder below targets.
            notificationManager.createNotificationChannel(new NotificationChannel("GCM_PUSH",
                    getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "GCM_PUSH")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // Because the id is fixed, each new push replaces the previous notification instead of
        // adding another one.
        notificationManager.notify(7987, mBuilder.build());
    }
}
