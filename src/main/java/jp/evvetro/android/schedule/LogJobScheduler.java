/*
 * scheduleJob picks a job id for a log type from the records in SchedulePreferences, schedules a
 * one-shot PPJobService job that needs a network at the given time, and rewrites the record.
 * cancelJob cancels a job and drops its record. Both are synchronized, so id choice and record
 * updates from concurrent callers do not interleave.
 */
package jp.evvetro.android.schedule;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.List;

import jp.evvetro.android.events.AdjustmentLogEntry;
import jp.evvetro.android.storage.SchedulePreferences;

/**
 * ログ送信ジョブ（3588, 3589）を登録する。ログ種別ごとに一つのジョブを使い、登録内容は
 * SchedulePreferences に記録する。
 */
public final class LogJobScheduler {

    /**
     * The only ids this class hands out; their count limits how many log types can wait at the
     * same time.
     */
    private static final int[] JOB_IDS = {3588, 3589};

    private static LogJobScheduler instance;

    private Context context;

    private LogJobScheduler() {
    }

    /**
     * A later call replaces the stored context.
     */
    public static synchronized LogJobScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new LogJobScheduler();
        }
        instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return instance;
    }

    /**
     * A type that has a job keeps its id; otherwise a free id is taken, or the last one is
     * replaced.
     */
    public synchronized boolean scheduleJob(String type, long time) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }
        List<AdjustmentLogEntry> jobs = SchedulePreferences.getSendLogJobs(context);
        int jobId = -1;
        for (AdjustmentLogEntry job : jobs) {
            // There is no break, so if several records share the type, the last one's id is used;
            // a null type matches records with a null type.
            if (type == null ? job.getLogType() == null : type.equals(job.getLogType())) {
                jobId = job.getJobId();
            }
        }
        if (jobId < 0) {
            // This is the default when every id is taken: with 3588 and 3589 both in use, a new
            // type takes 3589 and replaces the job there.
            jobId = JOB_IDS[JOB_IDS.length - 1];
            for (int id : JOB_IDS) {
                // The first id without a record wins; with only 3588 in use, the type gets 3589.
                if (!SchedulePreferences.getSendLogJobIds(context).contains(id)) {
                    jobId = id;
                    break;
                }
            }
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString("intent_key_send_log_type", type);
        JobInfo job = new JobInfo.Builder(jobId, new ComponentName(context, PPJobService.class))
                .setExtras(extras)
                .setMinimumLatency(Math.max(0L, time - System.currentTimeMillis()))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        // The old record for the id is dropped before the new one is added, so an id keeps a
        // single record even when another type reuses it.
        SchedulePreferences.removeSendLogJobId(context, jobId);
        SchedulePreferences.addSendLogJob(context, jobId, time, type);
        // The record is written before scheduling, so it remains even when scheduling is refused.
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
    }

    public synchronized void cancelJob(int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancel(jobId);
        }
        // The record is removed even when no scheduler is available.
        SchedulePreferences.removeSendLogJobId(context, jobId);
    }
}
