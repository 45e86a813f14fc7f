package jp.evvetro.android.beaconsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.util.FileRecovery;

/** P6: arrival, sighting and departure keep one line per beacon stay in pp_session.txt. */
@RunWith(RobolectricTestRunner.class)
public class BeaconSessionFileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private List<String> lines() {
        return FileRecovery.readLines("pp_session.txt", FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"));
    }

    @Test
    public void aStayIsAddedUpdatedAndRemoved() {
        Date start = new Date(System.currentTimeMillis() - 5000L);
        BeaconArrival.saveArrivalSession(context, "B1", "s1", start);
        BeaconArrival.saveArrivalSession(context, "B2", "s2", start);

        BeaconSighting.saveSightingSession(context, "B2", "s2", start, new Date());
        List<String> lines = lines();
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).contains("\"beacon_last_update_time\":\"" + lineTime(start)));
        assertTrue(!lines.get(1).contains("\"beacon_last_update_time\":\"" + lineTime(start)));

        BeaconDeparture.saveDepartureSessions(context, Collections.singletonList(0));
        lines = lines();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("\"beacon_id\":\"B2\""));
    }

    private static String lineTime(Date date) {
        return jp.evvetro.android.util.DateUtil.formatDate(date, "yyyy/MM/dd HH:mm:ss.SSS");
    }
}
