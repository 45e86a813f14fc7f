/*
 * Starts and stops beacon scanning for the SDK. It guards on a persisted start flag, a PackageUtil
 * Android version check and two Bluetooth manifest permissions. start refreshes beacon data
 * through S3Manager and asks AlarmTaskLauncher to schedule the scan. On success it sends a
 * service-start event and sets "pp_beacon_start_flag"; on failure it clears that flag. stop and
 * resume read the same preferences, so repeated calls do nothing. resume reschedules the scan only
 * while the service-started preference is set, and otherwise tears the scan down.
 */
package jp.evvetro.android.control;

import android.content.Context;

import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.s3.S3Manager;
import jp.evvetro.android.tasks.AlarmTaskLauncher;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.PreferenceUtils;

public final class BeaconController {

    private static BeaconController instance;

    private BeaconController() {
    }

    public static synchronized BeaconController getInstance() {
        if (instance == null) {
            instance = new BeaconController();
        }
        return instance;
    }

    /**
     * Returns the PackageUtil version check, or false when that check throws, so a failing check
     * turns beacon work off instead of propagating.
     */
    private static boolean isBluetoothAvailable() {
        boolean available = false;
        try {
            available = PackageUtil.isAndroidAtLeast443();
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return available;
    }

    /**
     * BLUETOOTH_ADMIN and BLUETOOTH must both be declared in the manifest; a missing one becomes a
     * SecurityException that start and resume turn into a silent return.
     */
    private static void checkBluetoothPermissions(Context context) {
        if (PackageUtil.hasManifestPermission(context, "android.permission.BLUETOOTH_ADMIN")
                && PackageUtil.hasManifestPermission(context, "android.permission.BLUETOOTH")) {
            return;
        }
        throw new SecurityException();
    }

    /**
     * Stops the scheduled scan and clears the start flag together, so the persisted flag does not
     * claim a scan that was cancelled here.
     */
    private static void cleanUpBeacon(Context context) {
        AlarmTaskLauncher.stopBeaconScan(context);
        PermissionPreferences.clearBeaconStartFlag(context);
    }

    public final void start(Context context) {
        if (context == null) {
            return;
        }
        // The persisted flag set below makes a second start return here, before rescheduling or
        // resending the start event.
        if (PermissionPreferences.isBeaconStarted(context)) {
            return;
        }
        if (!isBluetoothAvailable()) {
            return;
        }
        try {
            checkBluetoothPermissions(context);
        } catch (Exception ex) {
            return;
        }

        S3Manager.getInstance(context).updateBeacons();
        // The flag is written only when the scan launch reports success; otherwise it is cleared,
        // so a later start call retries.
        if (AlarmTaskLauncher.startBeaconScan(context)) {
            EventSender.sendServiceStart(context);
            PreferenceUtils.putBoolean(
                    context, "pp_permission_data", "pp_beacon_start_flag", true);
        } else {
            PermissionPreferences.clearBeaconStartFlag(context);
        }
    }

    public final void stop(Context context) {
        if (context == null) {
            return;
        }
        // Cleanup runs only after a successful start has set the flag.
        if (!PermissionPreferences.isBeaconStarted(context)) {
            return;
        }
        cleanUpBeacon(context);
    }

    public final void resume(Context context) {
        // resume is gated on the beacon-permission preference, not on the beacon start flag that
        // start checks.
        if (!PermissionPreferences.isStartPermissionsBeacon(context)) {
            return;
        }
        if (!isBluetoothAvailable()) {
            return;
        }
        try {
            checkBluetoothPermissions(context);
        } catch (SecurityException ex) {
            return;
        }

        // Reschedules only while the service-started preference holds; otherwise it stops the scan
        // and clears the flag. Unlike start, it neither refreshes beacon data nor sends an event.
        if (PermissionPreferences.isServiceStarted(context)) {
            AlarmTaskLauncher.startBeaconScan(context);
        } else {
            cleanUpBeacon(context);
        }
    }
}
