/*
 * Sends system broadcasts to the manifest-declared receiver and reads back which service
 * Robolectric recorded as started or stopped. Boot and Bluetooth on start BeaconScanService.
 * Bluetooth off, location off and location without permission stop it. The stored run flag decides
 * whether Bluetooth coming on starts it again.
 */
package jp.selneza.gci_sdk.checkin.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.selneza.gci_sdk.checkin.service.BeaconScanService;
import sdk.core.lib.common.CheckinHelper;

/** Scanning follows boot, Bluetooth and location broadcasts, as the system sends them to the manifest receiver. */
@RunWith(RobolectricTestRunner.class)
public class GCIBroadcastReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A stored user id is present for every broadcast; run is set per test.
        CheckinHelper.setPreference(app, "user_id", "user-1");
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper lets the receiver handle the broadcast before the caller checks
        // services.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String started() {
        // Takes the next recorded start off Robolectric's list, so each call sees a new entry or
        // null.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String stopped() {
        Intent intent = shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void scanningFollowsSystemEvents() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BeaconScanService.class.getName(), started());

        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Bluetooth off stops scanning but leaves run true, which lets STATE_ON start it again.
        assertEquals(BeaconScanService.class.getName(), stopped());
        assertEquals(true, CheckinHelper.getBoolean(app, "run"));

        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(BeaconScanService.class.getName(), started());
    }

    @Test
    public void locationChangesStopOrRestartScanning() {
        CheckinHelper.setBoolean(app, "run", true);
        // LOCATION_MODE_OFF makes the providers-changed broadcast stop scanning.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(BeaconScanService.class.getName(), stopped());

        // location on but no permission: stopped again
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Location is on but ACCESS_FINE_LOCATION is not granted yet, so the receiver still stops
        // the service.
        send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(BeaconScanService.class.getName(), stopped());

        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // With location on and the permission granted, the same broadcast now starts scanning.
        send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(BeaconScanService.class.getName(), started());

        // not running: Bluetooth coming on starts nothing
        CheckinHelper.setBoolean(app, "run", false);
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // With run false, Bluetooth on starts no service, so nothing is recorded.
        assertNull(started());
    }
}
