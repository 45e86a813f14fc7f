package jp.evvetro.android.tasks;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.List;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.storage.LogsPreferences;

/** P5: a fused location fix becomes history and the PP_LOCATION_ACTION broadcast ALog reads. */
@RunWith(RobolectricTestRunner.class)
public class PPScheduleReceiverTest {

    @Test
    public void aFixIsKeptAndBroadcastInALogsForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.newWorkers();
        List<Intent> sent = SdkTestSupport.catchBroadcasts(app, PPScheduleReceiver.ACTION_PP_LOCATION);
        Location fix = new Location("fused");
        fix.setLatitude(35.681);
        fix.setLongitude(139.767);
        fix.setAccuracy(12f);
        fix.setTime(1767225600000L);
        Intent update = new Intent(PPScheduleReceiver.ACTION_LOCATION_CHANGED)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(fix)));

        // as Play services delivers it, through the PendingIntent to the manifest's receiver
        app.sendBroadcast(update.setClass(app, PPScheduleReceiver.class));
        SdkTestSupport.await(() -> sent.size() == 1);

        // ALog's parser of the broadcast (package-private there)
        Object parsed = ReflectionHelpers.callConstructor(Class.forName("com.android.alog.DataLocation"));
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(parsed, "setData",
                ClassParameter.from(String.class, sent.get(0).getStringExtra(PPScheduleReceiver.EXTRA_PP_LOCATION_DATA))));
        assertTrue(LogsPreferences.getDetailLocationHistory(app).startsWith("35.681_139.767_"));
    }
}
