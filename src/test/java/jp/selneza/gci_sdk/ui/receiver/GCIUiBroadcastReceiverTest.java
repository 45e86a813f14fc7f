/*
 * Feeds four SDK broadcast actions straight into GCIUiBroadcastReceiver.onReceive and checks the
 * result of each. Check-in rights, captured beacons and errors become notifications, each under
 * its own id. A QR check-in success starts an activity instead. Every action name is prefixed with
 * the app's package name.
 */
package jp.selneza.gci_sdk.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.selneza.gci_sdk.ui.activity.GCIActivity;

/** SDK events become notifications or open GCIActivity. */
@RunWith(RobolectricTestRunner.class)
public class GCIUiBroadcastReceiverTest {

    @Test
    public void eventsBecomeNotificationsAndScreens() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        GCIUiBroadcastReceiver receiver = new GCIUiBroadcastReceiver();
        String pkg = app.getPackageName();

        // The action is the package name followed by .GET_CHECKIN_RIGHTS. The shop, name and point
        // extras feed the notification text.
        receiver.onReceive(app, new Intent(pkg + ".GET_CHECKIN_RIGHTS")
                .putExtra("shop_id", "101").putExtra("shop_name", "駅前店").putExtra("point", "10"));
        // The rights notification is posted under id 101, the shop id taken from the shop_id
        // extra.
        Notification rights = shadowOf(nm).getNotification(101);
        assertEquals("駅前店でチェックインできます（10ポイント）", shadowOf(rights).getContentText().toString());
        // Tapping the notification opens GCIActivity with type "checkin", which is the dialog path
        // covered in GCIActivityTest.
        Intent open = shadowOf(rights.contentIntent).getSavedIntent();
        assertEquals(GCIActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("checkin", open.getStringExtra("type"));

        receiver.onReceive(app, new Intent(pkg + ".CAPTURED_BEACON").putExtra("shop_id", "101").putExtra("message", "近くです"));
        // For shop 101 the captured-beacon notification uses id 100101, not 101, so it does not
        // replace the rights notification.
        Notification captured = shadowOf(nm).getNotification(100101);
        assertEquals("近くです", shadowOf(captured).getContentText().toString());
        // The shop id arrives as the string "101" but is passed on to the tapped intent as an int
        // extra.
        assertEquals(101, shadowOf(captured.contentIntent).getSavedIntent().getIntExtra("shop_id", 0));

        receiver.onReceive(app, new Intent(pkg + ".GCI_ERROR").putExtra("error_message", "error"));
        // Errors are posted under the fixed id 1.
        assertEquals("error", shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());

        receiver.onReceive(app, new Intent(pkg + ".GCI_QR_CODE_CHECKIN_SUCCESS"));
        // A QR check-in success posts no notification to check here and opens an activity with
        // type "qr_checkin".
        assertEquals("qr_checkin", shadowOf(app).getNextStartedActivity().getStringExtra("type"));
    }
}
