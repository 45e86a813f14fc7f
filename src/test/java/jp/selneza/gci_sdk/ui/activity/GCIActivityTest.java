/*
 * Robolectric tests that run GCIActivity against StubServer. The first test opens the activity,
 * calls its JavaScript bridge the way page scripts would, and checks what each call loads into the
 * WebView or starts. The second test fetches a check-in right over the beacon API and stores it.
 * It then opens the activity with check-in extras, confirms the dialog, and waits until GCI
 * reports no stored right. setUp starts the server and stores user_id user-1 before each test.
 */
package jp.selneza.gci_sdk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import jp.selneza.gci_sdk.checkin.GCI;
import jp.selneza.gci_sdk.checkin.GCIApiUrl;
import jp.selneza.gci_sdk.ui.GCIJavascriptInterface;
import sdk.core.internal.db.OfflineStore;
import sdk.core.lib.common.ApiRequestTask;
import sdk.core.lib.common.CheckinHelper;
import stubserver.StubServer;

/** The check-in web UI, its JavaScript interface, and the beacon check-in confirmed in GCIActivity. */
@RunWith(RobolectricTestRunner.class)
public class GCIActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // keepCheckinRight sends cuid user-1 as well, so a right it fetches matches this stored
        // user.
        CheckinHelper.setPreference(app, "user_id", "user-1");
    }

    /**
     * Sleeps 10 ms so that work on other threads can finish and post back, then runs every task
     * queued on the main looper. Callers loop on it when one pass is not enough.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageCallsReachTheJavascriptInterface() throws Exception {
        GCIActivity activity = Robolectric.buildActivity(GCIActivity.class).setup().get();
        // On setup, the activity loads the top page and sends medium id 1 in the
        // X-GCI-SDK-MediumID header.
        assertEquals("https://api.gmocheck.in/top", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("1", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("X-GCI-SDK-MediumID"));

        // The bridge is looked up by the name GMOCheckin, under which the activity registers it,
        // so these calls reach the same object that page scripts would.
        GCIJavascriptInterface js = (GCIJavascriptInterface) shadowOf(activity.webView).getJavascriptInterface("GMOCheckin");
        js.moveToShopList();
        // The URL is read only after queued main-thread work has run.
        idle();
        assertEquals("https://api.gmocheck.in/shops", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getUserAgentString().startsWith("gci-sdk/4.0.0; Android; "));
        // the placeholder bcrypt salt gives no hash
        assertNull(js.getHashedCuid());

        // The device must report Bluetooth for this test to expect the Bluetooth settings screen
        // to open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        js.moveToConfigOfBluetooth();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        // The screen is started from a non-activity context path, so FLAG_ACTIVITY_NEW_TASK must
        // be set.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // no check-in right: the dialog's button opens the method page
        js.checkInCheck();
        idle();
        // The user holds no check-in right yet, so the dialog shown is the one whose positive
        // button leads to the method page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The method page URL carries medium_id=1 as its query.
        assertEquals("https://api.gmocheck.in/method?medium_id=1", shadowOf(activity.webView).getLastLoadedUrl());
    }

    /** Takes a check-in right for user-1 from the stand-in's beacon API and keeps it as BeaconScanService does. */
    public static JSONObject keepCheckinRight(Application app, String major) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("medium_id", "1");
        params.put("cuid", "user-1");
        // The token is derived from medium id "1" and the stored user, and the server checks it
        // against medium_id and cuid.
        params.put("checkin_token", CheckinHelper.createCheckinToken(app, "1"));
        params.put("uuid", "00000000-c892-1001-b000-001c4d224779");
        // Together with the uuid and minor 1, major "1" picks the beacon. The second test expects
        // it to resolve to shop 101.
        params.put("major", major);
        params.put("minor", "1");
        // get() blocks until the request finishes, so the right is in hand before it is stored.
        JSONObject right = new ApiRequestTask(app, GCIApiUrl.getBeaconApiUrl(app), params, null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        // The store is opened before the right is saved as JSON text, and closed afterwards.
        OfflineStore store = new OfflineStore(app);
        store.open();
        store.save(right.toString());
        store.close();
        return right;
    }

    @Test
    public void checkinRightIsUsedFromTheDialog() throws Exception {
        keepCheckinRight(app, "1");
        // GCI reads the stored right back, which proves it was saved for shop 101.
        assertEquals("101", GCI.getCheckinDataSet(app).getShopId());

        Intent intent = new Intent(app, GCIActivity.class).putExtra("type", "checkin")
                .putExtra("shop_name", "駅前店").putExtra("point", "10");
        // Building with type "checkin" shows a confirmation dialog at once, without any page call.
        Robolectric.buildActivity(GCIActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls up to 2000 times, sleeping at least 10 ms each time, so for 20 s or more. It stops
        // as soon as the stored right is gone.
        for (int i = 0; i < 2000 && GCI.getCheckinDataSet(app) != null; i++) {
            idle();
        }
        // The right must have been used up and removed once the check-in finished.
        assertNull(GCI.getCheckinDataSet(app));
    }
}
