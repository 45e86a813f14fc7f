package jp.co.fenrenix.android.yamadamobile.GMO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.fenrenix.android.yamadamobile.CheckinFragment;
import jp.co.fenrenix.android.yamadamobile.NewWebActivity;
import jp.co.fenrenix.android.yamadamobile.R;
import jp.co.fenrenix.android.yamadamobile.StartupActivity;
import jp.co.fenrenix.android.yamadamobile.WebScreenTest;
import jp.selneza.gci_sdk.checkin.GCI;
import jp.selneza.gci_sdk.checkin.activity.GCIQRCodeActivity;
import jp.selneza.gci_sdk.ui.activity.GCIActivityTest;
import sdk.core.lib.common.CheckinHelper;
import stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The SDK's events through the app's CheckinReceiver, the start they open and the web screen's check-in dialog. */
@RunWith(RobolectricTestRunner.class)
public class CheckinReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Hands the SDK's event to the app's receiver as LocalBroadcastManager does in a process: with the application's
     * context (under Robolectric its singleton keeps the first test's application).
     */
    private void fromSdk(Intent event) {
        CheckinReceiver.getInstance(app).onReceive(app, event);
    }

    /** Starts the app with the intent as Android does and returns the dialog the web screen shows when its page finishes. */
    private CheckinFragment open(Intent intent) throws Exception {
        shadowOf(app).clearNextStartedActivities(); // a second copy of the event's start, if it came twice
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class, intent).setup();
        WebScreenTest.waitFor(() -> startup.get().isFinishing());
        startup.pause();
        NewWebActivity web = Robolectric.buildActivity(NewWebActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        WebView page = web.findViewById(R.id.web);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return (CheckinFragment) web.getFragmentManager().findFragmentByTag("checkin");
    }

    @Test
    public void checkinEventsOpenTheWebScreenWithTheCheckinDialog() throws Exception {
        StubServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSharedPreferences("prefs", 0).edit().putBoolean("ppsdk_flg", false).commit();
        GCI.startService(app, "user-1");
        assertNull(open(new Intent(app, StartupActivity.class)));

        // a beacon event for shop 101, then a check-in right from the beacon API for shop 102, broadcast as
        // BeaconScanService does; 102's notification opens with 102's right
        fromSdk(new Intent(app.getPackageName() + ".CAPTURED_BEACON").putExtra("shop_id", "101")
                .putExtra("shop_name", "サンプル電機 駅前店").putExtra("point", "10").putExtra("message", "駅前店"));
        // a geofence message carries no shop id: it is shown under id 0
        fromSdk(new Intent(app.getPackageName() + ".GEOFENCE_MESSAGE").putExtra("message", "駅前エリア"));
        assertEquals("駅前エリア", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        JSONObject right = GCIActivityTest.keepCheckinRight(app, "2");
        fromSdk(new Intent(app.getPackageName() + ".GET_CHECKIN_RIGHTS").putExtra("shop_id", right.getString("shop_id"))
                .putExtra("shop_name", right.getString("shop_name")).putExtra("point", right.getString("point")));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(102);
        assertEquals("【いまなら5ポイントもらえる】", notification.extras.getString(Notification.EXTRA_TITLE));
        notification.contentIntent.send();
        CheckinFragment dialog = open(shadowOf(app).getNextStartedActivity());
        assertEquals("サンプル電機 郊外店", ((TextView) dialog.getView().findViewById(R.id.storeName)).getText().toString());
        assertEquals("5", ((TextView) dialog.getView().findViewById(R.id.getpoint)).getText().toString());
        dialog.getView().findViewById(R.id.checkinBtn).performClick();
        WebScreenTest.waitFor(() -> GCI.getCheckinDataSet(app) == null);
        try (InputStream history = new URL("https://api.gmocheck.in/history?medium_id=1&cuid=user-1&checkin_token="
                + CheckinHelper.createCheckinToken(app, "1")).openStream()) {
            assertTrue(new String(history.readAllBytes(), StandardCharsets.UTF_8).contains(" beacon サンプル電機 郊外店 5<"));
        }

        // 101's notification still opens with 101's shop
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101).contentIntent.send();
        dialog = open(shadowOf(app).getNextStartedActivity());
        assertEquals("サンプル電機 駅前店", ((TextView) dialog.getView().findViewById(R.id.storeName)).getText().toString());

        // a QR check-in's success: the success dialog with its points
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fromSdk(intent);
            }
        }, new IntentFilter(app.getPackageName() + ".GCI_QR_CODE_CHECKIN_SUCCESS"));
        Robolectric.buildActivity(GCIQRCodeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("gmocheckin://checkin?sid=QR101&lat=35.6813&lon=139.7672"))).create();
        WebScreenTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        dialog = open(shadowOf(app).getNextStartedActivity());
        assertEquals("10", ((TextView) dialog.getView().findViewById(R.id.aftergetpoint)).getText().toString());
    }
}
