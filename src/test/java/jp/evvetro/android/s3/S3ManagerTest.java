package jp.evvetro.android.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.store.BeaconDataStore;
import jp.evvetro.android.store.BeaconStore;
import jp.evvetro.android.store.GeoQueries;
import jp.evvetro.android.store.GeofenceStore;
import stubserver.PpRequestsRoutes;
import stubserver.StubServer;

/** P11: the S3 list sync brings the app config and the beacon, geo-area and Wi-Fi lists into the stores. */
@RunWith(RobolectricTestRunner.class)
public class S3ManagerTest {

    @Test
    public void refreshFillsTheStoresFromSignedS3Gets() throws Exception {
        StubServer.start();
        PpRequestsRoutes.reset();
        // A new process starts with no list fetched; the test runner keeps statics between classes.
        Field instance = S3Manager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        ApiKeyHolder.getInstance(context).setAppKey("pp-test-app");
        PermissionPreferences.setServiceStartFlag(context, true);
        for (String flag : new String[]{"pp_beacon_start_flag", "pp_geoarea_start_flag", "pp_wifi_start_flag"}) {
            PreferenceUtils.putBoolean(context, "pp_permission_data", flag, true);
        }

        S3Manager.getInstance(context).refresh();

        assertTrue(PpRequestsRoutes.S3_REFUSED.toString(), PpRequestsRoutes.S3_REFUSED.isEmpty());
        assertEquals(2000, PreferenceUtils.getInt2(context, "pp_app_config", "status_code", -1));
        assertEquals("Entrance", BeaconDataStore.loadBeaconData(context, "PP0001").name);
        assertEquals(2, BeaconStore.getAllBeacons(context).size());
        GeoArea polygon = GeofenceStore.findById(context, 2);
        assertNotNull(polygon);
        assertEquals(4, polygon.points.size());
        assertEquals("Store Wi-Fi", GeoQueries.findPlacesByIds(context, Arrays.asList("1", "2")).get("1").name);
    }
}
