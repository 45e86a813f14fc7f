/*
 * Exercises the check-in entry points on a Robolectric application. GCI.startService and
 * stopService flip the stored run flag and start or stop BeaconScanService. GCIUtil.setGeofence
 * fetches a geofence list in the background into the geofence database. The hashing and token
 * helpers are checked against bcrypt and key rules.
 */
package jp.selneza.gci_sdk.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.selneza.gci_sdk.checkin.service.BeaconScanService;
import sdk.core.lib.common.CheckinHelper;
import sdk.core.lib.crypto.Hasher;
import sdk.internal.core.database.GeofenceDbHelper;
import stubserver.StubServer;

/** The start of beacon check-in and GCIUtil's helper calls. */
@RunWith(RobolectricTestRunner.class)
public class GCITest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startServiceRunsUntilTheBlankRegionUuid() {
        // Stores the user id under user_id, sets run to true and asks for BeaconScanService; the
        // assertions below check each of these.
        GCI.startService(app, "user-1");
        assertEquals("user-1", CheckinHelper.getPreference(app, "user_id"));
        assertTrue(CheckinHelper.getBoolean(app, "run"));
        assertEquals(BeaconScanService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        try {
            // Building the service loads its class, which runs its static initializer, so the
            // error surfaces here rather than from a start command.
            Robolectric.buildService(BeaconScanService.class);
            fail();
        } catch (ExceptionInInitializerError e) {
            // BeaconScanService.scanRegion: UUID.fromString("")
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }

        // Clears run and records a stop request for the same service.
        GCI.stopService(app);
        assertFalse(CheckinHelper.getBoolean(app, "run"));
        assertEquals(BeaconScanService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void geofenceListIsFetchedAndStored() throws Exception {
        StubServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location("gps");
        location.setLatitude(35.6812);
        location.setLongitude(139.7671);
        GCIUtil.setGeofence(app, location);
        // Waits up to 2000 rounds of 10 ms, about 20 s, until the "gci" preferences hold a nonzero
        // geofence_update_time. Each round idles the main looper so posted work runs.
        for (int i = 0; i < 2000 && app.getSharedPreferences("gci", 0).getLong("geofence_update_time", 0) == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        GeofenceDbHelper helper = new GeofenceDbHelper(app);
        helper.open();
        // The fetched list is stored as two rows of gci_geofences.
        assertEquals(2, DatabaseUtils.queryNumEntries(helper.database, "gci_geofences"));
        helper.close();
    }

    @Test
    public void hashFollowsTheBcryptSalt() {
        // Cost 4 is bcrypt's lowest, which keeps the hashing quick.
        String salt = BCrypt.gensalt(4);
        String hash = Hasher.hash("user-1", salt);
        // A bcrypt hash carries its salt as its prefix, so Hasher.hash used the given salt as it
        // stands.
        assertTrue(hash.startsWith(salt));
        assertTrue(BCrypt.checkpw("user-1", hash));
        // GCIUtil's placeholder salt is no bcrypt salt, and no user id gives no hash
        CheckinHelper.setPreference(app, "user_id", "user-1");
        assertNull(GCIUtil.getHashedCuid(app));
        assertNull(Hasher.hash(null, salt));
    }

    @Test
    public void checkinTokenNeedsAKey() throws Exception {
        // A non-empty key and salt give a 64-character token.
        assertEquals(64, CheckinHelper.createCheckinToken("1", "user-1", "key", "salt").length());
        try {
            // An empty key and salt make createCheckinToken throw GCIException instead of
            // returning a token.
            CheckinHelper.createCheckinToken("1", "user-1", "", "");
            fail();
        } catch (GCIException expected) {
        }
    }
}
