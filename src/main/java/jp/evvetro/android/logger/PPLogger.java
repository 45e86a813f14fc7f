/*
 * Public front of the logger: each call reads or writes the enable switch, data-source flags,
 * intervals or user data through PPLoggerCfgManager, and start and stop pair the enable flag with
 * job scheduling.
 */
package jp.evvetro.android.logger;

import android.content.Context;

import jp.evvetro.android.logger.task.LoggerTaskScheduler;

/**
 * ロガーの公開インタフェース。設定は PPLoggerCfgManager に保存する。
 */
public final class PPLogger {

    private final Context context;

    private PPLogger(Context context) {
        this.context = context;
    }

    /**
     * Every call builds a new instance that keeps only the context, since the manager is looked up
     * again on each call.
     */
    public static PPLogger getLogger(Context context) {
        return new PPLogger(context);
    }

    private PPLoggerCfgManager cfg() {
        return PPLoggerCfgManager.getManager(context);
    }

    public boolean getStartFlag() {
        return cfg().getSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE);
    }

    /**
     * Turns logging on; the logger's alarm then registers its jobs.
     */
    public void start() {
        cfg().setSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE, true);
        LoggerAlarm.scheduleDefault(context);
    }

    /**
     * The flag is cleared before the jobs are cancelled; runTask checks it, so a job run that
     * starts after this returns at once.
     */
    public void stop() {
        cfg().setSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE, false);
        LoggerTaskScheduler.cancelJobs(context);
    }

    public boolean getDataSource(String key) {
        return cfg().getSysValue(key);
    }

    public void setDataSource(String key, boolean enable) {
        cfg().setSysValue(key, enable);
    }

    /**
     * The error log is a data source: a stop switches it off.
     */
    public void setStopFlagOfErrorLog(boolean stop) {
        // Stores the inverse: stop true writes false for vl_error, and stop false writes true.
        cfg().setSysValue("vl_error", !stop);
    }

    public void setCfgInterval(String key, long minutes) {
        cfg().setCfgInterval(key, minutes);
    }

    public void setAreaUpdate(boolean flag) {
        cfg().setCfgAreaUpdate(flag);
    }

    public void setUserData(String key, String value) {
        cfg().setUserData(key, value);
    }
}
