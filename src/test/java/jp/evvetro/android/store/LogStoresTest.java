/*
 * Checks the two upload stores on a Robolectric application context. EventStore keeps a saved
 * event until a deletion is given a time later than the event. RecordStore finds an error record
 * by its message and detail joined with a newline, then deletes it by the number that lookup
 * returns.
 */
package jp.evvetro.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.data.entity.RecordEntry;
import jp.evvetro.android.db.entity.LogEntity;
import jp.evvetro.android.util.DateUtil;

/** The stores that event logs and error records go through before upload. */
@RunWith(RobolectricTestRunner.class)
public class LogStoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eventsGoOnlyOnceOlderThanTheCutOff() {
        LogEntity event = new LogEntity();
        event.eventName = "servicestart";
        event.payload = "?cp_act=servicestart";
        // saveEvent returns the new row's id, which is positive on success.
        long id = EventStore.saveEvent(context, event);
        assertTrue(id > 0);

        String past = DateUtil.formatDate(new Date(System.currentTimeMillis() - 60000L), "yyyy/MM/dd HH:mm:ss.SSS");
        // deleteEventByName is given a formatted time here; one minute in the past predates the
        // event, so the event stays.
        EventStore.deleteEventByName(context, past);
        List<LogEntity> kept = EventStore.listEvents(context);
        assertEquals(1, kept.size());
        // listEvents exposes the saved payload as content.
        assertEquals("?cp_act=servicestart", kept.get(0).content);

        String future = DateUtil.formatDate(new Date(System.currentTimeMillis() + 60000L), "yyyy/MM/dd HH:mm:ss.SSS");
        // One minute ahead is later than the event, so the event is removed and the list is empty.
        EventStore.deleteEventByName(context, future);
        assertEquals(0, EventStore.listEvents(context).size());
    }

    @Test
    public void aRepeatedErrorFindsItsStoredRecord() throws Exception {
        RecordEntry entry = new RecordEntry();
        entry.errorMessage = "can't open";
        entry.errorDetail = "detail";
        RecordStore.save(context, entry);

        // The value countByKey returns is passed to deleteById below as the record id.
        int id = RecordStore.countByKey(context, "can't open\ndetail");
        assertTrue(id > 0);
        // The message alone does not match; the key also needs "\n" and the detail.
        assertEquals(0, RecordStore.countByKey(context, "can't open"));
        assertTrue(RecordStore.loadAll(context).get(0).content.startsWith("?"));

        RecordStore.deleteById(context, id);
        assertEquals(0, RecordStore.count(context));
    }
}
