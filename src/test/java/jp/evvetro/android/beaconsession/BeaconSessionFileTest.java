/*
 * Exercises the session files that beacon and tag stays are kept in, read back line by line
 * through FileRecovery from the ppsdk2/session directory. The first test adds two beacon stays,
 * updates the second through a sighting and removes the first by index. The other two tests go
 * through PPScheduleReceiver's depart alarm. Each renews the SDK workers, listens for tag
 * broadcasts, sends ACTION_BEACON_DEPART and waits until the session files settle. A tag line
 * stays while a beacon it lists is still waiting to arrive.
 */
package jp.evvetro.android.beaconsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.control.sender.BeaconBroadcaster;
import jp.evvetro.android.data.model.BeaconArea;
import jp.evvetro.android.data.model.BeaconTag;
import jp.evvetro.android.store.BeaconDataStore;
import jp.evvetro.android.tasks.PPScheduleReceiver;
import jp.evvetro.android.util.FileRecovery;

/** Arrival, sighting and departure keep one line per beacon stay in pp_session.txt, and one per tag stay in pp_t_session.txt. */
@RunWith(RobolectricTestRunner.class)
public class BeaconSessionFileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private List<String> lines() {
        return lines("pp_session.txt");
    }

    /**
     * A test below waits for lines() to be null, so readLines can return null as well as a list.
     */
    private List<String> lines(String file) {
        return FileRecovery.readLines(file, FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"));
    }

    @Test
    public void aStayIsAddedUpdatedAndRemoved() {
        // Starting 5 s in the past makes the sighting's new Date() differ from the start time.
        // That difference is what lets the update show up in the millisecond text.
        Date start = new Date(System.currentTimeMillis() - 5000L);
        BeaconArrival.saveArrivalSession(context, "B1", "s1", start);
        BeaconArrival.saveArrivalSession(context, "B2", "s2", start);

        BeaconSighting.saveSightingSession(context, "B2", "s2", start, new Date());
        List<String> lines = lines();
        assertEquals(2, lines.size());
        // B1 was never sighted, so its line still holds the start time. B2's line no longer does.
        assertTrue(lines.get(0).contains("\"beacon_last_update_time\":\"" + lineTime(start)));
        assertTrue(!lines.get(1).contains("\"beacon_last_update_time\":\"" + lineTime(start)));

        // Departure takes indexes into the file's lines. Index 0 removes B1, the first line
        // written, leaving B2.
        BeaconDeparture.saveDepartureSessions(context, Collections.singletonList(0));
        lines = lines();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("\"beacon_id\":\"B2\""));
    }

    @Test
    public void aTagDepartureKeepsTheOtherTagWhichDepartsOnTheNextDepartAlarm() throws Exception {
        Date start = new Date(System.currentTimeMillis() - 5000L);
        // The second argument lists the tag's beacons: one here, and comma-separated in the third
        // test for several.
        BeaconTagArrival.saveTagArrivalSession(context, "i1", "B1", "ts-i1", start);
        BeaconTagArrival.saveTagArrivalSession(context, "p1", "PP0001", "ts-p1", start);
        BeaconArrival.saveArrivalSession(context, "PP0001", "s2", start);

        // i1 departs, as BeaconVisitTasks.reportFinishedVisit hands on its tag session id
        BeaconTagDeparture.saveTagDepartureSessions(context, "ts-i1");
        // Only the tag session with the given id goes. p1's stay, tied to PP0001, remains.
        assertEquals(1, lines("pp_t_session.txt").size());
        assertTrue(lines("pp_t_session.txt").get(0).contains("\"p1\""));

        // Renewed workers let the receiver's work run on threads of this test.
        SdkTestSupport.newWorkers();
        List<Intent> tags = SdkTestSupport.catchBroadcasts(context, BeaconBroadcaster.ACTION_BEACON_TAG);
        context.sendBroadcast(new Intent(PPScheduleReceiver.ACTION_BEACON_DEPART).setClass(context, PPScheduleReceiver.class));
        // The alarm departs p1 with one tag broadcast and empties the tag file.
        SdkTestSupport.await(() -> tags.size() == 1 && lines("pp_t_session.txt").isEmpty());
        assertEquals("depart p1", tags.get(0).getStringExtra("pp_beacon_tag_status") + " "
                + tags.get(0).getStringExtra("pp_beacon_tag_id"));
        // No .tmp file may be left beside the tag file once its rewrite has finished.
        assertFalse(new File(FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"), "pp_t_session.txt.tmp").exists());
    }

    @Test
    public void aTagOfThreeBeaconsDepartsWhenItsLastBeaconDeparts() throws Exception {
        // Beacons PA, PB and PC each carry the same tag p2 of type p. They are saved to
        // BeaconDataStore before any session is written.
        List<BeaconArea> beacons = new ArrayList<>();
        for (String id : new String[]{"PA", "PB", "PC"}) {
            BeaconTag tag = new BeaconTag();
            tag.key = id;
            tag.tagId = "p2";
            tag.tagType = "p";
            BeaconArea beacon = new BeaconArea();
            beacon.productNo = id;
            beacon.tags = Collections.singletonList(tag);
            beacons.add(beacon);
        }
        BeaconDataStore.saveBeaconDataList(context, beacons);
        Date start = new Date(System.currentTimeMillis() - 5000L);
        BeaconTagArrival.saveTagArrivalSession(context, "p2", "PA,PB,PC", "ts-p2", start);
        BeaconArrival.saveArrivalSession(context, "PA", "sA", start);
        BeaconArrival.saveArrivalSession(context, "PB", "sB", start);

        SdkTestSupport.newWorkers();
        List<Intent> tags = SdkTestSupport.catchBroadcasts(context, BeaconBroadcaster.ACTION_BEACON_TAG);
        Intent depart = new Intent(PPScheduleReceiver.ACTION_BEACON_DEPART).setClass(context, PPScheduleReceiver.class);
        context.sendBroadcast(depart);
        // After the first alarm no beacon session file is left. Yet the p2 tag line is still there
        // and names PC, the one beacon that had no stay.
        SdkTestSupport.await(() -> lines() == null && lines("pp_t_session.txt").get(0).contains("\"PC\""));

        // PC now arrives and the second alarm departs it, after which p2 leaves the tag file.
        BeaconArrival.saveArrivalSession(context, "PC", "sC", start);
        context.sendBroadcast(depart);
        SdkTestSupport.await(() -> lines("pp_t_session.txt").isEmpty());
        // Only the last tag broadcast is checked, so p2's departure must be the latest one sent.
        Intent last = tags.get(tags.size() - 1);
        assertEquals("depart p2", last.getStringExtra("pp_beacon_tag_status") + " " + last.getStringExtra("pp_beacon_tag_id"));
    }

    /**
     * Formats down to milliseconds, the precision at which start and sighting times are told apart
     * in the lines.
     */
    private static String lineTime(Date date) {
        return jp.evvetro.android.util.DateUtil.formatDate(date, "yyyy/MM/dd HH:mm:ss.SSS");
    }
}
