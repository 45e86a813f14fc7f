package jp.evvetro.android.notification.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.constants.AppConfig;

/** P9: a server push delivered as FCM does becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class PPFirebaseMessagingServiceTest {

    @Test
    public void aServerPushShowsItsNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.markStarted(app);
        Bundle push = new Bundle();
        push.putString("google.message_id", "m1");
        push.putString("from", AppConfig.getSenderId());
        push.putString("request_type", "serverPush");
        push.putString("pp2_asns_notice_id", "n1");
        push.putString("title", "Sale");
        push.putString("message", "Today only");
        push.putString("url", "https://app.example/sale");
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        Robolectric.setupService(PPFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        SdkTestSupport.await(() -> shadowOf(manager).size() == 1);

        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sale", shadowOf(shown).getContentTitle().toString());
        assertEquals("Today only", shadowOf(shown).getContentText().toString());
    }
}
