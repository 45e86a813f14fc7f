/*
 * Starts the SDK once against a stub S3 server and checks what that start stores. The app config,
 * the beacon lists, the geo-area list and the Wi-Fi list all land in their stores, the areas are
 * registered as geofences, and no request is refused. A second test then runs the scheduled job in
 * what stands as a new process after the list interval. It checks that only the geo-area list, the
 * one object changed on the stub, is fetched again.
 */
package jp.evvetro.android.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.geoarea.GeofenceManager;
import jp.evvetro.android.schedule.PPJobService;
import jp.evvetro.android.storage.BatchPrefsStore;
import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.store.BeaconDataStore;
import jp.evvetro.android.store.BeaconStore;
import jp.evvetro.android.store.GeoQueries;
import jp.evvetro.android.store.GeofenceStore;
import jp.evvetro.android.store.ProfileStore;
import stubserver.PpRequestsRoutes;
import stubserver.StubServer;

/** One SDK start brings the app config and the beacon, geo-area and Wi-Fi lists, by signed S3 GETs; a later refresh fetches only what changed. */
@RunWith(RobolectricTestRunner.class)
public class S3ManagerTest {

    /**
     * Resets the stub and the workers, grants the permissions, enables Bluetooth and starts the
     * SDK. It then waits until geofences are registered and both the Wi-Fi place store and the
     * beacon store have entries. It returns the listener calls collected so far.
     */
    private static List<String> start(Application app) throws Exception {
        StubServer.start();
        PpRequestsRoutes.reset();
        SdkTestSupport.newWorkers();
        // The start gets fine and background location permission and an enabled Bluetooth adapter
        // before it runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // A thread-safe list, because the listener may be called from a worker thread while the
        // test reads the list.
        final List<String> told = new CopyOnWriteArrayList<>();

        PPSDKManager.serviceStartWithAppId(app, "pp-test-app", new PPSDKManagerListener() {
            public void onSuccessStart() { told.add("started"); }
            public void onFailureStart(int errorCode) { told.add("failed " + errorCode); }
        });
        SdkTestSupport.await(() -> GeofenceManager.getInstance(app).hasGeofences() && GeoQueries.hasEntries(app)
                && BeaconStore.hasBeacons(app));
        return told;
    }

    @Test
    public void oneStartFillsTheStoresAndRegistersTheAreas() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> told = start(app);

        // Exactly one listener call is expected, and it must be a success.
        assertEquals("[started]", told.toString());
        assertTrue(PpRequestsRoutes.S3_REFUSED.toString(), PpRequestsRoutes.S3_REFUSED.isEmpty());
        // A status_code of 2000 in "pp_app_config" shows the fetched app config was saved. -1 is
        // the default read when the key is absent.
        assertEquals(2000, PreferenceUtils.getInt2(app, "pp_app_config", "status_code", -1));
        assertEquals("Entrance", BeaconDataStore.loadBeaconData(app, "PP0001").name);
        assertEquals(2, BeaconStore.getAllBeacons(app).size());
        // Area 2 is the fixture's polygon area, stored with four points.
        GeoArea polygon = GeofenceStore.findById(app, 2);
        assertNotNull(polygon);
        assertEquals(4, polygon.points.size());
        assertEquals("Store Wi-Fi", GeoQueries.findPlacesByIds(app, Arrays.asList("1", "2")).get("1").name);
    }

    @Test
    public void aRefreshPastTheIntervalFetchesOnlyTheFileThatChanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        start(app);
        // Waits until ProfileStore has an entry for each of the five list files, so the refresh
        // has stored file data to compare against.
        SdkTestSupport.await(() -> Arrays.asList("appconfig", "beaconlist", "ppbeaconlist", "geolist", "wifilist").stream()
                .allMatch(name -> ProfileStore.loadProfile(app, name) != null));
        String geoKey = "manager_v2/app_key/pp-test-app/geoarea/geoarea_list.json.gz";
        // Putting the geo-area list on the stub again changes that object, so it is expected to be
        // the only changed file.
        PpRequestsRoutes.putObject(geoKey, new String(StubServer.readData(
                "pp-requests/s3/manager_v2/app_key/pp-test-app/geoarea/geoarea_list.json"), StandardCharsets.UTF_8));
        // The GET log is cleared, so only the refresh's requests are counted.
        PpRequestsRoutes.S3_GETS.clear();
        // the scheduled job of a new process, more than the 3-hour list interval later
        ReflectionHelpers.setStaticField(S3Manager.class, "instance", null);
        // 4 * 3600000 ms is four hours back, which is more than the 3-hour list interval.
        BatchPrefsStore.setS3ListRequestTime(app, System.currentTimeMillis() - 4 * 3600000L);

        PPJobService service = Robolectric.setupService(PPJobService.class);
        // Job 3585 runs with empty extras, called directly through onStartJob, and the test waits
        // until the service reports the job finished.
        service.onStartJob(SdkTestSupport.jobParameters(3585, new PersistableBundle()));
        SdkTestSupport.await(() -> shadowOf(service).getIsJobFinished());

        // Exactly one GET, for the geo-area key: the app config, the beacon lists and the Wi-Fi
        // list are not fetched again.
        assertEquals(Collections.singletonList(geoKey), PpRequestsRoutes.S3_GETS);
    }
}
