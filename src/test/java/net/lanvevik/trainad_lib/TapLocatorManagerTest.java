/*
 * Runs TapLocatorManager through one full cycle against TapTrackRoutes. Starting posts user data,
 * schedules an alarm and starts Background. The test then fires the alarm by hand, which
 * reschedules it and asks Background to collect; the collected row is posted with the ad id, comp
 * id and simulated location. Stopping stops Background and clears the alarm. A shadow supplies the
 * advertising id, which Robolectric cannot provide.
 */
package net.lanvevik.trainad_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import stubserver.TapTrackRoutes;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TapLocatorManagerTest.PlayServicesAdId.class)
public class TapLocatorManagerTest {
    /** The device's Play services: answers the advertising id (Robolectric has none). */
    @Implements(AdvertisingIdClient.class)
    public static class PlayServicesAdId {
        /**
         * Every lookup returns ad id "ad-id-1" with limit-ad-tracking off.
         */
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("ad-id-1", false);
        }
    }

    /**
     * The route object is a singleton that lives across tests, which is why setUp clears its
     * lists.
     */
    private final TapTrackRoutes server = TapTrackRoutes.INSTANCE;
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        server.userData.clear();
        server.activityData.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Polls every 50 ms up to 200 times, about 10 s, then asserts. A condition that never holds
     * fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startCollectUploadAndStop() throws Exception {
        UUID compId = UUID.randomUUID();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each setter returns the manager, so the chain configures one instance. Store log limit 1
        // means one collected row is enough for a post.
        TapLocatorManager.getInstance()
                .setStoreLogLimit(app, 1)
                .setAlarmInterval(app, 60000)
                .setUserProf(app, "1990-01-01", "男性", "0")
                .startService(app, compId, "yid-1");

        // opt-out check answered 0: user data posted, alarm set, collector started
        await(() -> alarms.peekNextScheduledAlarm() != null);
        // The user data is expected as a form string in a fixed order. The birth date goes out as
        // given, the occupation "0" as Occup=0, and the gender text as Gen=1.
        assertTrue(server.userData.get(0).startsWith("appPackage=" + app.getPackageName()
                + "&ADID=ad-id-1&CompID=" + compId + "&Birth=1990-01-01&Occup=0&Gen=1&"));
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(Background.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the alarm fires: AlarmReceiver sets the next one and has Background collect
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.68);
        location.setLongitude(139.76);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Sends the alarm's PendingIntent directly. Idling the main looper then delivers the
        // broadcast to AlarmReceiver.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
        Intent collect = shadowOf(app).getNextStartedService();
        // The store log limit set at start travels to Background as a long extra on the collect
        // intent.
        assertEquals(1L, collect.getLongExtra(Const.EXTRA_KEY_STORE_LOG_LIMIT, 0));
        // The started service intent is not run by Robolectric, so Background is built with it and
        // its start command is invoked by hand.
        Robolectric.buildService(Background.class, collect).create().startCommand(0, 1);
        await(() -> !server.activityData.isEmpty());
        // Each posted row starts with ad id, then comp id, and later holds the simulated latitude
        // and longitude.
        assertTrue(server.activityData.get(0).startsWith("ad-id-1," + compId + ","));
        assertTrue(server.activityData.get(0).contains(",35.68,139.76,"));

        TapLocatorManager.getInstance().stopService(app);
        assertEquals(Background.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping also cancels the alarm, so none stays scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
