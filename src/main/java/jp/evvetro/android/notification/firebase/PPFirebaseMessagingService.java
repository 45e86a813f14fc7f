package jp.evvetro.android.notification.firebase;

import com.google.firebase.messaging.RemoteMessage;

import jp.evvetro.android.constants.AppConfig;
import jp.evvetro.android.tasks.FcmManager;
import net.lanvevik.trainad_lib.Messaging;

/**
 * The app's one FCM service (Firebase starts only one): the SDK's messages, from its sender or
 * its topics, go to FcmManager; every other message is TapTrack's (Messaging).
 */
public class PPFirebaseMessagingService extends Messaging {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        if (from != null && (from.equals(AppConfig.getSenderId()) || from.startsWith(FcmManager.topicPrefix))) {
            FcmManager.getInstance(getApplicationContext()).onMessageReceived(remoteMessage);
        } else {
            super.onMessageReceived(remoteMessage);
        }
    }
}
