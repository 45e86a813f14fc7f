package net.lanvevik.trainad_lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class Messaging extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Every message reuses notification id 0, so each new one replaces the previous one
        // instead of stacking. On Android 8 and later it shows on the channel channel_1.
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(
                    new NotificationChannel("channel_1", Const.TAG, NotificationManager.IMPORTANCE_DEFAULT));
        }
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
