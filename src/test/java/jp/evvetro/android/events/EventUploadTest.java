package jp.evvetro.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.evvetro.android.store.EventStore;
import stubserver.PpRequestsRoutes;
import stubserver.StubServer;

/** P10: stored event logs are posted to the log server and leave the store. */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {

    @Test
    public void storedEventsReachTheLogServer() throws Exception {
        StubServer.start();
        PpRequestsRoutes.reset();
        Context context = RuntimeEnvironment.getApplication();

        EventSender.sendServiceStart(context);
        EventSender.sendGeoServiceStart(context);
        assertEquals(2, EventStore.listEvents(context).size());

        assertEquals("REQUEST_OK", RequestExecutor.getInstance(context).sendRequest("servicestart"));

        assertEquals(PpRequestsRoutes.LOG_LINES.toString(), 2, PpRequestsRoutes.LOG_LINES.size());
        String line = PpRequestsRoutes.LOG_LINES.get(0);
        assertTrue(line, line.startsWith("log_type=ibeacon_proximity&uuid="));
        assertTrue(line, line.contains("&cp_proximity=servicestart&"));
        assertTrue(PpRequestsRoutes.LOG_LINES.get(1).contains("cp_proximity=servicestart_geo"));
        assertTrue(EventStore.listEvents(context).isEmpty());
    }
}
