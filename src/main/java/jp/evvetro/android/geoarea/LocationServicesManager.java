/*
 * Requests low-power background location updates from the fused location provider, delivered as
 * broadcasts to PPScheduleReceiver through a PendingIntent, and removes them again. When
 * startLocationUpdates is not throttled by a timestamp kept in preferences, it removes any earlier
 * registration first and records the time only when the provider reports success.
 * createPendingIntent rebuilds an identical broadcast intent on each call, so the removal in
 * stopLocationUpdates matches the registration. The singleton, its cached client and request, and
 * the requestingLocationUpdates flag are shared by the start and refresh entry points.
 */
package jp.evvetro.android.geoarea;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;

import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.tasks.PPScheduleReceiver;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.PreferenceUtils;

public final class LocationServicesManager {

    /**
     * Set once in the constructor from the first getInstance caller; every later Context argument
     * is ignored.
     */
    Context context;

    private static LocationServicesManager instance;

    private LocationRequest locationRequest = null;

    private FusedLocationProviderClient fusedLocationClient = null;

    /**
     * Set to true as soon as a request is submitted, and cleared when a removal is submitted or
     * the provider reports a failed request; it lives only in memory.
     */
    private boolean requestingLocationUpdates = false;

    private LocationServicesManager(final Context context) {
        if (this.context == null) {
            this.context = context;
        }
        initClient();
    }

    /**
     * Synchronized so that only one instance is created; the Context passed on the first call is
     * kept for the instance's lifetime.
     */
    public static synchronized LocationServicesManager getInstance(final Context context) {
        if (instance == null) {
            instance = new LocationServicesManager(context);
        }
        return instance;
    }

    /**
     * Lazily creates the fused client; with a null context the client stays null, and callers
     * treat a null client as nothing to do.
     */
    private void initClient() {
        if (context == null) {
            return;
        }

        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        }
    }

    /**
     * Each call uses the same action, package, request code and FLAG_UPDATE_CURRENT, so the
     * PendingIntent built for removal equals the one used for registration and cancels it.
     */
    private PendingIntent createPendingIntent() {
        final Intent intent = new Intent(context, PPScheduleReceiver.class);
        intent.setAction("jp.pp.android.location.changed");
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, -555, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final void startLocationUpdates() {
        final Date nowDate = new Date();
        final long nowTime = nowDate.getTime();

        // Skips the request when the last successful one is less than 30 minutes (1800 * 1000 ms)
        // old. Example: stored 1,000,000 and now 2,500,000 gives 1,500,000 ms elapsed, within
        // 1,800,000, so nothing happens; a stored 0 or a stored time later than now lets the
        // request go ahead.
        boolean canStartRequest = true;
        final long lastRequestTime = PreferenceUtils.getLongOrZero(context, "pp_logs_data", "request_location_updates_time_key");
        if (0 != lastRequestTime) {
            if ((nowTime >= lastRequestTime) && (lastRequestTime + (1800 * 1000) >= nowTime)) {
                canStartRequest = false;
            }
        }
        if (canStartRequest) {
            // Removing first avoids registering the same PendingIntent twice; stopLocationUpdates
            // clears the flag once the removal is submitted, so the check below only blocks when
            // removal returned early or threw with the flag still set.
            stopLocationUpdates();
            if (!requestingLocationUpdates) {
                try {
                    initClient();
                    if (fusedLocationClient == null) {
                        return;
                    }
                    // Both the request and its callback are asynchronous; the flag below is set
                    // right after submission, before the outcome is known.
                    fusedLocationClient
                            .requestLocationUpdates(getLocationLowPowerRequest(), createPendingIntent())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(final Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        // Only a successful request refreshes the throttle
                                        // timestamp, so after a failure the next call can try
                                        // again at once.
                                        PreferenceUtils.putLong(context, "pp_logs_data", "request_location_updates_time_key", new Date().getTime());
                                    } else {
                                        final Exception exception = task.getException();
                                        if (null != exception) {
                                            String errString = "[PPLocationServicesManager][updateLastKnownLocation][onComplete] 位置情報更新 接続失敗:";
                                            errString += exception.getLocalizedMessage();
                                            EventSender.reportMessage(context, ExceptionWrapper.wrap(exception));
                                        }
                                        // Lets the next call submit again without relying on a
                                        // removal to clear the flag.
                                        requestingLocationUpdates = false;
                                    }
                                }
                            });
                    requestingLocationUpdates = true;
                } catch (final NullPointerException e) {
                    e.getMessage();
                    EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
                } catch (final IllegalStateException e) {
                    String errString = "IllegalStateException";
                    errString += e.getMessage();
                    EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
                } catch (final SecurityException e) {
                    String errString = "SecurityException";
                    errString += e.getMessage();
                    EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
                } catch (final Exception e) {
                    EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
                }
            }
        }
    }

    /**
     * Submits the removal without waiting for it; a failed removal is only reported through
     * EventSender.
     */
    private void stopLocationUpdates() {
        try {
            initClient();
            if (fusedLocationClient == null) {
                return;
            }

            fusedLocationClient.removeLocationUpdates(createPendingIntent())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(final Task<Void> task) {
                            if (!task.isSuccessful()) {
                                final Exception exception = task.getException();
                                if (null != exception) {
                                    String errString = "[PPLocationServicesManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続失敗:";
                                    errString += exception.getLocalizedMessage();
                                    EventSender.reportMessage(context, ExceptionWrapper.wrap(exception));
                                }
                            }
                        }
                    });
            requestingLocationUpdates = false;
        } catch (final IllegalStateException e) {
            String errString = "IllegalStateException";
            errString += e.getMessage();
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        } catch (final SecurityException e) {
            String errString = "SecurityException";
            errString += e.getMessage();
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        } catch (final Exception e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        }
    }

    // バランス優先（PRIORITY_BALANCED_POWER_ACCURACY）、5分間隔の位置情報リクエスト
    private LocationRequest getLocationLowPowerRequest() {
        // Created on first use and reused for every later request made by the singleton.
        if (locationRequest == null) {
            locationRequest = LocationRequest.create();
            // 300,000 ms; using it as both interval and fastest interval means updates are not
            // delivered more often than every five minutes, even when other apps request faster
            // ones.
            final long targetElapsed = 5 * 60 * 1000;
            // Sets the desired interval for active location updates.
            locationRequest.setInterval(targetElapsed);
            // Sets the fastest rate for active location updates.
            locationRequest.setFastestInterval(targetElapsed);

            // Adjusts battery use while controlling location request accuracy.
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        return locationRequest;
    }

    /**
     * Only ever stops updates, when a remote stop is flagged or the service is not marked as
     * started; starting again is left to startLocationUpdates.
     */
    public final void refreshLocationUpdates() {
        if (context == null) {
            return;
        }
        // 強制的に止める
        if (PermissionPreferences.isRemoteStopPpsdk(context) || !PermissionPreferences.isServiceStarted(context)) {
            stopLocationUpdates();
        }
    }

}
