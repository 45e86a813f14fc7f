/*
 * Registers three periodic batch jobs with TaskScheduler and runs the ones that are due. The
 * static arrays are indexed together: entry i of BATCH_KEYS names the stored last-run time,
 * TASK_CLASSES the BatchTask class created for it and SCHEDULE_FIRST_RUN whether a first run is
 * scheduled, while the local interval array in registerBatchJobs follows the same order.
 * registerBatchJobs decides for each job whether to restart its schedule, and resetBatchDates
 * cancels jobs and zeroes their times so the next registration restarts them. runTasks and
 * runDueTasks hand executable jobs to a NotificationDispatcher.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.util.WakeLockUtil;
import jp.evvetro.android.storage.AppConfigStore;
import jp.evvetro.android.storage.BatchPrefsStore;
import jp.evvetro.android.storage.PermissionPreferences;

public final class BatchTaskManager {

    private static BatchTaskManager instance = null;
    private static final String[] TASK_KEYS = {
            "prepare.send.feedback.task",
            "prepare.user.authentication.task",
            "prepare.three.hour.batch.task"
    };
    private static final String[] BATCH_KEYS = {
            "batch.feedback",
            "batch.date",
            "batch.three.hour"
    };
    /**
     * Every entry is false, so registration goes straight to scheduleWithDelay.
     */
    private static final boolean[] SCHEDULE_FIRST_RUN = {
            false,
            false,
            false
    };
    /**
     * The order must match BATCH_KEYS; reordering one array alone pairs a stored time with the
     * wrong task class.
     */
    private static final Class[] TASK_CLASSES = {
            RequestTask.class,
            DateBatchTask.class,
            ThreeHourBatchTask.class
    };
    private final NotificationDispatcher jobRunner;
    private Context context;
    private static Object sLock = new Object();

    private static Object sInstanceLock = new Object();

    /**
     * Creating the singleton registers the jobs against the current time.
     */
    private BatchTaskManager(Context paramContext) {
        this.context = paramContext;
        jobRunner = new NotificationDispatcher();
        synchronized (sLock) {
            registerBatchJobs(context, new Date());
        }
    }

    /**
     * Each call replaces the singleton's context with the caller's.
     */
    public static BatchTaskManager getInstance(Context paramContext) {
        synchronized (sInstanceLock) {
            if (instance == null) {
                instance = new BatchTaskManager(paramContext);
            } else {
                instance.context = paramContext;
            }
            return instance;
        }
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Static synchronized, so it locks the class object, not sLock or the instance that the
     * runTasks and runDueTasks methods lock.
     */
    public static synchronized void registerBatchJobs(Context context, Date paramDate) {
        if ((context == null) || (paramDate == null)) {
            return;
        }

        HashMap localHashMap;
        try {
            // When the read fails the map is empty, so every job counts as missing and is
            // registered again.
            localHashMap = BatchPrefsStore.getBatchTimes(context);
        } catch (Exception localException1) {
            localHashMap = new HashMap();
            EventSender.reportMessage(context, ExceptionWrapper.wrap(localException1));
        }

        // A false result here forces registration of every job below, even when its stored time is
        // still valid.
        boolean bool = TaskScheduler.getInstance(context).loadJobsOrRestore();

        // Intervals in milliseconds, in BATCH_KEYS order: the configured send-log interval, one
        // day and three hours.
        long[] arrayOfLong = {
                AppConfigStore.getSendLogInterval(context),
                86400000L, 10800000L };

        for (int i = 0; i < BATCH_KEYS.length; i++) {
            String str = BATCH_KEYS[i];

            // While remote stop is on, only the three-hour batch is considered.
            if ((PermissionPreferences.isRemoteStopPpsdk(context)) && (!str.equals("batch.three.hour")))
                continue;

            Long localLong = (Long)localHashMap.get(str);
            // Expiry allows the interval plus one day: for the three-hour job last run at time T,
            // it restarts once now is later than T + 10800000 + 86400000, that is T + 97200000 ms.
            boolean register = false;

            // A missing, future or expired last run time restarts the job's schedule
            if ((localLong == null) || (0L == localLong.longValue())
                    || (paramDate.getTime() < localLong.longValue())
                    || (localLong.longValue() + arrayOfLong[i] + 86400000L < paramDate.getTime()))
            {
                BatchPrefsStore.setBatchLong(context, str, new Date().getTime());
                register = true;
            }

            if (!bool && !register) {
                BatchPrefsStore.setBatchLong(context, str, new Date().getTime());
                register = true;
            }

            if (register) {
                BatchTask localBatchTask = null;
                String str2 = null;
                PowerManager.WakeLock wakeLock = null;
                try {
                    // The task class needs an accessible no-argument constructor; a reflection
                    // failure is reported and that job is skipped.
                    localBatchTask = (BatchTask)TASK_CLASSES[i].newInstance();
                    localBatchTask.context = context;
                    if (SCHEDULE_FIRST_RUN[i])
                        TaskScheduler.getInstance(context).scheduleFirstRun(localBatchTask);
                    str2 = localBatchTask.getJobKey();
                    // A wake lock tagged with the job key is held during scheduling and released
                    // in finally, even when scheduling throws.
                    wakeLock = WakeLockUtil.acquire(context, str2);
                    StringBuilder localStringBuilder = new StringBuilder("[PPBatchTaskManager][registerBatchJob] jobKey: ").append(str2).append(", IntervalDelay: ").append(localBatchTask.getIntervalDelay()).append(", Interval: ").append(localBatchTask.getInterval(context));

                    TaskScheduler.getInstance(context).scheduleWithDelay(localBatchTask, localBatchTask.getIntervalDelay(), localBatchTask.getInterval(context));
                } catch (IllegalAccessException localIllegalAccessException) {
                    EventSender.reportMessage(context, ExceptionWrapper.wrap(localIllegalAccessException));
                } catch (InstantiationException localInstantiationException) {
                    EventSender.reportMessage(context, ExceptionWrapper.wrap(localInstantiationException));
                } catch (Exception localException2) {
                    EventSender.reportMessage(context, ExceptionWrapper.wrap(localException2));
                } finally {
                    WakeLockUtil.release(str2, wakeLock);
                }
            }
        }
    }

    /**
     * Cancels each task and zeroes its batch time, so the next registerBatchJobs sees 0 and
     * restarts it. While remote stop is on, the three-hour task is left alone, which is the
     * reverse of registerBatchJobs, where it is then the only one handled.
     */
    public static synchronized void resetBatchDates(Context context) {
        if (context == null) {
            return;
        }

        for (String str2 : TASK_KEYS) {
            if ((PermissionPreferences.isRemoteStopPpsdk(context)) && (str2.equals("prepare.three.hour.batch.task")))
                continue;
            TaskScheduler.getInstance(context).cancel(str2);

            // Clears the stored time of the batch belonging to this task
            String str1 = null;
            switch (str2) {
                case "prepare.send.feedback.task":
                    str1 = "batch.feedback";
                    break;
                case "prepare.user.authentication.task":
                    str1 = "batch.date";
                    break;
                case "prepare.three.hour.batch.task":
                    str1 = "batch.three.hour";
                    break;
            }

            if (str1 != null) {
                BatchPrefsStore.setBatchLong(context, str1, 0L);
            }
        }
    }

    /**
     * Dispatches the jobs that TaskScheduler reports as executable now for the given keys. Returns
     * true whenever the scheduler returned a list, even an empty one.
     */
    public final synchronized boolean runTasks(List<String> paramList)
    {
        boolean bool = false;
        TaskScheduler taskScheduler = TaskScheduler.getInstance(context);
        List localList = taskScheduler.getExecuteJobsForKeys(paramList, new Date());
        if (localList != null) {
            jobRunner.dispatchAll(context, localList);
            bool = true;
        }
        return bool;
    }

    public final synchronized void runDueTasks()
    {
        // When the service is not started, every batch job is cancelled and its time is zeroed
        // before the due jobs are collected.
        if (!PermissionPreferences.isServiceStarted(context)) {
            resetBatchDates(context);
        }

        TaskScheduler taskScheduler = TaskScheduler.getInstance(context);

        List list = taskScheduler.getExecuteJobList(new Date());

        ArrayList localArrayList = new ArrayList();
        // Copies the due list into a new list, casting each element to BatchTask; any other
        // element type would throw ClassCastException.
        for (Iterator localIterator = list.iterator(); localIterator.hasNext(); ) {
            BatchTask localObject = (BatchTask)localIterator.next();
            localArrayList.add(localObject);
        }

        jobRunner.dispatchAll(context, localArrayList);
    }
}
