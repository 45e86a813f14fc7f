/*
 * Drives BeaconLocationManager through Robolectric's Bluetooth shadow. A listener records each
 * callback as a string, and the test starts monitoring and ranging one UUID region. It then takes
 * the LE scan callback the manager registered and feeds it hand-built iBeacon records. SystemClock
 * is moved forward so the manager's timeouts fire, and the recorded order shows Outside with no
 * beacon, enter and Inside after a matching record, and exit and Outside after silence.
 */
package jp.selnerex.android.ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** B1: scan records fed to the Bluetooth LE scanner become region and ranging callbacks. */
@RunWith(RobolectricTestRunner.class)
public class BeaconLocationManagerTest {
    private static final UUID UUID_1 = UUID.fromString("00000000-c892-1001-b000-001c4d224779");
    /**
     * CopyOnWriteArrayList lets listener callbacks append while the test iterates or prints the
     * list, without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Collects every beacon handed to notifyRangeBeaconsInRegion; these are checked after the
     * enter.
     */
    private final List<Beacon> ranged = new CopyOnWriteArrayList<>();

    /** An iBeacon advertisement (flags, Apple manufacturer data), zero-padded to 62 bytes as the legacy scan gives it. */
    private static byte[] iBeacon(UUID uuid, int major, int minor) {
        ByteBuffer b = ByteBuffer.allocate(62);
        // Nine header bytes, then 16 UUID bytes, two for major, two for minor and one more byte:
        // 30 bytes are used and the remaining 32 stay zero.
        b.put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        // ByteBuffer writes big-endian by default, so the UUID's bytes appear in the same order as
        // in its string form.
        b.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // The (short) casts keep only the low 16 bits, so major 1 and minor 2 are written as 00 01
        // and 00 02.
        b.putShort((short) major).putShort((short) minor).put((byte) -59);
        return b.array();
    }

    /** Waits while the scanner's clock (SystemClock) moves on by step ms at a time. */
    private static void await(long step, BooleanSupplier condition) throws InterruptedException {
        // Runs at most 1000 rounds, each with 10 ms of real time. With step 20 that is up to 20 s
        // of scanner time, and with step 200 up to 200 s.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            SystemClock.sleep(step);
        }
        // Fails the test if the condition never held within those rounds.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void scanRecordsBecomeEnterRangeAndExit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);

        BeaconLocationManager manager = new BeaconLocationManager(app);
        manager.setListener(new BeaconLocationListener() {
            public void notifyRangeBeaconsInRegion(BeaconLocationManager m, ArrayList<Beacon> beacons, BeaconRegion region) {
                ranged.addAll(beacons);
            }
            public void failedRangingBeaconsInRegion(BeaconLocationManager m, BeaconRegion region, BeaconLocationManager.Error error) {
                events.add("rangingFailed");
            }
            public void failedMonitoringForRegion(BeaconLocationManager m, BeaconRegion region, BeaconLocationManager.Error error) {
                events.add("monitoringFailed");
            }
            public void notifyStartedMonitoringForRegion(BeaconLocationManager m, BeaconRegion region) {
                events.add("started");
            }
            public void notifyEnterRegion(BeaconLocationManager m, BeaconRegion region) {
                events.add("enter");
            }
            public void notifyExitRegion(BeaconLocationManager m, BeaconRegion region) {
                events.add("exit");
            }
            public void notifyDeterminedStateForRegion(BeaconLocationManager m, BeaconRegion.RegionState state, BeaconRegion region) {
                events.add(state.name());
            }
        });
        BeaconRegion region = new BeaconRegion(UUID_1, "shop");
        manager.startMonitoringForRegion(region);
        manager.startRangingBeaconsInRegion(region);
        // Step 0 leaves the clock still while waiting for the manager to register its LE scan
        // callback with the shadow adapter.
        await(0, () -> !shadowAdapter.getLeScanCallbacks().isEmpty());
        // Records passed to this callback reach the manager as if the adapter had scanned them.
        BluetoothAdapter.LeScanCallback callback = shadowAdapter.getLeScanCallbacks().iterator().next();

        // no beacon within the state timeout: outside
        await(20, () -> events.contains("Outside"));
        // Only the start notice and the Outside state appear; nothing else fired before any record
        // arrived.
        assertEquals("[started, Outside]", events.toString());

        // a beacon of another UUID is not in the region; one of its UUID enters it and is ranged
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:00"), -70, iBeacon(UUID.randomUUID(), 1, 1));
        // Only this record, with UUID_1, major 1 and minor 2, belongs to the region; the record
        // before it carries a random UUID.
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, iBeacon(UUID_1, 1, 2));
        await(20, () -> events.contains("enter") && !ranged.isEmpty());
        // enter is followed by the Inside state, and nothing was recorded for the foreign beacon.
        assertEquals("[started, Outside, enter, Inside]", events.toString());
        // Each ranged beacon must be the UUID_1 one, which shows the random-UUID record never
        // reached ranging.
        for (Beacon b : ranged) {
            assertEquals(UUID_1, b.getUuid());
            assertEquals(1, b.getMajor());
            assertEquals(2, b.getMinor());
        }

        // no beacon for longer than the monitoring timeout: exit
        await(200, () -> events.contains("exit"));
        // With no further records, the 200 ms steps pass the monitoring timeout, which gives exit
        // and then the Outside state.
        assertEquals("[started, Outside, enter, Inside, exit, Outside]", events.toString());
    }
}
