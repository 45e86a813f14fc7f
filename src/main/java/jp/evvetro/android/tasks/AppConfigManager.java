/*
 * Keeps remote app configuration in effect and enforces daily detection limits. sendAppConfig
 * snapshots the stored settings into an AppConfig, fetches through ConfigRequest, and then
 * applyConfig reads AppConfigStore again, compares it with the snapshot and pushes each difference
 * to the stop flags, geofence and beacon controllers, batch jobs and logger. Geoarea and beacon
 * detection counts live in the pp_app_config preferences and grow by one per detection while a
 * limit is enabled. The counts go back to zero once the current time leaves the one-day window
 * that starts at the stored reset time, which is local midnight of the day it was saved. sLock
 * guards the singleton and the count reads and writes.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.Build;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.evvetro.android.config.AppConfig;
import jp.evvetro.android.constants.StopKind;
import jp.evvetro.android.constants.ConfigKeys;
import jp.evvetro.android.control.SdkController;
import jp.evvetro.android.control.StopFlagController;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.geoarea.GeofenceManager;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.request.ConfigRequest;
import jp.evvetro.android.schedule.AlarmScheduler;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.storage.AppConfigStore;
import jp.evvetro.android.storage.BatchPrefsStore;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.PreferenceUtils;

public final class AppConfigManager
{
    private static final Object sLock = new Object();
    private static AppConfigManager instance;
    Context context = null;

    private AppConfigManager(Context paramContext)
    {
        this.context = paramContext;
    }

    /**
     * Each call replaces the singleton's context, so every method uses the context of the most
     * recent caller.
     */
    public static synchronized AppConfigManager getInstance(Context paramContext)
    {
        synchronized (sLock) {
            if (instance == null) {
                instance = new AppConfigManager(paramContext);
            } else {
                instance.context = paramContext;
            }
            return instance;
        }
    }

    /**
     * paramAppConfig holds the values from before the fetch. Returns true when every step
     * finishes; the first exception is reported, the remaining steps are skipped and the result is
     * false.
     */
    private boolean applyConfig(AppConfig paramAppConfig)
    {
        try {
            StopFlagController localStopFlagController = new StopFlagController();

            boolean bool1 = AppConfigStore.isStop(this.context);
            // All stop flags are rewritten only when the stored stop differs from the current
            // remote-stop permission flag.
            if (PermissionPreferences.isRemoteStopPpsdk(this.context) != bool1) {
                localStopFlagController.setAllStops(this.context, bool1);
            }

            // Per-feature stops are set only while the global stop is off. The error-log stop is
            // the inverse of ppm2_error, so ppm2_error true turns error-log stopping off.
            if (!bool1) {
                localStopFlagController.setStop(this.context, StopKind.BEACON_STOP.name(), AppConfigStore.isBeaconStop(this.context));

                localStopFlagController.setStop(this.context, StopKind.GEOAREA_STOP.name(), AppConfigStore.isGeoareaStop(this.context));

                localStopFlagController.setStop(this.context, StopKind.WIFI_STOP.name(), AppConfigStore.isWifiStop(this.context));

                localStopFlagController.setStop(this.context, StopKind.TIME_NOTIFICATION_STOP.name(), AppConfigStore.isTimePushStop(this.context));

                localStopFlagController.setStop(this.context, StopKind.ERROR_LOG_STOP.name(), !AppConfigStore.isPpm2Error(this.context));
            }

            // This runs on every apply, not only on change: monitoring runs unless a limit is
            // enabled and already reached.
            if (AppConfigStore.isGeoareaDetectLimitEnabled(this.context))
            {
                if (isGeoAreaDetectLimitReached())
                    SdkController.getInstance().stopGeofenceMonitoring(this.context);
                else
                    SdkController.getInstance().startGeofenceMonitoring(this.context);
            }
            else
            {
                SdkController.getInstance().startGeofenceMonitoring(this.context);
            }
            boolean bool2 = AppConfigStore.isPolygonEnabled(this.context);

            // Geofences are refreshed only when the polygon flag changed; for example, false
            // before the fetch and true after leads to refreshGeofences(true).
            if (paramAppConfig.isPolygonEnable() != bool2)
            {
                GeofenceManager.getInstance(this.context).refreshGeofences(bool2);
            }

            if (AppConfigStore.isBeaconDetectLimitEnabled(this.context))
            {
                if (isBeaconDetectLimitReached())
                    SdkController.getInstance().stopBeaconDetection(this.context);
                else
                    SdkController.getInstance().startBeaconDetection(this.context);
            }
            else
            {
                SdkController.getInstance().startBeaconDetection(this.context);
            }

            // The store keeps milliseconds while AppConfig holds seconds; for example, 600000 ms
            // becomes 600 before it is compared with getSendLogInterval().
            final int l = (int) (AppConfigStore.getSendLogInterval(this.context) / 1000L);

            if (paramAppConfig.getSendLogInterval() != l) {
                // Re-registers the batch jobs so the new send interval takes effect
                Object localObject = new Runnable()
                {
                    public final void run() {
                        try {
                            // Clears the stored feedback and run times before registering the jobs
                            // against the current time.
                            BatchPrefsStore.resetFeedbackTime(context);
                            BatchPrefsStore.setBatchJobDoTime(context, 0L, false);
                            BatchTaskManager.registerBatchJobs(context, new Date());
                        } catch (Exception localException) {
                            new StringBuilder("[PPAppConfigManager][updateBatchAlarm]").append(localException.getMessage());
                        }
                    }
                };
                // The work is posted to the main thread, so applyConfig returns before the jobs
                // are re-registered, and an exception inside the Runnable does not change its
                // result.
                MainHandlerThreadTask.getInstance(this.context).postMain((Runnable)localObject);
            }

            // Each data-source flag is forwarded to the logger only when it differs from its
            // pre-fetch value.
            boolean dataSource_vl_user = AppConfigStore.getAppConfigFlag(this.context, "vl_user");
            if (paramAppConfig.isVlUser() != dataSource_vl_user) {
                PPLogger.getLogger(this.context).setDataSource("vl_user", dataSource_vl_user);
            }

            boolean dataSource_vl_area = AppConfigStore.getAppConfigFlag(this.context, "vl_area");
            if (paramAppConfig.isVlArea() != dataSource_vl_area) {
                PPLogger.getLogger(this.context).setDataSource("vl_area", dataSource_vl_area);
            }

            boolean dataSource_vl_error = AppConfigStore.getAppConfigFlag(this.context, "vl_error");
            if (paramAppConfig.isVlError() != dataSource_vl_error) {
                PPLogger.getLogger(this.context).setDataSource("vl_error", dataSource_vl_error);
            }

            // The defaults of 15 and 1440 match the ones used for the snapshot in sendAppConfig,
            // so a value that is unset on both sides counts as unchanged.
            long cfgInterval_vl_area_interval = AppConfigStore.getIntervalOrDefault(this.context, "vl_area_interval", 15L);
            if (paramAppConfig.getVlAreaGetInterval() != cfgInterval_vl_area_interval) {
                PPLogger.getLogger(this.context).setCfgInterval("vl_area_interval", cfgInterval_vl_area_interval);
            }

            long cfgInterval_send_log_task_interval = AppConfigStore.getIntervalOrDefault(this.context, "send_log_task_interval", 1440L);
            if (paramAppConfig.getVlLogSendInterval() != cfgInterval_send_log_task_interval) {
                PPLogger.getLogger(this.context).setCfgInterval("send_log_task_interval", cfgInterval_send_log_task_interval);
            }

            boolean isVlAreaUpdate = AppConfigStore.isVlAreaUpdate(this.context);
            if (paramAppConfig.isVlAreaUpdate() != isVlAreaUpdate) {
                PPLogger.getLogger(this.context).setAreaUpdate(isVlAreaUpdate);
            }

            return true;
        }
        catch (Exception localException) {
            localException.getMessage();
            EventSender.reportMessage(this.context, ExceptionWrapper.wrap(localException));
        }return false;
    }

    /**
     * Stores today's local midnight: hour of day (11), minute (12), second (13) and millisecond
     * (14) are zeroed, so a save at 14:30 stores 00:00:00.000 of the same day.
     */
    private void saveResetDate()
    {
        Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
        localCalendar.set(11, 0);
        localCalendar.set(12, 0);
        localCalendar.set(13, 0);
        localCalendar.set(14, 0);

        PreferenceUtils.putLong(this.context, "pp_app_config", "pp_config_limit_reset_date_time", localCalendar.getTimeInMillis());
    }

    /**
     * The read and the write of the count happen together under sLock. Nothing is written while
     * the limit is disabled or the context is null.
     */
    public final void incrementGeoAreaDetectCount()
    {
        if (this.context == null) return;
        synchronized (sLock) {
            if (AppConfigStore.isGeoareaDetectLimitEnabled(this.context))
                PreferenceUtils.putInt(this.context, "pp_app_config", "pp_geoarea_detect_count", AppConfigStore.getGeoareaDetectCount(this.context) + 1);
        }
    }

    /**
     * Builds the pre-fetch snapshot from the store with every value as a string, then fetches.
     * Returns false when the fetch fails; otherwise it returns the result of applyConfig.
     * userScoped is passed to the request unchanged.
     */
    public final boolean sendAppConfig(boolean userScoped)
    {
        if (this.context == null) return false;

        HashMap localHashMap = new HashMap();

        localHashMap.put("status_code", "2000");

        localHashMap.put("geoarea_detect_limit", String.valueOf(AppConfigStore.getGeoareaDetectLimit(this.context)));

        localHashMap.put("polygon_enable", String.valueOf(AppConfigStore.isPolygonEnabled(this.context)));

        localHashMap.put("beacon_detect_limit", String.valueOf(AppConfigStore.getBeaconDetectLimit(this.context)));

        localHashMap.put("stop", String.valueOf(AppConfigStore.isStop(this.context)));

        localHashMap.put("beacon_stop", String.valueOf(AppConfigStore.isBeaconStop(this.context)));

        localHashMap.put("geoarea_stop", String.valueOf(AppConfigStore.isGeoareaStop(this.context)));

        localHashMap.put("wifi_stop", String.valueOf(AppConfigStore.isWifiStop(this.context)));

        localHashMap.put("time_push_stop", String.valueOf(AppConfigStore.isTimePushStop(this.context)));

        localHashMap.put("ppm2_error", String.valueOf(AppConfigStore.isPpm2Error(this.context)));

        // Stored in milliseconds and put here in seconds, the unit that applyConfig compares
        // against.
        localHashMap.put("send_log_interval", String.valueOf(AppConfigStore.getSendLogInterval(this.context) / 1000L));

        String[] arrayOfString = ConfigKeys.DATA_SOURCE_KEYS;
        // One entry per key in ConfigKeys.DATA_SOURCE_KEYS, read with getAppConfigFlag, the same
        // way applyConfig reads vl_user, vl_area and vl_error.
        for (String str1 : arrayOfString) {
            localHashMap.put(str1, String.valueOf(AppConfigStore.getAppConfigFlag(this.context, str1)));
        }

        localHashMap.put("vl_area_get_interval", String.valueOf(AppConfigStore.getIntervalOrDefault(this.context, "vl_area_interval", 15L)));

        localHashMap.put("vl_log_send_interval", String.valueOf(AppConfigStore.getIntervalOrDefault(this.context, "send_log_task_interval", 1440L)));

        localHashMap.put("vl_area_update", String.valueOf(AppConfigStore.isVlAreaUpdate(this.context)));

        // Snapshot of the current settings, compared with the fetched ones in applyConfig
        AppConfig app_config = new AppConfig(localHashMap);
        ConfigRequest localConfigRequest = new ConfigRequest(this.context);
        localConfigRequest.setUserScoped(userScoped);
        boolean bool = localConfigRequest.fetchConfig();
        return bool ? applyConfig(app_config) : bool;
    }

    /**
     * The limit is reached when count >= limit; for example, limit 5 and count 5 gives true.
     * Returns false while the limit is disabled or the context is null.
     */
    public final boolean isGeoAreaDetectLimitReached() {
        if (this.context == null) return false;
        synchronized (sLock) {
            if (!AppConfigStore.isGeoareaDetectLimitEnabled(this.context)) return false;
            return AppConfigStore.getGeoareaDetectLimit(this.context) <= AppConfigStore.getGeoareaDetectCount(this.context);
        }
    }

    public final void incrementBeaconDetectCount()
    {
        if (this.context == null) return;
        synchronized (sLock) {
            if (AppConfigStore.isBeaconDetectLimitEnabled(this.context))
                PreferenceUtils.putInt(this.context, "pp_app_config", "pp_beacon_detect_count", AppConfigStore.getBeaconDetectCount(this.context) + 1);
        }
    }

    /**
     * Beacon counterpart of isGeoAreaDetectLimitReached, with the same guards and the same count
     * >= limit test.
     */
    public final boolean isBeaconDetectLimitReached() {
        if (this.context == null) return false;
        synchronized (sLock) {
            if (!AppConfigStore.isBeaconDetectLimitEnabled(this.context)) return false;
            return AppConfigStore.getBeaconDetectLimit(this.context) <= AppConfigStore.getBeaconDetectCount(this.context);
        }
    }

    /**
     * A stored reset time of 0 means none has been saved yet; this saves today's midnight and
     * leaves the counts as they are.
     */
    public final void resetDetectCountIfNeeded()
    {
        if (this.context == null) return;
        long resetDate = AppConfigStore.getConfigLimitResetDateTime(this.context);

        if (0L == resetDate) {
            saveResetDate();
            return;
        }

        long now = System.currentTimeMillis();

        new StringBuilder("[PPAppConfigManager][resetDetectCount] resetDate:").append(resetDate).append(", 次回リセット日時:").append(resetDate + 86400000L);

        // Counts are kept while the current time is within one day after the last reset
        if ((now < resetDate + 86400000L) && (now >= resetDate))
            return;
        // Reached when the time is outside the window. For example, with a reset at midnight and
        // now 25 hours later, both counts go to zero, a new midnight is saved and both detections
        // start again. A stored time in the future also leads here. Taking sLock again from
        // callers that already hold it works because Java monitors are reentrant.
        synchronized (sLock) {
        try
        {
            PreferenceUtils.putInt(this.context, "pp_app_config", "pp_geoarea_detect_count", 0);

            PreferenceUtils.putInt(this.context, "pp_app_config", "pp_beacon_detect_count", 0);

            saveResetDate();
            SdkController.getInstance().startGeofenceMonitoring(this.context);
            SdkController.getInstance().startBeaconDetection(this.context);
        }
        catch (Exception localException)
        {
        }
        }
    }

    /**
     * Uses the same window test as resetDetectCountIfNeeded and does nothing inside the window. On
     * API 21 and above it only resets; below that it also sets the next-reset alarm through
     * resetDetectCountAlarm.
     */
    public final void initAppConfigResetDate()
    {
        long resetDate = AppConfigStore.getConfigLimitResetDateTime(this.context);
        long now = System.currentTimeMillis();

        new StringBuilder("[PPAppConfigManager][initAppConfigResetDate] リセット日時:").append(DateUtil.formatMillis(resetDate, "yyyy/MM/dd HH:mm:ss.SSS"));

        new StringBuilder("[PPAppConfigManager][initAppConfigResetDate] 現在時刻:").append(DateUtil.formatMillis(now, "yyyy/MM/dd HH:mm:ss.SSS"));

        if ((0L == resetDate) || (now < resetDate) || (now >= resetDate + 86400000L)) {
            if (Build.VERSION.SDK_INT >= 21)
                resetDetectCountIfNeeded();
            else
                resetDetectCountAlarm();
        }
    }

    /**
     * Resets if needed, then sets an alarm one day after the stored reset time; for example, a
     * reset at midnight of day D sets the alarm for midnight of D+1. Returns the result of the
     * scheduler, or false when the context is null or an exception occurs.
     */
    public final boolean resetDetectCountAlarm() {
        if (this.context == null) {
            return false;
        }
        synchronized (sLock) {
            boolean bool = false;
            try {
                resetDetectCountIfNeeded();

                long resetDate = AppConfigStore.getConfigLimitResetDateTime(this.context);

                new StringBuilder("[PPAppConfigManager][resetDetectCountAlarm] 前回リセット日時 : ").append(DateUtil.formatMillis(resetDate, "yyyy/MM/dd HH:mm:ss.SSS"));

                long nextResetDate = resetDate + 86400000L;

                new StringBuilder("[PPAppConfigManager][resetDetectCountAlarm] 次回リセット日時 : ").append(DateUtil.formatMillis(nextResetDate, "yyyy/MM/dd HH:mm:ss.SSS"));

                bool = AlarmScheduler.getInstance(this.context).setAlarm(nextResetDate); } catch (Exception localException) {
                new StringBuilder("[PPAppConfigManager][resetDetectCountAlarm] : ").append(localException.getMessage());
                return false;
            }

            return bool;
        }
    }
}
