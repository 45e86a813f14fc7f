/*
 * getInstance keeps one shared object holding a context, which setAlarm uses to turn an absolute
 * time into a delay and schedule both PPJobService jobs with it; the result is true only when both
 * are accepted.
 */
package jp.evvetro.android.schedule;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * バッチのウェイクアップ。PPJobService のジョブ 3585（通信あり）と 3586（通信なし）を
 * 指定時刻に登録する。後から登録した時刻が前の時刻を置きかえる。
 */
public final class AlarmScheduler {

    public static final int JOB_ID_NETWORK = 3585;
    public static final int JOB_ID_NOT_NETWORK = 3586;

    private static AlarmScheduler instance;

    private Context context;

    private AlarmScheduler() {
    }

    /**
     * A later call replaces the stored context.
     */
    public static synchronized AlarmScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmScheduler();
        }
        // The application context is preferred, so the shared instance holds no shorter-lived
        // context when one is available.
        instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return instance;
    }

    public boolean setAlarm(long time) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }
        // A time already in the past gives a delay of 0: now + 5000 gives 5000 ms and now − 5000
        // gives 0, so the job can run as soon as its constraints allow.
        long delay = Math.max(0L, time - System.currentTimeMillis());
        boolean network = scheduler.schedule(buildJob(JOB_ID_NETWORK, 0, delay)) == JobScheduler.RESULT_SUCCESS;
        // Both schedule calls run even when the first fails, since each result is stored before
        // they are combined.
        boolean notNetwork = scheduler.schedule(buildJob(JOB_ID_NOT_NETWORK, 1, delay)) == JobScheduler.RESULT_SUCCESS;
        return network && notNetwork;
    }

    /**
     * BUNDLE_JOB_TASK_NETWORK_FLAG 0 lets the job use the network; it then waits for a connection.
     */
    private JobInfo buildJob(int jobId, int networkFlag, long delay) {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("BUNDLE_JOB_TASK_NETWORK_FLAG", networkFlag);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, PPJobService.class))
                .setExtras(extras)
                .setMinimumLatency(delay);
        // Only the job flagged 0 waits for a network; job 3586 runs without one.
        if (networkFlag == 0) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        return builder.build();
    }
}
