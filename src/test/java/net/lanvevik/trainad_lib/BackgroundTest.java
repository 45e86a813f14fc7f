/*
 * Checks that Background holds collected log rows until the count passed to collect is reached,
 * then posts them all in one request and drops them. Each row ends with the scanned Wi-Fi
 * networks, grouped by band and ordered strongest first within each band.
 * TapTrackRoutes.activityData records every post as text.
 */
package net.lanvevik.trainad_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

import stubserver.StubServer;
import stubserver.TapTrackRoutes;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Test
    public void keepsLogsUntilTheLimitThenPostsThemAllWithWifiByBandStrongestFirst() throws Exception {
        StubServer.start();
        TapTrackRoutes server = TapTrackRoutes.INSTANCE;
        // The route object is shared across tests, so earlier posts are cleared first.
        server.activityData.clear();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each scan result is SSID, BSSID, capabilities, level in dBm, and frequency in MHz.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("a", "aa:00", "", -70, 5180),
                ShadowScanResult.newInstance("b", "bb:00", "", -80, 2412),
                ShadowScanResult.newInstance("c", "cc:00", "", -40, 2462)));
        Background service = Robolectric.buildService(Background.class).create().get();

        // The first row stays below the count of 2, so nothing is posted yet.
        service.collect(2);
        assertTrue(server.activityData.isEmpty());
        // The second row reaches 2, and both rows go out in a single post.
        service.collect(2);
        assertEquals(1, server.activityData.size());
        String[] lines = server.activityData.get(0).split("\r\n");
        assertEquals(2, lines.length);
        // The 2.4 GHz networks come first, strongest first: cc at -40, then bb at -80. The 5 GHz
        // network aa at -70 follows, even though it is stronger than bb.
        assertTrue(lines[1].endsWith(",cc:00,2462,-40,bb:00,2412,-80,aa:00,5180,-70"));

        // the posted rows are gone: the next post holds only the new rows
        service.collect(2);
        service.collect(2);
        // The second post at index 1 holds only the two new rows, because the first two were
        // removed after posting.
        assertEquals(2, server.activityData.get(1).split("\r\n").length);
    }
}
