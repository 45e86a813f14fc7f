/*
 * Asks every enabled provider, GPS and network, for location and reports the first fix, or null
 * when no request could be made. A fix, a new locate or close removes all updates, so the listener
 * hears at most one result per locate.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * GPS情報取得クラス
 * 一度だけ現在地を取得する. 取得できない場合は null を返す.
 */
public class Locator implements LocationListener {
    public interface OnLocateListener {
        void onLocate(Location location);
    }

    private final Activity activity;
    private OnLocateListener listener;

    public Locator(Activity activity) {
        this.activity = activity;
    }

    private LocationManager manager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void locate(OnLocateListener listener) {
        close();
        this.listener = listener;
        LocationManager manager = manager();
        boolean requested = false;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    // Zero time and zero distance ask for updates as often as possible; they
                    // arrive on the main looper.
                    manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                    requested = true;
                }
            }
        } catch (SecurityException e) {
            // Without location permission no provider counts as requested.
            requested = false;
        }
        if (!requested) {
            close();
            // Calls the parameter, not the field, because close has just set the field to null.
            listener.onLocate(null);
        }
    }

    public void close() {
        listener = null;
        manager().removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The listener is copied before close clears the field, so only the first fix is delivered
        // even with both providers running.
        OnLocateListener l = listener;
        close();
        if (l != null) {
            l.onLocate(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
