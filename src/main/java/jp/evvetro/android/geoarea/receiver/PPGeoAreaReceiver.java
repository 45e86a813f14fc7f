/*
 * Handles geofence broadcasts from Play services by posting the work to MainHandlerThreadTask.
 * Each event is first gated on the geo-area feature being started and on the detection limit from
 * AppConfigManager, and monitoring stops once that limit is reached. Enter events report
 * non-polygon areas to GeoAreaTask, exit events report and unregister them, both forward the raw
 * event to GeoAreaEventTask, and monitoring is then restarted around the triggering location.
 * Other transition types are ignored.
 */
package jp.evvetro.android.geoarea.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.control.SdkController;
import jp.evvetro.android.tasks.AppConfigManager;
import jp.evvetro.android.tasks.GeoAreaEventTask;
import jp.evvetro.android.tasks.GeoAreaTask;
import jp.evvetro.android.tasks.MainHandlerThreadTask;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.GeofenceStore;
import jp.evvetro.android.storage.LogsPreferences;
import jp.evvetro.android.storage.PermissionPreferences;

public class PPGeoAreaReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    try {
      // The work runs outside onReceive, which returns right after posting it.
      Runnable r = new Runnable() {
        @Override
        public void run() {
          try {
            if (!PermissionPreferences.isGeoareaStarted(context)) {
              return;
            }

            // アプリ利用制限を超えているとき
            if (AppConfigManager.getInstance(context).isGeoAreaDetectLimitReached()) {
              // モニタリングする場合は停止する
              if (PermissionPreferences.isGeoareaStarted(context)) {
                // Once the limit is hit, monitoring is stopped and the event is dropped
                // unprocessed.
                SdkController.getInstance().stopGeofenceMonitoring(context);
              }
              return;
            }

            final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            // A missing or failed event is dropped without restarting monitoring.
            if ((null == geofencingEvent) || geofencingEvent.hasError()) {
              return;
            }

            final int geofenceTransition = geofencingEvent.getGeofenceTransition();
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

              // Get the geofences that were triggered. A single event can trigger
              // multiple geofences.
              final List<Geofence> triggeringGeofences =
                  geofencingEvent.getTriggeringGeofences();

              if (((null == triggeringGeofences) || (0 == triggeringGeofences.size()))) {
                return;
              }

              boolean isRestartMonitoring = true;

              // IDs containing "PolyGeoArea" never reach onEnterArea; "PolyGeoAreaLarge" also
              // suppresses the restart below, and other polygon IDs are only recorded when the
              // debug flag is on. Empty IDs are skipped entirely.
              for (final Geofence geofence : triggeringGeofences) {
                if (TextUtils.isEmpty(geofence.getRequestId())) {
                  continue;
                }

                if (geofence.getRequestId().contains("PolyGeoArea")) {
                  // 領域大の場合は再起動しない
                  if (geofence.getRequestId().equals("PolyGeoAreaLarge")) {
                    isRestartMonitoring = false;
                    continue;
                  }
                  if (SdkFlags.isDebugGeoArea(context)) {
                    LogsPreferences.setPolygonGeoInfoHistory(context, geofence.getRequestId());
                  }
                } else {
                  GeoAreaTask.onEnterArea(context, geofence.getRequestId());
                }
              }
              // Receives the whole event, including the polygon geofences skipped above.
              GeoAreaEventTask.onGeofenceEvent(context, geofencingEvent);

              // アプリの利用制限を超えている場合、モニタリングを止める
              if (AppConfigManager.getInstance(context).isGeoAreaDetectLimitReached()) {
                // Checked again after the enter handling, so no restart is requested once the
                // limit has been reached.
                SdkController.getInstance().stopGeofenceMonitoring(context);
                return;
              }

              // Example: one event triggering "PolyGeoAreaLarge" and an ordinary area reports the
              // ordinary area but skips the restart.
              handleLocation(context, isRestartMonitoring, geofencingEvent.getTriggeringLocation());

            } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
              final List<Geofence> triggeringGeofences =
                  geofencingEvent.getTriggeringGeofences();

              if ((null == triggeringGeofences) || (0 == triggeringGeofences.size())) {
                return;
              }

              // Polygon geofences are neither reported as left nor removed from GeofenceStore;
              // only the others are.
              final List<String> removeIds = new ArrayList<>();
              for (final Geofence geofence : triggeringGeofences) {
                if (geofence.getRequestId().contains("PolyGeoArea")) {
                  continue;
                }
                GeoAreaTask.onLeaveArea(context, geofence.getRequestId());
                removeIds.add(geofence.getRequestId());
              }

              GeofenceStore.removeRegisteredGeofences(context, removeIds);
              GeoAreaEventTask.onGeofenceEvent(context, geofencingEvent);

              // An exit always asks for a restart, with no second limit check.
              handleLocation(context, true, geofencingEvent.getTriggeringLocation());
            }
          } catch (final Exception e) {
            // Errors in the posted work are only logged, so one failing event does not propagate
            // out of the runnable.
            String errMessage = "[PPGeoAreaReceiver][onReceive] run : ";
            errMessage += e.getMessage();
            Log.e("PPGeoAreaReceiver", errMessage, e);
          }
        }
      };
        MainHandlerThreadTask.getInstance(context).postGeoArea(r);
    } catch (final Exception e) {
      // A failure to post is swallowed, and the event is then not handled.
      String errMessage = "[PPGeoAreaReceiver][onReceive] : ";
      errMessage += e.getMessage();
    }
  }

  /**
   * Restarts monitoring around the triggering location only when asked to; otherwise nothing
   * happens.
   */
  private static void handleLocation(final Context context, final boolean isRestartMonitoring, final Location location) {
    if (isRestartMonitoring) {
      GeoAreaTask.restartMonitoring(context, location,false, true);
    }
  }

}
