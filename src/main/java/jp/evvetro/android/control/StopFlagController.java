/*
 * Applies remote stop flags to each SDK feature and starts or stops the feature to match. Each
 * setter returns early when the stored flag already equals the requested value, so a repeated
 * value causes no restart. Otherwise it persists the new value in the "pp_permission_data"
 * preferences and calls SdkController to stop a running feature or restart one the app still
 * permits. setStop picks the setter by comparing the kind string with StopKind constant names.
 * setAllStops applies one value to all six flags, and clearAllStops lifts every stop except the
 * SDK-wide one.
 */
package jp.evvetro.android.control;

import android.content.Context;

import jp.evvetro.android.constants.StopKind;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.tasks.BatchTaskManager;
import jp.evvetro.android.util.TokenSyncTask;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.PreferenceUtils;

public final class StopFlagController {

    private void setPpsdkStop(Context context, boolean shouldStop) {
        if (PermissionPreferences.isRemoteStopPpsdk(context) == shouldStop) {
            return;
        }

        PermissionPreferences.setRemoteStopPpsdkFlag(context, shouldStop);

        // The service is stopped only if it is running. Lifting the stop resumes it in reuse mode,
        // only when the app's own start permission is still set.
        if (shouldStop) {
            if (PermissionPreferences.isServiceStarted(context)) {
                SdkController.getInstance().stopPpsdkService(context);
            }
        } else {
            if (PermissionPreferences.isStartPermissionsPpsdk(context)) {
                // BatchTaskManager is reset before the restart is posted, so the restarted SDK
                // does not pick up the previous instance.
                BatchTaskManager.resetInstance();
                SdkController.getInstance().startPpsdkService(context, null, null, true);
            }
        }
    }

    private void setBeaconStop(Context context, boolean shouldStop) {
        if (PermissionPreferences.isRemoteStopBeacon(context) == shouldStop) {
            return;
        }

        // Written directly through PreferenceUtils, while the SDK-wide flag uses the
        // PermissionPreferences setter.
        PreferenceUtils.putBoolean(
                context, "pp_permission_data", "pp_remote_stop_beacon_flag", shouldStop);

        if (shouldStop) {
            // stopBeaconDetection also checks the started flag itself, so this pre-check only
            // skips a call that would do nothing.
            if (PermissionPreferences.isBeaconStarted(context)) {
                SdkController.getInstance().stopBeaconDetection(context);
            }
        } else {
            // The stop flag was cleared above, so startBeaconDetection's remote-stop check passes;
            // it still needs both the SDK and beacon permissions.
            if (PermissionPreferences.isStartPermissionsBeacon(context)) {
                SdkController.getInstance().startBeaconDetection(context);
            }
        }
    }

    /**
     * Lifting the geo-area stop calls startGeofenceMonitoring without any permission check, unlike
     * the beacon and Wi-Fi setters.
     */
    private static void setGeoareaStop(Context context, boolean shouldStop) {
        if (PermissionPreferences.isRemoteStopGeoarea(context) == shouldStop) {
            return;
        }

        PreferenceUtils.putBoolean(
                context, "pp_permission_data", "pp_remote_stop_geoarea_flag", shouldStop);

        if (shouldStop) {
            if (PermissionPreferences.isGeoareaStarted(context)) {
                SdkController.getInstance().stopGeofenceMonitoring(context);
            }
        } else {
            SdkController.getInstance().startGeofenceMonitoring(context);
        }
    }

    private void setWifiStop(Context context, boolean shouldStop) {
        if (PermissionPreferences.isRemoteStopWifi(context) == shouldStop) {
            return;
        }

        PreferenceUtils.putBoolean(
                context, "pp_permission_data", "pp_remote_stop_wifi_flag", shouldStop);

        if (shouldStop) {
            if (PermissionPreferences.isWifiStarted(context)) {
                SdkController.getInstance().stopWifiDetection(context);
            }
        } else {
            // Restarts Wi-Fi only when the app's Wi-Fi permission is set; startWifiDetection also
            // requires the SDK permission and no SDK-wide stop.
            if (PermissionPreferences.isStartPermissionsWifi(context)) {
                SdkController.getInstance().startWifiDetection(context);
            }
        }
    }

    /**
     * Updates both the stored preference and the logger's own stop flag. A logger failure is
     * caught after the preference is already written, so the two can differ.
     */
    private static void setErrorLogStop(Context context, boolean shouldStop) {
        if (PermissionPreferences.isErrorLogStopped(context) == shouldStop) {
            return;
        }

        PreferenceUtils.putBoolean(context, "pp_permission_data", "pp_error_log", shouldStop);

        try {
            PPLogger.getLogger(context).setStopFlagOfErrorLog(shouldStop);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * Only persists the flag and runs TokenSyncTask.syncTokenOnStart; nothing is stopped directly
     * here.
     */
    private static void setTimeNotificationStop(Context context, boolean shouldStop) {
        if (PermissionPreferences.isRemoteStopTimePush(context) == shouldStop) {
            return;
        }

        PreferenceUtils.putBoolean(
                context, "pp_permission_data", "pp_remote_stop_time_push_flag", shouldStop);
        TokenSyncTask.syncTokenOnStart(context);
    }

    /**
     * Leaves the SDK-wide stop untouched, so a remote SDK stop survives clearAllStops.
     */
    public final void clearAllStops(Context context) {
        setBeaconStop(context, false);
        setGeoareaStop(context, false);
        setWifiStop(context, false);
        setTimeNotificationStop(context, false);
        setErrorLogStop(context, false);
    }

    /**
     * Matches exact enum names such as "BEACON_STOP"; an unknown kind is ignored.
     */
    public final void setStop(Context context, String kind, boolean shouldStop) {
        if (kind.equals(StopKind.PPSDK_STOP.name())) {
            setPpsdkStop(context, shouldStop);
        } else if (kind.equals(StopKind.BEACON_STOP.name())) {
            setBeaconStop(context, shouldStop);
        } else if (kind.equals(StopKind.GEOAREA_STOP.name())) {
            setGeoareaStop(context, shouldStop);
        } else if (kind.equals(StopKind.WIFI_STOP.name())) {
            setWifiStop(context, shouldStop);
        } else if (kind.equals(StopKind.TIME_NOTIFICATION_STOP.name())) {
            setTimeNotificationStop(context, shouldStop);
        } else if (kind.equals(StopKind.ERROR_LOG_STOP.name())) {
            setErrorLogStop(context, shouldStop);
        }
    }

    public final void setAllStops(Context context, boolean shouldStop) {
        // The SDK-wide flag goes first. When lifting stops, the beacon and Wi-Fi starts that
        // follow reject requests while it is set, so it must already be cleared.
        setPpsdkStop(context, shouldStop);
        setBeaconStop(context, shouldStop);
        setGeoareaStop(context, shouldStop);
        setWifiStop(context, shouldStop);
        setTimeNotificationStop(context, shouldStop);
        setErrorLogStop(context, shouldStop);
    }
}
