package jp.evvetro.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.android.alog.ServiceStateManagement;
import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.storage.LogsPreferences;

/** Fused location fixes become history and, through PP_LOCATION_ACTION, ALog's collection runs. */
@RunWith(RobolectricTestRunner.class)
public class PPScheduleReceiverTest {

    /** Runs the service that was started last (ALog's ServiceStateManagement) as Android would. */
    private static ServiceStateManagement runStarted(Application app) {
        return Robolectric.buildService(ServiceStateManagement.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    private static int alogCount(Application app, String getter) throws Exception {
        return ReflectionHelpers.callStaticMethod(Class.forName("com.android.alog.UtilSharedPreferences"), getter,
                ClassParameter.from(Context.class, app));
    }

    @Test
    public void twoFixesAreKeptAndEachReachesALogsCollectionRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.newWorkers();
        // a device with location permission, a Japanese SIM and its cell list (an ArrayList, as ALog reads it)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("44010");
        shadowOf(tm).setAllCellInfo(new ArrayList<>());
        // ALog's consent, given as a host app gives it
        app.startService(new Intent("com.android.alog.ENABLE").setClass(app, ServiceStateManagement.class));
        runStarted(app);

        for (int i = 0; i < 2; i++) {
            Location fix = new Location("fused");
            fix.setLatitude(35.681);
            fix.setLongitude(139.767);
            fix.setAccuracy(12f);
            fix.setTime(1767225600000L + i * 300000L);
            // as Play services delivers it, through the PendingIntent to the manifest's receiver
            app.sendBroadcast(new Intent(PPScheduleReceiver.ACTION_LOCATION_CHANGED).setClass(app, PPScheduleReceiver.class)
                    .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                            LocationResult.create(Collections.singletonList(fix))));
            // PP_LOCATION_ACTION -> ALog's StartReceiver -> the service it starts, until its run ends
            SdkTestSupport.await(() -> shadowOf(app).peekNextStartedService() != null);
            ServiceStateManagement alog = runStarted(app);
            // the signal that ends a radio run
            shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder()
                    .setCellSignalStrengths(List.of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())).build());
            SdkTestSupport.await(() -> shadowOf(alog).isStoppedBySelf());
        }

        // a normal run, then (within the hour) a radio run: the second was not refused as running
        assertEquals(1, alogCount(app, "getCollectionLogCount"));
        assertEquals(1, alogCount(app, "getCollectionRadioLogCount"));
        assertEquals("35.681_139.767_12.0_1767225600|35.681_139.767_12.0_1767225900",
                LogsPreferences.getDetailLocationHistory(app));
    }
}
