package jp.co.fenrenix.android.yamadamobile.GMO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.fenrenix.android.yamadamobile.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckinReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void sendFromSdk(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkinRightsShowTheAppsNotificationWhoseTapOpensStartupActivity() {
        // as BeaconScanService sends it
        sendFromSdk(new Intent(app.getPackageName() + ".GET_CHECKIN_RIGHTS")
                .putExtra("shop_id", "12").putExtra("shop_name", "吉祥寺店").putExtra("point", "5"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(12);
        assertEquals("【いまなら5ポイントもらえる】", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("GMO_PUSH", notification.getChannelId());
        assertEquals(StartupActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nfcCheckinSuccessOpensStartupActivity() {
        // as LocalBroadcastManager hands it on: with the application's context
        CheckinReceiver.getInstance(app).onReceive(app, new Intent(app.getPackageName() + ".GCI_NFC_CHECKIN_SUCCESS"));
        assertEquals(StartupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
