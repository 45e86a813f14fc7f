/*
 * Checks that VisitCounter.incrementCount raises openedCount only for a notification already
 * stored through CounterDaoProvider's writable repository. It leaves noticedCount alone and
 * creates no row for an unknown id.
 */
package jp.evvetro.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import jp.evvetro.android.data.dao.NotificationRecordRepository;
import jp.evvetro.android.data.entity.CounterEntry;
import jp.evvetro.android.data.provider.CounterDaoProvider;

/** A shown notification keeps its counts, and a click on it adds to its opened count. */
@RunWith(RobolectricTestRunner.class)
public class VisitCounterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aClickCountsOnlyForAShownNotification() {
        CounterEntry entry = new CounterEntry();
        entry.notificationId = "n1";
        entry.noticedCount = 1;
        // Stores n1 as shown once (noticedCount 1, openedCount at its default) before any click.
        CounterDaoProvider.getWritableRepository(context).insert(context, Collections.singletonList(entry));

        VisitCounter.incrementCount(context, "n1");
        // n2 was never inserted, so this click must not create a record; findById returns null for
        // it below.
        VisitCounter.incrementCount(context, "n2");

        NotificationRecordRepository repository = CounterDaoProvider.getReadableRepository(context);
        CounterEntry stored = repository.findById(context, "n1");
        assertEquals(1, stored.openedCount);
        assertEquals(1, stored.noticedCount);
        assertNull(repository.findById(context, "n2"));
    }
}
