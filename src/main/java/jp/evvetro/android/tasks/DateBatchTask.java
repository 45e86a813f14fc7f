/*
 * Daily batch job that posts its work to the main handler thread and returns 0 at once. The work
 * records the run time and deletes events and records older than the configured cache lifetime. It
 * sends user statistics on API levels below 21, then fetches, stores and syncs the FCM token. Any
 * exception is logged and skips the remaining steps.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import jp.evvetro.android.store.EventStore;
import jp.evvetro.android.store.RecordStore;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.PushTokenUtil;
import jp.evvetro.android.util.TokenSyncTask;
import jp.evvetro.android.storage.BatchPrefsStore;
import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.storage.UuidStore;

public class DateBatchTask extends BatchTask implements Serializable {
    private static final long serialVersionUID = 4477968016135648985L;

    @Override
    public final long getInterval(Context context) {
        return 86400000L; // 1 日 1 回
    }

    @Override
    public final String getTaskName() {
        return "prepare.user.authentication.task";
    }

    @Override
    public final int runBatchJob(final Context context) {
        Runnable runnable = new Runnable() {

            @Override
            public final void run() {
                // A failure in any step is caught below and stops the later steps, so the run time
                // saved first is kept even when cleanup or token sync fails.
                try {
                    // 最終実行時刻を記録しておく
                    BatchPrefsStore.setBatchLong(context,
                            "batch.date", new Date().getTime());

                    // 古いイベントを削除する
                    long cache_log_lifetime_ms = (context == null ?
                            2592000000L : PreferenceUtils.getInt2(
                            context, "pp_app_config", "cache_log_lifetime",
                            2592000) * 1000L);
                    // The lifetime is configured in seconds (default 2592000, 30 days) and
                    // multiplied by 1000; a null context uses 2592000000 ms directly, the same
                    // value. The cutoff is now minus that lifetime, formatted as "yyyy/MM/dd
                    // HH:mm:ss.SSS" and passed to both deletions.
                    String oldCreateDate = DateUtil.formatDate(
                            new Date(System.currentTimeMillis() - cache_log_lifetime_ms),
                            "yyyy/MM/dd HH:mm:ss.SSS");
                    EventStore.deleteEventByName(context, oldCreateDate);
                    RecordStore.deleteByKey(context, oldCreateDate);

                    if (Build.VERSION.SDK_INT < 21) {
                        EventSender.sendUserStatistics(context);
                    }

                    // The fetched token is stored before syncToken runs with false.
                    String token = PushTokenUtil.fetchFcmToken(context);
                    UuidStore.setFcmRegistrationId(context, token);
                    TokenSyncTask.syncToken(context, false);
                } catch (Exception e) {
                    Log.e("PPDateBatchTask", new StringBuilder("[PPDateBatchTask][doJob] : ")
                            .append(e.getMessage()).toString(), e);
                }
            }
        };

        // The return value does not reflect whether the posted work succeeds.
        MainHandlerThreadTask.getInstance(context).postMain(runnable);
        return 0;
    }

    @Override
    public final long getPeriod() {
        return 86400000L; // 1 日 1 回
    }
}
