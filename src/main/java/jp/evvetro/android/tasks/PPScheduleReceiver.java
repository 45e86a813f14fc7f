/*
 * Turns location and beacon alarm broadcasts into SDK work. onReceive takes the action and any
 * fused LocationResult, keeps the broadcast open with goAsync, and posts handle to the main
 * handler thread, which then releases it. Interval fixes are added to the stored location history
 * and rebroadcast inside the app as JSON. An inside fix stops the push burst, runs the geo-area
 * inside check and is rebroadcast as a geo-area fix. Heartbeat alarms resume the beacon
 * controller; depart alarms clear their flag, flush visits and schedule another alarm while
 * sessions remain.
 */
package jp.evvetro.android.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.google.android.gms.location.LocationResult;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.evvetro.android.control.BeaconController;
import jp.evvetro.android.geoarea.PushLocationManager;
import jp.evvetro.android.model.RequestParams;
import jp.evvetro.android.storage.AlarmLogStore;
import jp.evvetro.android.storage.LogsPreferences;
import jp.evvetro.android.storage.PreferenceUtils;

/**
 * Receives the fused location updates (the 5-minute updates and the short burst of an inside
 * push) and the beacon alarms. Each location fix is added to the location history and
 * broadcast as jp.evvetro.location.android.PP_LOCATION_ACTION.
 */
public class PPScheduleReceiver extends BroadcastReceiver {

    /**
     * Actions that handle reacts to; any other action reaches the default branch and does nothing.
     */
    public static final String ACTION_LOCATION_CHANGED = "jp.pp.android.location.changed";
    public static final String ACTION_INSIDE_LOCATION_CHANGED = "jp.pp.android.inside.location.changed";
    public static final String ACTION_BEACON_HEARTBEAT = "jp.pp.android.beacon.heartbeat";
    public static final String ACTION_BEACON_DEPART = "jp.pp.android.beacon.depart";

    /**
     * Action and extra key of the broadcast that sendLocation sends; the extra holds one fix as a
     * JSON string.
     */
    public static final String ACTION_PP_LOCATION = "jp.evvetro.location.android.PP_LOCATION_ACTION";
    public static final String EXTRA_PP_LOCATION_DATA = "pp_location_data";

    /** locationType of the broadcast: 1 = regular interval, 2 = geo area. */
    private static final int LOCATION_TYPE_INTERVAL = 1;
    private static final int LOCATION_TYPE_GEO_AREA = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning early matters here, because a switch on a null String throws in handle.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        final String action = intent.getAction();
        // Only the action and this result reach the posted runnable, so the result is extracted
        // now; an intent without location data gives null.
        final LocationResult result = LocationResult.hasResult(intent) ? LocationResult.extractResult(intent) : null;
        // goAsync keeps the broadcast alive after onReceive returns, until pending.finish runs in
        // the posted runnable.
        final PendingResult pending = goAsync();
        MainHandlerThreadTask.getInstance(appContext).postMain(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(appContext, action, result);
                } catch (Exception e) {
                    e.getLocalizedMessage();
                } finally {
                    // finish sits in finally so the broadcast is released even when handle throws;
                    // the catch above keeps that exception from escaping the handler thread.
                    pending.finish();
                }
            }
        });
    }

    private static void handle(Context context, String action, LocationResult result) {
        switch (action) {
            // A batched update can carry several fixes; each is stored and broadcast with
            // locationType 1, in the order getLocations gives them.
            case ACTION_LOCATION_CHANGED:
                if (result != null) {
                    for (Location location : result.getLocations()) {
                        addLocationHistory(context, location);
                        sendLocation(context, location, LOCATION_TYPE_INTERVAL);
                    }
                }
                break;
            case ACTION_INSIDE_LOCATION_CHANGED:
                // Only the last fix is used. With no result or no fix, nothing happens and the
                // burst is not stopped here.
                Location location = result == null ? null : result.getLastLocation();
                if (location != null) {
                    // One fix answers the push: the burst stops and the areas are checked.
                    PushLocationManager manager = PushLocationManager.getInstance();
                    RequestParams params = manager.getCallback();
                    manager.stopLocationUpdates(context);
                    GeoAreaTask.pushInside(context, params, location);
                    sendLocation(context, location, LOCATION_TYPE_GEO_AREA);
                }
                break;
            case ACTION_BEACON_HEARTBEAT:
                BeaconController.getInstance().resume(context);
                break;
            case ACTION_BEACON_DEPART:
                // The flag is cleared before the flush. A new depart alarm is scheduled only when
                // sessions still exist after the flush.
                AlarmLogStore.setBeaconDepartAlarmFlag(context, false);
                BeaconScanner.flushVisits(context);
                if (!BeaconScanner.hasNoSessions(context)) {
                    AlarmTaskLauncher.scheduleBeaconDepartAlarm(context);
                }
                break;
            default:
                break;
        }
    }

    /**
     * History entries are "lat_lon_accuracy_time" (time in seconds), joined by "|"; EventSender
     * sends and clears them.
     */
    private static void addLocationHistory(Context context, Location location) {
        // Example: latitude 35.68, longitude 139.76, accuracy 12.0 and time 1600000000123 ms give
        // "35.68_139.76_12.0_1600000000".
        String entry = location.getLatitude() + "_" + location.getLongitude() + "_"
                + location.getAccuracy() + "_" + (location.getTime() / 1000L);
        String history = LogsPreferences.getDetailLocationHistory(context);
        // With no stored history the entry is stored alone; otherwise it is appended after a "|".
        // The log-created time is then set to now.
        PreferenceUtils.putString(context, "pp_logs_data", "detail_location_history_key",
                TextUtils.isEmpty(history) ? entry : history + "|" + entry);
        LogsPreferences.setLocationLogCreated(context, System.currentTimeMillis());
    }

    private static void sendLocation(Context context, Location location, int locationType) {
        try {
            JSONObject json = new JSONObject();
            json.put("lat", String.valueOf(location.getLatitude()));
            json.put("lon", String.valueOf(location.getLongitude()));
            // gTime is the fix time as 17 digits, from year to milliseconds, in the default time
            // zone; Locale.US keeps the digits ASCII.
            json.put("gTime", new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(location.getTime())));
            json.put("locationType", locationType);
            // Speed, altitude, bearing and accuracy are put only when the fix has them, so
            // receivers must treat those keys as optional. The numbers are sent as strings.
            if (location.hasSpeed()) {
                json.put("spd", String.valueOf(location.getSpeed()));
            }
            if (location.hasAltitude()) {
                json.put("high", String.valueOf(location.getAltitude()));
            }
            if (location.hasBearing()) {
                json.put("direct", String.valueOf(location.getBearing()));
            }
            if (location.hasAccuracy()) {
                json.put("accH", String.valueOf(location.getAccuracy()));
            }
            // ALog reads "GPS", "Network" or "Wi-Fi" (LogIOFormatter.formatPositionMeasureMode)
            json.put("prv", LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? "GPS" : "Network");
            // timestamp carries the raw fix time in milliseconds, next to the formatted gTime.
            json.put("timestamp", location.getTime());
            Intent intent = new Intent(ACTION_PP_LOCATION);
            // setPackage limits delivery to receivers in this app's own package.
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_PP_LOCATION_DATA, json.toString());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }
}
