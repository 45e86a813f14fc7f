package jp.evvetro.android.tasks;

import android.content.Context;

import java.io.Serializable;

/**
 * A task of the batch queue. It is kept in files/ppsdk2/jobs.obj, so it must be Serializable.
 * Subclasses name their key through getTaskKey or getTaskName, their interval through
 * getInterval, getIntervalMillis or getPeriod, and their work through execute or runBatchJob.
 */
public abstract class BatchTask implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The context of the registration, for the first run's delay; not kept in jobs.obj. */
    transient Context context;

    public String getTaskKey() {
        return getTaskName();
    }

    public String getTaskName() {
        return null;
    }

    public String getJobKey() {
        return getTaskKey();
    }

    public long getInterval(Context context) {
        return getIntervalMillis(context);
    }

    public long getIntervalMillis(Context context) {
        return getPeriod();
    }

    public long getPeriod() {
        return 0L;
    }

    /**
     * The first run is one interval after registration.
     */
    public long getIntervalDelay() {
        return getInterval(context);
    }

    public int execute(Context context) {
        return runBatchJob(context);
    }

    public int runBatchJob(Context context) {
        return 0;
    }

    public long getTimeoutMillis() {
        return 0L;
    }
}
