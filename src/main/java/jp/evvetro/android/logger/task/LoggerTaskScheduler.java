/*
 * Manages the logger's two periodic JobScheduler jobs: scheduleJobs registers both with the
 * configured intervals, checkJobAlarm registers them again when one is missing, and cancelJobs
 * removes both. runTask does the work for one run, chosen by its network flag. Every path reads
 * PPLoggerCfgManager, and runTask and getNextScheduledTime do nothing useful while the enable flag
 * is off.
 */
package jp.evvetro.android.logger.task;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.Date;

import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.logger.PPLoggerCfgManager;
import jp.evvetro.android.logger.PPLoggerJobService;
import jp.evvetro.android.logger.data.prefs.JobPreferences;
import jp.evvetro.android.util.LocationUtil;

/**
 * ロガーのジョブ（送信用 2432、収集用 2433）を登録し、実行時の処理を行う。
 */
public final class LoggerTaskScheduler {

    public static final int JOB_ID_NETWORK = 2432;
    public static final int JOB_ID_NOT_NETWORK = 2433;

    private LoggerTaskScheduler() {
    }

    /**
     * The network job sends the stored location history (vl_area) and the user statistics
     * (vl_user); the other job keeps the location updates that fill the history running.
     */
    public static void runTask(Context context, boolean isNetwork) {
        PPLoggerCfgManager cfg = PPLoggerCfgManager.getManager(context);
        // This is checked on every run, so a job that is still registered after the logger is
        // turned off sends and collects nothing.
        if (!cfg.getSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE)) {
            return;
        }
        if (isNetwork) {
            if (cfg.getSysValue("vl_area")) {
                EventSender.sendLocationHistory(context);
            }
            if (cfg.getSysValue("vl_user")) {
                EventSender.sendUserStatistics(context);
            }
        } else if (cfg.getSysValue("vl_area")) {
            LocationUtil.restartLocation(context);
        }
    }

    public static void scheduleJobs(Context context) {
        PPLoggerCfgManager cfg = PPLoggerCfgManager.getManager(context);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        // Scheduling an id that already exists replaces that job, so calling this again updates
        // the intervals and adds no extra jobs.
        scheduler.schedule(buildJob(context, JOB_ID_NETWORK, true, cfg.getCfgInterval("send_log_interval")));
        scheduler.schedule(buildJob(context, JOB_ID_NOT_NETWORK, false, cfg.getCfgInterval("vl_area_interval")));
    }

    /**
     * Registers the jobs again when one of them is no longer pending.
     */
    public static void checkJobAlarm(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        // If either job is missing, both are registered again.
        if (scheduler.getPendingJob(JOB_ID_NETWORK) == null || scheduler.getPendingJob(JOB_ID_NOT_NETWORK) == null) {
            scheduleJobs(context);
        }
    }

    public static void cancelJobs(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancel(JOB_ID_NETWORK);
            scheduler.cancel(JOB_ID_NOT_NETWORK);
        }
    }

    /**
     * The earlier of the two jobs' next runs, counted from their last runs; -1 while the logger
     * is off.
     */
    public static long getNextScheduledTime(Context context) {
        PPLoggerCfgManager cfg = PPLoggerCfgManager.getManager(context);
        if (!cfg.getSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE)) {
            return -1;
        }
        JobPreferences prefs = new JobPreferences(context);
        // Interval minutes become milliseconds: a last run at T with a 60-minute interval gives T
        // + 3,600,000. A key that was never written reads as 0, so that job's time counts from the
        // epoch.
        long network = prefs.getJobTime("do_task_network_job") + cfg.getCfgInterval("send_log_interval") * 60000L;
        long notNetwork = prefs.getJobTime("do_task_not_network_job") + cfg.getCfgInterval("vl_area_interval") * 60000L;
        // Takes the earlier of the two but never a time before now: if both sums lie in the past,
        // the current time is returned.
        return Math.max(Math.min(network, notNetwork), new Date().getTime());
    }

    private static JobInfo buildJob(Context context, int jobId, boolean isNetwork, int intervalMinutes) {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("BUNDLE_JOB_KIND", 1);
        extras.putBoolean("BUNDLE_JOB_TASK_NETWORK_FLAG", isNetwork);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, PPLoggerJobService.class))
                .setExtras(extras)
                .setPeriodic(Math.max(intervalMinutes, 15) * 60000L);
        if (isNetwork) {
            // Only the sending job waits for a connection; the collecting job runs without one.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        return builder.build();
    }
}
