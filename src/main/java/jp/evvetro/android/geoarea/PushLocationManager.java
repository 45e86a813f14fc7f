/*
 * Keeps one process-wide wrapper around the fused location client that asks for balanced-power
 * location updates every second, delivered as broadcasts with a fixed action to
 * PPScheduleReceiver. startLocationUpdates stores the caller's RequestParams and does nothing once
 * updatesStarted is set; the flag and lastUpdateTime are set only when the request succeeds.
 * stopLocationUpdates removes updates through an identical PendingIntent, clears the flag at once
 * and zeroes lastUpdateTime on success. isRecentlyUpdated tells whether the last successful
 * request was under a minute ago.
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

import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.model.RequestParams;
import jp.evvetro.android.tasks.PPScheduleReceiver;

public final class PushLocationManager {
    private static PushLocationManager instance = null;
    // 位置情報の更新
    private LocationRequest locationRequest = null;
    private FusedLocationProviderClient fusedClient = null;

    // 位置情報更新の要求に成功した時刻
    private long lastUpdateTime;
    /**
     * Set only in the success callback of requestLocationUpdates and cleared by
     * stopLocationUpdates; while true, start calls return at once.
     */
    private boolean updatesStarted;
    /**
     * RequestParams from the latest start call, replaced even when the client cannot be created;
     * null before the first call.
     */
    private RequestParams callback;

    private PushLocationManager() {
    }

    public synchronized static PushLocationManager getInstance() {
        if (instance == null) {
            instance = new PushLocationManager();
        }
        return instance;
    }

    /**
     * The client is created from the first non-null context and reused afterwards.
     */
    private void ensureFusedClient(Context context) {
        if (context == null) {
            return;
        }
        if (fusedClient == null) {
            fusedClient = LocationServices.getFusedLocationProviderClient(context);
        }
    }

    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, PPScheduleReceiver.class);
        intent.setAction("jp.pp.android.inside.location.changed");
        intent.setPackage(context.getPackageName());
        // Removal must match the request's PendingIntent, so component, action, package and
        // request code -585 are identical on every call; FLAG_UPDATE_CURRENT reuses the existing
        // one.
        return PendingIntent.getBroadcast(context, -585, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void stopLocationUpdates(final Context context) {
        try {
            ensureFusedClient(context);
            if (fusedClient == null) {
                return;
            }
            fusedClient.removeLocationUpdates(createPendingIntent(context)).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        resetLastUpdateTime();
                    } else if (task.getException() != null) {
                        Exception ex = task.getException();
                        if (ex != null) {
                            StringBuilder msgB = new StringBuilder();
                            msgB.append("[PPInsidePushLocationManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続失敗:").append(ex.getLocalizedMessage());
                        }
                    }
                }
            });
            // The flag is cleared right after issuing the removal, before its result is known, so
            // a new start can follow even if the removal fails.
            updatesStarted = false;
        } catch (IllegalStateException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("IllegalStateException").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (SecurityException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("SecurityException").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (Exception e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        }
    }

    public void startLocationUpdates(final Context context, RequestParams callback) {
        // updatesStarted is set only when the request completes, so two calls made before then
        // both send a request.
        if (updatesStarted) {
            return;
        }
        try {
            this.callback = callback;
            ensureFusedClient(context);
            if (fusedClient == null) {
                return;
            }
            // Built once and reused; both the interval and the fastest interval are 1000 ms.
            if (locationRequest == null) {
                locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                locationRequest.setInterval(1000);
                locationRequest.setFastestInterval(1000);
            }
            fusedClient.requestLocationUpdates(locationRequest, createPendingIntent(context))
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                updatesStarted = true;
                                lastUpdateTime = System.currentTimeMillis();
                            } else if (task.getException() != null) {
                                Exception ex = task.getException();
                                if (ex != null) {
                                    StringBuilder msgB = new StringBuilder();
                                    msgB.append("[PPInsidePushLocationManager][requestLocationUpdates][onComplete] 位置情報更新 接続失敗:").append(ex.getLocalizedMessage());
                                }
                            }
                        }
                    });
        } catch (NullPointerException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (IllegalStateException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("IllegalStateException").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (SecurityException ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("SecurityException").append(ex.getMessage());
            EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
        } catch (Exception e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        }
    }

    public void resetLastUpdateTime() {
        lastUpdateTime = 0;
    }

    public boolean isRecentlyUpdated() {
        // Zero means no successful request yet or a completed stop; e.g. a request 59000 ms ago
        // counts as recent and one 61000 ms ago does not.
        if (0L == lastUpdateTime) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        long diffMSec = currentTime - lastUpdateTime;
        // A clock moved back gives a negative difference, which also counts as recent.
        return diffMSec < (1000 * 60);
    }

    /**
     * Returns the RequestParams from the most recent start call, possibly null.
     */
    public RequestParams getCallback() {
        return callback;
    }
}
