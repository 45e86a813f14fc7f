package net.lanvevik.trainad_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Test
    public void messageShowsItsNotification() {
        Bundle fcm = new Bundle();
        fcm.putString("google.message_id", "m1");
        fcm.putString("from", "123456789012");
        fcm.putString("title", "sale");
        Robolectric.setupService(Messaging.class).onMessageReceived(new RemoteMessage(fcm));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("channel_1"));
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("channel_1", n.getChannelId());
        assertEquals("{title=sale}", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New Message", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
