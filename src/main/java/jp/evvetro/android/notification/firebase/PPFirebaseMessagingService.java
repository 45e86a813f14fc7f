package jp.evvetro.android.notification.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.evvetro.android.tasks.FcmManager;

/**
 * Hands the SDK's FCM messages to FcmManager.
 */
public class PPFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FcmManager.getInstance(getApplicationContext()).onMessageReceived(remoteMessage);
    }
}
