/*
 * Checks three ways a notice is shown or refused. setUp starts the StubServer, marks the SDK as
 * started on new workers and sets the app key, so each test begins on a started SDK. noticeList
 * builds the JSON notice list that PpRequestsRoutes serves under a tag's path. A tag handed to
 * SdkController must show its notice, and a MAC without separators must fail with 1005. A scanned
 * access point, once the Wi-Fi list has been fetched at start, must show the notice stored for w1.
 */
package jp.evvetro.android.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.evvetro.android.PPElementInf;
import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.notification.NotificationItem;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.store.GeoQueries;
import stubserver.PpRequestsRoutes;
import stubserver.StubServer;

/** A tag, met through a Wi-Fi place or handed in by the app, shows its notice; a malformed MAC. */
@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {

    private Application app;
    private NotificationManager manager;

    private static String noticeList(String title) {
        // notice_id and title both take the given text. The tests compare the shown notification's
        // content title with it.
        return "{\"status_code\":2000,\"notices\":[{\"notice_id\":\"" + title + "\",\"title\":\"" + title
                + "\",\"message\":\"For you\",\"url\":\"https://app.example/\","
                + "\"publish_start\":\"2020-01-01 00:00:00\",\"publish_end\":\"2099-12-31 23:59:59\"}]}";
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // markStarted also renews the SDK workers, so notice handling runs on threads of this
        // test.
        SdkTestSupport.markStarted(app);
        // The app key is the pp-test-app segment of the paths the notice lists are stored under.
        ApiKeyHolder.getInstance(app).setAppKey("pp-test-app");
        manager = app.getSystemService(NotificationManager.class);
    }

    @Test
    public void aTagOfTheAppShowsItsNotice() throws Exception {
        // The path's shop and t1 match the tag's getTargetTagDir and getTagId below.
        PpRequestsRoutes.putObject("manager_v2/app_key/pp-test-app/notice/shop/t1/notice_list.json.gz", noticeList("Coupon"));
        final List<Integer> failures = new CopyOnWriteArrayList<>();
        PPTagInf tag = new PPTagInf() {
            public String getTagId() { return "t1"; }
            public String getTargetTagDir() { return "shop"; }
            public String getEvent() { return null; }
            public PPElementInf getElement() { return null; }
        };

        SdkController.getInstance().sendTagNotification(app, tag, new PPNotificationListener() {
            public void onAppData(List<NotificationItem> items) { }
            public void onFailureNotice(int errorCode) { failures.add(errorCode); }
        });
        // Waiting on either outcome ends the wait early on a failure, which the next assertion
        // then reports.
        SdkTestSupport.await(() -> shadowOf(manager).size() == 1 || !failures.isEmpty());

        assertEquals("[]", failures.toString());
        assertEquals("Coupon", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void aMalformedMacIsRefused() throws Exception {
        final List<Integer> failures = new CopyOnWriteArrayList<>();
        PPSDKManagerListener listener = new PPSDKManagerListener() {
            public void onSuccessStart() { }
            public void onFailureStart(int errorCode) { failures.add(errorCode); }
        };

        // The MAC is twelve hex digits with no colons. The listener must receive failure 1005
        // exactly once.
        NotificationController.getInstance().sendByMac(app, "001A2B3C4D5E", listener);
        SdkTestSupport.await(() -> failures.size() == 1);

        assertEquals("[1005]", failures.toString());
    }

    @Test
    public void aScannedWifiPlaceShowsItsTagsNotice() throws Exception {
        PpRequestsRoutes.putObject("manager_v2/app_key/pp-test-app/notice/wifi/w1/notice_list.json.gz", noticeList("Store"));
        ScanResult seen = new ScanResult();
        seen.BSSID = "aa:bb:cc:dd:ee:01";
        seen.SSID = "Store Wi-Fi";
        // The scan holds a single access point, whose BSSID is written in colon form.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(seen));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final List<String> told = new CopyOnWriteArrayList<>();

        // one start: the Wi-Fi detector fetches the Wi-Fi list as it starts
        PPSDKManager.serviceStartWithAppId(app, "pp-test-app", new PPSDKManagerListener() {
            public void onSuccessStart() { told.add("started"); }
            public void onFailureStart(int errorCode) { told.add("failed " + errorCode); }
        });
        // The scan broadcast is sent only after the Wi-Fi detector has started and GeoQueries
        // holds the fetched list.
        SdkTestSupport.await(() -> PermissionPreferences.isWifiStarted(app) && GeoQueries.hasEntries(app));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        SdkTestSupport.await(() -> shadowOf(manager).size() == 1);

        assertEquals("[started]", told.toString());
        assertEquals("Store", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString());
        // Stops the Wi-Fi scan that the start began, so it does not run past this test.
        WifiScanController.getInstance().stopWifiScan(app);
    }
}
