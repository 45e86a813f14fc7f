/*
 * Defines a repeating batch task that records its run time, refreshes or stops geofencing on the
 * geo-area handler thread while a wake lock is held, and restarts location updates, at a
 * three-hour interval.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.PowerManager;

import jp.evvetro.android.control.GeofenceController;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.util.WakeLockUtil;
import jp.evvetro.android.storage.BatchPrefsStore;
import jp.evvetro.android.storage.PermissionPreferences;

import java.io.Serializable;
import java.util.Date;

/**
 * 3時間ごとにジオフェンスの更新と位置取得の再起動を行うタスク
 */
public class ThreeHourBatchTask extends BatchTask implements Serializable {
    private static final long serialVersionUID = 8531245739641223373L;

    @Override
    public final long getIntervalMillis(Context context) {
        // 3 × 60 × 60 × 1000 ms, three hours.
        return 10800000L;
    }

    @Override
    public final String getTaskKey() {
        // TaskScheduler stores and replaces this task under this key; changing it would leave any
        // entry saved under the old key in jobs.obj.
        return "prepare.three.hour.batch.task";
    }

    @Override
    public final int execute(final Context context) {
        // Recorded before any work, so the time is stored even when the geofence step returns
        // early.
        BatchPrefsStore.setBatchLong(context, "batch.three.hour", new Date().getTime());

        // 1. ウェイクロックを保持してジオフェンスを更新
        Runnable runnableGeofence = new Runnable() {
            @Override
            public final void run() {
                PowerManager.WakeLock wl = null;
                try {
                    // The finally block releases the wake lock on every exit, including the early
                    // return below.
                    wl = WakeLockUtil.acquire(context, GeofenceController.class);

                    // Skips geofence work when the remote stop flag is set or the service is not
                    // marked started.
                    if (PermissionPreferences.isRemoteStopPpsdk(context)
                            || !PermissionPreferences.isServiceStarted(context)) {
                        return;
                    }

                    if (PermissionPreferences.isRemoteStopGeoarea(context)) {
                        GeofenceController.getInstance().stop(context);
                    } else {
                        GeofenceController.getInstance().refresh(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
                } catch (Exception e) {
                    EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
                } finally {
                    WakeLockUtil.release(GeofenceController.class, wl);
                }
            }
        };
        // The geofence work is posted, not awaited, so execute returns 0 at once and the location
        // restart may run before it.
        MainHandlerThreadTask.getInstance(context).postGeoArea(runnableGeofence);

        // 2. 位置取得の再起動を試みる
        LocationUtil.restartLocation(context);

        return 0;
    }

    @Override
    public final long getTimeoutMillis() {
        // Three hours plus 60000 ms, one minute beyond the interval.
        return 10860000L;
    }
}
