package jp.evvetro.android.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import java.util.Arrays;
import java.util.List;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.control.sender.BeaconBroadcaster;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.store.BeaconDataStore;
import stubserver.PpRequestsRoutes;
import stubserver.StubServer;

/**
 * The scan that BeaconController starts at the SDK start, with the lists it fetched: a PP beacon's frame
 * (too short to decrypt here) goes to beacon auth and arrives, an unknown PP frame does not, a listed iBeacon
 * arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncManagerTest {

    // flags, then the Apple iBeacon data: uuid e2c56db5-dffb-48d2-b060-d0f5a71096e0, major 1, minor 1
    private static final byte[] GATE = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15,
            (byte) 0xe2, (byte) 0xc5, 0x6d, (byte) 0xb5, (byte) 0xdf, (byte) 0xfb, 0x48, (byte) 0xd2,
            (byte) 0xb0, 0x60, (byte) 0xd0, (byte) 0xf5, (byte) 0xa7, 0x10, (byte) 0x96, (byte) 0xe0,
            0x00, 0x01, 0x00, 0x01, (byte) 0xc5};

    /** flags, service uuid 0x180F, and its 20 bytes of service data beginning with the given four. */
    private static byte[] ppFrame(int b0, int b1, int b2, int b3) {
        return Arrays.copyOf(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, 0x0f, 0x18, 0x17, 0x16, 0x0f, 0x18,
                (byte) b0, (byte) b1, (byte) b2, (byte) b3}, 31);
    }

    @Test
    public void aPpBeaconIsAuthenticatedAndArrivesAnUnknownOneDoesNot() throws Exception {
        StubServer.start();
        PpRequestsRoutes.reset();
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.newWorkers();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        List<Intent> events = SdkTestSupport.catchBroadcasts(app, BeaconBroadcaster.ACTION_BEACON);

        // the SDK start starts BeaconController, which fetches the beacon lists and starts the scan
        PPSDKManager.serviceStartWithAppId(app, "pp-test-app", new PPSDKManagerListener() {
            public void onSuccessStart() { }
            public void onFailureStart(int errorCode) { }
        });
        SdkTestSupport.await(() -> PermissionPreferences.isBeaconStarted(app));
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        for (byte[] frame : new byte[][]{ppFrame(0x0a, 0x0b, 0x0c, 0x0d), ppFrame(0xa1, 0xb2, 0xc3, 0xd4), GATE}) {
            ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                    ClassParameter.from(byte[].class, frame));
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -60, 0L));
        }
        SdkTestSupport.await(() -> events.size() == 2);

        List<String> arrived = new ArrayList<>();
        for (Intent event : events) {
            arrived.add(event.getStringExtra("pp_beacon_status") + " " + event.getStringExtra("pp_beacon_id"));
        }
        assertEquals("[arrive PP0001, arrive e2c56db5-dffb-48d2-b060-d0f5a71096e0_1_1]", arrived.toString());
        // beacon auth answered for PP0001, and its reply was saved beside the two listed PP beacons
        assertEquals(3, BeaconDataStore.countBeaconData(app));
        DeviceSyncManager.getInstance().stopScan();
    }
}
