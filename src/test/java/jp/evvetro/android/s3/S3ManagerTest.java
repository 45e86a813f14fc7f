package jp.evvetro.android.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.geoarea.GeofenceManager;
import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.store.BeaconDataStore;
import jp.evvetro.android.store.BeaconStore;
import jp.evvetro.android.store.GeoQueries;
import jp.evvetro.android.store.GeofenceStore;
import stubserver.PpRequestsRoutes;
import stubserver.StubServer;

/** P11: one SDK start brings the app config and the beacon, geo-area and Wi-Fi lists, by signed S3 GETs. */
@RunWith(RobolectricTestRunner.class)
public class S3ManagerTest {

    @Test
    public void oneStartFillsTheStoresAndRegistersTheAreas() throws Exception {
        StubServer.start();
        PpRequestsRoutes.reset();
        SdkTestSupport.newWorkers();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        final List<String> told = new CopyOnWriteArrayList<>();

        PPSDKManager.serviceStartWithAppId(app, "pp-test-app", new PPSDKManagerListener() {
            public void onSuccessStart() { told.add("started"); }
            public void onFailureStart(int errorCode) { told.add("failed " + errorCode); }
        });
        SdkTestSupport.await(() -> GeofenceManager.getInstance(app).hasGeofences() && GeoQueries.hasEntries(app)
                && BeaconStore.hasBeacons(app));

        assertEquals("[started]", told.toString());
        assertTrue(PpRequestsRoutes.S3_REFUSED.toString(), PpRequestsRoutes.S3_REFUSED.isEmpty());
        assertEquals(2000, PreferenceUtils.getInt2(app, "pp_app_config", "status_code", -1));
        assertEquals("Entrance", BeaconDataStore.loadBeaconData(app, "PP0001").name);
        assertEquals(2, BeaconStore.getAllBeacons(app).size());
        GeoArea polygon = GeofenceStore.findById(app, 2);
        assertNotNull(polygon);
        assertEquals(4, polygon.points.size());
        assertEquals("Store Wi-Fi", GeoQueries.findPlacesByIds(app, Arrays.asList("1", "2")).get("1").name);
    }
}
