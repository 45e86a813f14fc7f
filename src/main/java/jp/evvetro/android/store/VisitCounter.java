package jp.evvetro.android.store;

import android.content.Context;

import jp.evvetro.android.data.dao.NotificationRecordRepository;
import jp.evvetro.android.data.entity.CounterEntry;
import jp.evvetro.android.data.provider.CounterDaoProvider;

public final class VisitCounter {
    /**
     * Does nothing when no repository exists or no entry matches key. A missing key is never
     * created here.
     */
    public static void incrementCount(Context context, String key) {
        NotificationRecordRepository repository = CounterDaoProvider.getNotificationRecordRepository(context);
        if (repository == null)
            return;
        CounterEntry entry = repository.find(context, key);
        if (entry == null)
            return;
        entry.count += 1;
        repository.update(context, entry);
    }
}
