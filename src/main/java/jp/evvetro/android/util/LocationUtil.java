/*
 * Reads last-known fixes from the platform LocationManager, filters them by age and reported
 * accuracy, and returns the most accurate one left. Geo-area monitoring starts through
 * LocationServicesManager only after a location permission, an enabled provider and that class's
 * presence are confirmed. restartLocation repeats that path on the geo-area handler thread when
 * stored flags allow, and the other helpers answer distance, permission and location-setting
 * questions.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.geoarea.LocationServicesManager;
import jp.evvetro.android.tasks.MainHandlerThreadTask;
import jp.evvetro.android.storage.AppConfigStore;
import jp.evvetro.android.storage.PermissionPreferences;

public final class LocationUtil {
    /**
     * When both providers have a fix, each must be under 15 minutes old (900000 ms) and within 300
     * m. If both pass, the smaller accuracy radius wins, with ties going to GPS, and if neither
     * passes the result is null. When only one provider has a fix, that fix is returned
     * unfiltered. Example: GPS 20 minutes old and network 5 minutes old at 50 m gives the network
     * fix.
     */
    public static Location getBestLastLocation(final Context context) {
        Location gpsLocation = getLastKnownLocation(context, "gps");
        Location networkLocation = getLastKnownLocation(context, "network");
        if (gpsLocation != null && networkLocation != null) {
            boolean gpsUsable = isRecentAndAccurate(gpsLocation, 900000L, 300.0d);
            boolean networkUsable = isRecentAndAccurate(networkLocation, 900000L, 300.0d);
            return (gpsUsable && networkUsable) ? gpsLocation.getAccuracy() <= networkLocation.getAccuracy() ? gpsLocation : networkLocation : gpsUsable ? gpsLocation : networkUsable ? networkLocation : null;
        }
        if (gpsLocation != null) {
            return gpsLocation;
        }
        return networkLocation;
    }

    /**
     * Returns null for a null context, a missing LocationManager or a SecurityException, which is
     * reported first; an empty provider name falls back to "gps".
     */
    public static Location getLastKnownLocation(final Context context, String provider) {
        if (context == null) {
            return null;
        }
        if (TextUtils.isEmpty(provider)) {
            provider = "gps";
        }
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService("location");
            if (locationManager == null) {
                return null;
            }
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
            return null;
        }
    }

    /**
     * A lone non-null fix is returned as is; otherwise the smaller accuracy radius wins and a tie
     * keeps the first argument.
     */
    private static Location pickMoreAccurate(Location first, Location second) {
        return (first == null || second == null) ? first != null ? first : second : first.getAccuracy() <= second.getAccuracy() ? first : second;
    }

    public static boolean isWithinDistance(double startLatitude, double startLongitude, double endLatitude, double endLongitude, int maxDistance) {
        float[] results = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        // distanceBetween writes metres into results[0], and the bound is inclusive, so exactly
        // maxDistance metres counts as within.
        return results[0] <= maxDistance;
    }

    public static boolean isRecentAndAccurate(Location location, long maxAgeMillis, double maxAccuracy) {
        if (location == null) {
            return false;
        }
        // Age is taken from the wall clock, so a fix stamped now or in the future has a
        // non-positive age and is rejected; an accuracy of 0 is also rejected. Example: a fix 10
        // minutes old at 40 m passes with limits of 900000 ms and 300 m.
        long elapsedMillis = System.currentTimeMillis() - location.getTime();
        return elapsedMillis > 0 && elapsedMillis <= maxAgeMillis && location.getAccuracy() > 0.0f && location.getAccuracy() <= maxAccuracy;
    }

    /**
     * True only when Class.forName resolves LocationServicesManager; any linkage or lookup failure
     * is reported and yields false.
     */
    public static boolean isGeoAreaClassAvailable(final Context context) {
        boolean available = false;
        try {
            if (Class.forName(LocationServicesManager.class.getName()) != null) {
                available = true;
            }
        } catch (NoClassDefFoundError e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
            e.getMessage();
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        } catch (Exception e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
            e.getMessage();
        }
        return available;
    }

    public static void startGeoAreaMonitoring(final Context context) {
        if (!PackageUtil.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION") && !PackageUtil.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService("location");
        // A null LocationManager does not stop the call; only a present manager with both network
        // and gps disabled does.
        if (locationManager != null && !locationManager.isProviderEnabled("network") && !locationManager.isProviderEnabled("gps")) {
            return;
        }
        if (!isGeoAreaClassAvailable(context)) {
            return;
        }
        LocationServicesManager.getInstance(context).startLocationUpdates();
    }

    public static void restartLocation(final Context context) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Monitoring restarts only when the remote stop flag is clear and the service
                    // has been started; any exception ends the task silently.
                    if (!PermissionPreferences.isRemoteStopPpsdk(context) && PermissionPreferences.isServiceStarted(context)) {
                        LocationUtil.startGeoAreaMonitoring(context);
                    }
                } catch (Exception e) {
                    new StringBuilder("[restartLocation] : ").append(e.getMessage());
                }
            }
        };
        MainHandlerThreadTask.getInstance(context).postGeoArea(runnable);
    }

    public static Location getRecentLocation(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Both limits come from stored config: locTimestamp is used as the maximum age in
            // milliseconds and locAccuracy as the maximum accuracy radius in metres.
            int locAccuracy = AppConfigStore.getLocAccuracy(context);
            long locTimestamp = AppConfigStore.getLocTimestamp(context);
            Location gpsLocation = getLastKnownLocation(context, "gps");
            if (!isRecentAndAccurate(gpsLocation, locTimestamp, locAccuracy)) {
                gpsLocation = null;
            }
            Location networkLocation = getLastKnownLocation(context, "network");
            if (!isRecentAndAccurate(networkLocation, locTimestamp, locAccuracy)) {
                networkLocation = null;
            }
            Location fusedLocation = getLastKnownLocation(context, "fused");
            if (!isRecentAndAccurate(fusedLocation, locTimestamp, locAccuracy)) {
                fusedLocation = null;
            }
            if (gpsLocation != null || networkLocation != null || fusedLocation != null) {
                // Survivors are merged by accuracy: on a tie GPS beats network, and that winner
                // beats fused. Any exception above returns null.
                return pickMoreAccurate(pickMoreAccurate(gpsLocation, networkLocation), fusedLocation);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasFineLocationPermission(Context context) {
        // Before API 23 permissions are granted at install time, so true is returned unchecked;
        // from 23, 0 means PERMISSION_GRANTED and any exception yields false.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean granted = false;
            try {
                if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    granted = true;
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
            return granted;
        }
        return true;
    }

    public static boolean isLocationEnabled(final Context context) {
        // Below API 19 location counts as on if the allowed-providers string names gps or network.
        // From 19 the location_mode setting decides, where 1, 2 and 3 are the sensors-only,
        // battery-saving and high-accuracy modes and 0 is off; a missing setting counts as off.
        if (Build.VERSION.SDK_INT < 19) {
            String string = Settings.Secure.getString(context.getContentResolver(), "location_providers_allowed");
            if (TextUtils.isEmpty(string)) {
                return false;
            }
            if (string.contains("gps") || string.contains("network")) {
                return true;
            }
            return false;
        }
        try {
            int mode = Settings.Secure.getInt(context.getContentResolver(), "location_mode");
            return mode == 1 || mode == 2 || mode == 3;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }
}
