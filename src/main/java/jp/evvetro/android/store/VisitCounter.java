/*
 * Adds one to the opened count of the counter entry stored under key, using the writable
 * repository from CounterDaoProvider.
 */
package jp.evvetro.android.store;

import android.content.Context;

import java.util.Collections;

import jp.evvetro.android.data.dao.NotificationRecordRepository;
import jp.evvetro.android.data.entity.CounterEntry;
import jp.evvetro.android.data.provider.CounterDaoProvider;

public final class VisitCounter {
    public static void incrementCount(Context context, String key) {
        NotificationRecordRepository repository = CounterDaoProvider.getWritableRepository(context);
        if (repository == null)
            return;
        CounterEntry entry = repository.findById(context, key);
        // An unknown key changes nothing, because no new entry is created.
        if (entry == null)
            return;
        entry.openedCount += 1;
        repository.update(context, Collections.singletonList(entry));
    }
}
