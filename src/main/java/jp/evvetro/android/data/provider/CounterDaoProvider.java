/*
 * Builds a new NotificationRecordRepository on each call, over the readable or writable database
 * of the helper that MainDbHelper.getInstance returns. When that helper is null, which happens for
 * a null context before any helper exists, the result is null and callers must check for it.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;

import jp.evvetro.android.data.dao.NotificationRecordRepository;
import jp.evvetro.android.db.helper.MainDbHelper;

/**
 * Opens the notification counter repository; null when there is no database.
 */
public final class CounterDaoProvider {

    public static NotificationRecordRepository getReadableRepository(Context context) {
        MainDbHelper helper = MainDbHelper.getInstance(context);
        return helper == null ? null : new NotificationRecordRepository(helper.getReadableDatabase());
    }

    public static NotificationRecordRepository getWritableRepository(Context context) {
        MainDbHelper helper = MainDbHelper.getInstance(context);
        return helper == null ? null : new NotificationRecordRepository(helper.getWritableDatabase());
    }
}
