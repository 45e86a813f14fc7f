/*
 * Checks that stored event logs and error records are posted to the log server and then removed.
 * Events saved by EventSender are sent by RequestExecutor.sendRequest, and each becomes one line
 * in PpRequestsRoutes.LOG_LINES, in the order stored. Error records are written off the calling
 * thread, so the second test polls RecordStore first. RequestTask then posts them only while
 * pp_error_log is false, and a stopped upload keeps the record.
 */
package jp.evvetro.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.store.EventStore;
import jp.evvetro.android.store.RecordStore;
import jp.evvetro.android.tasks.RequestTask;
import stubserver.PpRequestsRoutes;
import stubserver.StubServer;

/** Stored event logs are posted to the log server and leave the store. */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {

    @Test
    public void storedEventsReachTheLogServer() throws Exception {
        StubServer.start();
        // Clears the recorded log lines of an earlier test, so the counts start from zero.
        PpRequestsRoutes.reset();
        Context context = RuntimeEnvironment.getApplication();

        EventSender.sendServiceStart(context);
        EventSender.sendGeoServiceStart(context);
        assertEquals(2, EventStore.listEvents(context).size());

        assertEquals("REQUEST_OK", RequestExecutor.getInstance(context).sendRequest("servicestart"));

        // The assertion message prints the lines on failure. Two stored events must give exactly
        // two lines.
        assertEquals(PpRequestsRoutes.LOG_LINES.toString(), 2, PpRequestsRoutes.LOG_LINES.size());
        String line = PpRequestsRoutes.LOG_LINES.get(0);
        assertTrue(line, line.startsWith("log_type=ibeacon_proximity&uuid="));
        // The first line is the service-start event and the second, checked next, is the geo
        // start.
        assertTrue(line, line.contains("&cp_proximity=servicestart&"));
        assertTrue(PpRequestsRoutes.LOG_LINES.get(1).contains("cp_proximity=servicestart_geo"));
        assertTrue(EventStore.listEvents(context).isEmpty());
    }

    @Test
    public void errorRecordsGoWithTheBatchUnlessTheErrorLogIsStopped() throws Exception {
        StubServer.start();
        PpRequestsRoutes.reset();
        Context context = RuntimeEnvironment.getApplication();
        EventSender.reportMessage(context, ExceptionWrapper.wrap(new IllegalStateException("upload check")));
        // Up to 100 polls of 50 ms, 5 s in all, for the record to be written.
        for (int i = 0; i < 100 && RecordStore.count(context) == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, RecordStore.count(context));

        // With pp_error_log true the upload is stopped: nothing is posted and the record stays.
        PreferenceUtils.putBoolean(context, "pp_permission_data", "pp_error_log", true);
        new RequestTask().execute(context);
        assertTrue(PpRequestsRoutes.LOG_LINES.isEmpty());
        assertEquals(1, RecordStore.count(context));

        PreferenceUtils.putBoolean(context, "pp_permission_data", "pp_error_log", false);
        new RequestTask().execute(context);
        assertEquals(1, PpRequestsRoutes.LOG_LINES.size());
        // The message is URL-encoded, so the space in "upload check" is sent as %20.
        assertTrue(PpRequestsRoutes.LOG_LINES.get(0).contains("error_message=upload%20check"));
        assertEquals(0, RecordStore.count(context));
    }
}
