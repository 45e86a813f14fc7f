/*
 * Delivers FCM messages to whichever service the app's manifest resolves for the MESSAGING_EVENT
 * action, then reads what NotificationManager holds. A message with request_type "serverPush" and
 * a notice id must show one notification, using its title and message as title and text. A later
 * message from a different sender, with no request_type, must show a second notification on
 * "channel_1". Its title is the message data as map text, and its text is "New Message".
 */
package jp.evvetro.android.notification.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.constants.AppConfig;

/** FCM messages reach the one service the manifest gives for MESSAGING_EVENT. */
@RunWith(RobolectricTestRunner.class)
public class PPFirebaseMessagingServiceTest {

    /** As Firebase delivers a message: to the service it resolves for MESSAGING_EVENT, in handleIntent. */
    private static void deliver(Application app, Bundle message) throws Exception {
        // The service is resolved by action within this package, so the test follows the manifest
        // instead of naming a class.
        String name = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app.getPackageName()), 0).serviceInfo.name;
        // Robolectric builds and creates the resolved class, and the cast requires that class to
        // extend FirebaseMessagingService.
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric
                .buildService(Class.forName(name).asSubclass(Service.class)).create().get();
        // The bundle becomes the extras of a RECEIVE intent, which handleIntent takes as the
        // incoming message.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message));
    }

    @Test
    public void aPpPushShowsItsNoticeAndAnotherMessageTapTracksNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.markStarted(app);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Bundle push = new Bundle();
        push.putString("google.message_id", "m1");
        // The from value equals AppConfig's sender id, unlike the "from" of the second message.
        push.putString("from", AppConfig.getSenderId());
        push.putString("request_type", "serverPush");
        push.putString("pp2_asns_notice_id", "n1");
        push.putString("title", "Sale");
        push.putString("message", "Today only");
        push.putString("url", "https://app.example/sale");

        deliver(app, push);
        // The first notification is awaited, while the second is checked as soon as deliver
        // returns.
        SdkTestSupport.await(() -> shadowOf(manager).size() == 1);
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sale", shadowOf(notice).getContentTitle().toString());
        assertEquals("Today only", shadowOf(notice).getContentText().toString());

        // TapTrack's push (Amazon SNS through its own FCM sender)
        Bundle other = new Bundle();
        other.putString("google.message_id", "m2");
        other.putString("from", "123456789012");
        other.putString("title", "sale");
        deliver(app, other);

        assertEquals(2, shadowOf(manager).size());
        // getNotification looks up the notification with id 0 and no tag, not the one at position
        // 0. The second message's notification is expected under that id.
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("channel_1", shown.getChannelId());
        // The expected title is a map's text with only the title entry in it, so the message id
        // and from keys are not part of it.
        assertEquals("{title=sale}", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New Message", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
