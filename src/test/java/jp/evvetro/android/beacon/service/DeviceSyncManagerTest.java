package jp.evvetro.android.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.control.sender.BeaconBroadcaster;
import jp.evvetro.android.data.model.BeaconData;
import jp.evvetro.android.store.BeaconStore;

/** P6: an advertisement of a listed iBeacon, seen by the BLE scan, arrives. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncManagerTest {

    // flags, then the Apple iBeacon data: uuid e2c56db5-dffb-48d2-b060-d0f5a71096e0, major 1, minor 1
    private static final byte[] GATE = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15,
            (byte) 0xe2, (byte) 0xc5, 0x6d, (byte) 0xb5, (byte) 0xdf, (byte) 0xfb, 0x48, (byte) 0xd2,
            (byte) 0xb0, 0x60, (byte) 0xd0, (byte) 0xf5, (byte) 0xa7, 0x10, (byte) 0x96, (byte) 0xe0,
            0x00, 0x01, 0x00, 0x01, (byte) 0xc5};

    @Test
    public void aListedBeaconArrives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.markStarted(app);
        BeaconData gate = new BeaconData();
        gate.uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
        gate.major = 1;
        gate.minor = 1;
        gate.beaconName = "Gate";
        gate.tags = new ArrayList<>();
        BeaconStore.saveBeacons(app, Collections.singletonList(gate));
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        List<Intent> events = SdkTestSupport.catchBroadcasts(app, BeaconBroadcaster.ACTION_BEACON);

        assertTrue(DeviceSyncManager.getInstance().startScan(app));
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, GATE));
        callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -60, 0L));
        SdkTestSupport.await(() -> events.size() == 1);

        assertEquals("arrive", events.get(0).getStringExtra("pp_beacon_status"));
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0_1_1", events.get(0).getStringExtra("pp_beacon_id"));
        DeviceSyncManager.getInstance().stopScan();
    }
}
