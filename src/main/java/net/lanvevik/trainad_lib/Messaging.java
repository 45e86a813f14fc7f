package net.lanvevik.trainad_lib;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class Messaging extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Every message reuses notification id 0, so each new one replaces the previous one
        // instead of stacking. On Android 8 and later it shows only if a channel with id channel_1
        // exists.
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(
                0,
                new NotificationCompat.Builder(this,"channel_1")
                        .setSmallIcon(android.R.drawable.sym_def_app_icon)
                        .setContentTitle(message.getData().toString())
                        .setContentText("New Message")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText("New Message"))
                        .build()
        );
    }
}
