/*
 * Static helpers that start, check and stop two jobs, an alarm and a heartbeat, each through a new
 * ServiceHeartbeat created per call. Every method catches any exception and reports it through
 * EventSender.reportMessage wrapped by ExceptionWrapper, so callers only get a boolean or nothing
 * back. startBeaconScan starts both jobs and then queries both. scheduleBeaconDepartAlarm checks a
 * stored flag and the service state under a shared lock before scheduling the depart alarm.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import jp.evvetro.android.alarm.beacon.BeaconDepartAlarm;
import jp.evvetro.android.beacon.service.ServiceHeartbeat;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.storage.PreferenceUtils;

public final class AlarmTaskLauncher
{
    private static final Object LOCK = new Object();

    /**
     * Returns what checkAlarm reports; if it throws, the exception is reported and the result
     * stays false.
     */
    public static boolean queryTaskOne(Context paramContext)
    {
        ServiceHeartbeat localServiceHeartbeat = new ServiceHeartbeat();
        boolean bool = false;
        try {
            bool = localServiceHeartbeat.checkAlarm(paramContext);
        } catch (Exception localException) {
            EventSender.reportMessage(paramContext, ExceptionWrapper.wrap(localException));
        }
        return bool;
    }

    /**
     * Same as queryTaskOne but for checkHeartbeat; the catch sets false itself because bool has no
     * initial value here.
     */
    public static boolean queryTaskTwo(Context paramContext) {
        ServiceHeartbeat localServiceHeartbeat = new ServiceHeartbeat();
        boolean bool;
        try {
            bool = localServiceHeartbeat.checkHeartbeat(paramContext);
        } catch (Exception localException) {
            bool = false;
            EventSender.reportMessage(paramContext, ExceptionWrapper.wrap(localException));
        }
        return bool;
    }

    /**
     * Starts the alarm job; a failure is reported, not thrown, so the caller cannot tell from this
     * call whether the job started.
     */
    protected static void startTaskOne(Context paramContext)
    {
        ServiceHeartbeat localServiceHeartbeat = new ServiceHeartbeat();
        try {
            localServiceHeartbeat.startAlarm(paramContext);
        } catch (Exception localException) {
            EventSender.reportMessage(paramContext, ExceptionWrapper.wrap(localException));
        }
    }

    protected static void startTaskTwo(Context paramContext)
    {
        ServiceHeartbeat localServiceHeartbeat = new ServiceHeartbeat();
        try {
            localServiceHeartbeat.startHeartbeat(paramContext);
        } catch (Exception localException) {
            EventSender.reportMessage(paramContext, ExceptionWrapper.wrap(localException));
        }
    }

    /**
     * Starts the heartbeat alarm and the scan; true when both run.
     */
    public static boolean startBeaconScan(Context paramContext) {
        startTaskOne(paramContext);
        startTaskTwo(paramContext);
        // The queries run only after both starts, so they see the state after starting; && skips
        // the heartbeat check when the alarm check is false.
        return queryTaskOne(paramContext) && queryTaskTwo(paramContext);
    }

    public static void stopBeaconScan(Context paramContext) {
        try {
            new ServiceHeartbeat().stop(paramContext);
        } catch (Exception localException) {
            EventSender.reportMessage(paramContext, ExceptionWrapper.wrap(localException));
        }
    }

    /**
     * The flag check and the scheduling run under LOCK, one caller at a time; any exception is
     * reported and nothing is thrown.
     */
    protected static void scheduleBeaconDepartAlarm(Context paramContext) {
        try {
            synchronized (LOCK) {
                // A stored true flag in the pp_alarm preferences means no scheduling at all.
                if (PreferenceUtils.getBoolean2(paramContext, "pp_alarm", "pp_beacon_depart_alarm_flag"))
                    return;
                ServiceHeartbeat localServiceHeartbeat = new ServiceHeartbeat();
                // The alarm is scheduled only while ServiceStatus reports the service inactive.
                if (!ServiceStatus.isActive(paramContext)) {
                    BeaconDepartAlarm.getInstance().schedule(paramContext);
                }
            }
        } catch (Exception localException) {
            EventSender.reportMessage(paramContext, ExceptionWrapper.wrap(localException));
        }
    }
}
