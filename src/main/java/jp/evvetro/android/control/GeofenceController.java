/*
 * Starts, stops and refreshes geofence (geo-area) monitoring through static methods that are also
 * reachable via getInstance. start requires GeofenceChecker.isAvailable, then refreshes S3Manager
 * and its geo-area data. It then starts monitoring from the best last known location. Success
 * sends a geo service-start event and sets "pp_geoarea_start_flag", and failure clears it. stop
 * clears the geofences and session files when the geo-area class is available, and always clears
 * the flag. refresh restarts monitoring only when both the geo-area permission preference and that
 * start flag are set.
 */
package jp.evvetro.android.control;

import android.content.Context;

import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.geoarea.GeoAreaSessionOperator;
import jp.evvetro.android.geoarea.GeofenceManager;
import jp.evvetro.android.s3.S3Manager;
import jp.evvetro.android.tasks.GeoAreaTask;
import jp.evvetro.android.util.GeofenceChecker;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.PreferenceUtils;

public final class GeofenceController {

    private static GeofenceController instance;

    private GeofenceController() {
    }

    public static synchronized GeofenceController getInstance() {
        if (instance == null) {
            instance = new GeofenceController();
        }
        return instance;
    }

    public static void start(Context context) {
        if (!GeofenceChecker.isAvailable(context)) {
            return;
        }
        // refresh is called before updateGeoAreas on the same S3Manager instance, so the area
        // update follows the refresh.
        S3Manager.getInstance(context).refresh();
        S3Manager.getInstance(context).updateGeoAreas();
        // The boolean result of startMonitoring alone decides whether the start flag is set or
        // cleared.
        if (GeoAreaTask.startMonitoring(context, LocationUtil.getBestLastLocation(context))) {
            EventSender.sendGeoServiceStart(context);
            PreferenceUtils.putBoolean(
                    context, "pp_permission_data", "pp_geoarea_start_flag", true);
        } else {
            PermissionPreferences.clearGeoareaStartFlag(context);
        }
    }

    public static void stop(Context context) {
        if (context == null) {
            return;
        }
        // Teardown depends on the geo-area class being available. The start flag is cleared either
        // way, so it never outlives a stop call.
        if (LocationUtil.isGeoAreaClassAvailable(context)) {
            GeofenceManager.getInstance(context).clearAll();
            GeoAreaSessionOperator.clearSessionFiles(context);
        }
        PermissionPreferences.clearGeoareaStartFlag(context);
    }

    public static void refresh(Context context) {
        if (context == null) {
            return;
        }
        // Both the permission preference and the start flag must be set, so refresh never starts
        // monitoring that was not already running.
        if (!PermissionPreferences.isStartPermissionsGeoarea(context)) {
            return;
        }
        if (!PermissionPreferences.isGeoareaStarted(context)) {
            return;
        }

        // Restarts from the current best last location rather than the one used when monitoring
        // first started.
        GeoAreaTask.restartMonitoring(
                context, LocationUtil.getBestLastLocation(context), true, true);
    }
}
