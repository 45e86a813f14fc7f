/*
 * Runs a single process-wide Bluetooth LE scan in low-power mode and hands each received
 * advertisement, with its signal strength, to BeaconScanner.processAdvertisement on the beacon
 * queue of MainHandlerThreadTask rather than on the scan callback's thread. The scanner and
 * callback fields are set together by startScan and cleared together by stopScan, and isScanning
 * reads the callback, so all methods that touch them are synchronized on the one instance.
 * startScan always stops any earlier scan first, so calling it again restarts the scan rather than
 * adding a second one.
 */
package jp.evvetro.android.beacon.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import jp.evvetro.android.tasks.BeaconScanner;
import jp.evvetro.android.tasks.MainHandlerThreadTask;

/**
 * BLE スキャン。受信したアドバタイズを BeaconScanner に渡す。
 */
public final class DeviceSyncManager {

    private static DeviceSyncManager instance;

    private BluetoothLeScanner scanner;
    private ScanCallback callback;

    private DeviceSyncManager() {
    }

    public static synchronized DeviceSyncManager getInstance() {
        if (instance == null) {
            instance = new DeviceSyncManager();
        }
        return instance;
    }

    /**
     * Restarts the scan; false when Bluetooth is off or missing.
     */
    public synchronized boolean startScan(final Context context) {
        // Stopping first keeps at most one callback registered; if Bluetooth turns out to be
        // unavailable below, the manager is left not scanning.
        stopScan();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return false;
        }
        // The application context is captured because the callback and the posted tasks outlive
        // this call and should not hold the caller's context.
        final Context appContext = context.getApplicationContext();
        callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // Without a scan record there are no advertisement bytes to parse, so the result
                // is ignored.
                if (result.getScanRecord() == null) {
                    return;
                }
                // The bytes and rssi are read here on the callback thread and handed to the posted
                // task as finals.
                final byte[] advert = result.getScanRecord().getBytes();
                final int rssi = result.getRssi();
                MainHandlerThreadTask.getInstance(appContext).postBeacon(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BeaconScanner.processAdvertisement(appContext, advert, rssi);
                        } catch (Exception e) {
                            // Exceptions from parsing one advertisement are caught and logged here
                            // so they do not escape the posted task.
                            Log.e("DeviceSyncManager", "processAdvertisement failed", e);
                        }
                    }
                });
            }
        };
        scanner = adapter.getBluetoothLeScanner();
        // A null filter list reports every advertisement in range; picking out beacon frames is
        // left to BeaconScanner.
        scanner.startScan(null, new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), callback);
        return true;
    }

    public synchronized void stopScan() {
        if (scanner != null && callback != null) {
            try {
                scanner.stopScan(callback);
            } catch (Exception e) {
                // A failing stopScan is swallowed; the fields are cleared below either way, so
                // isScanning reports false afterwards.
                e.getLocalizedMessage();
            }
        }
        scanner = null;
        callback = null;
    }

    /**
     * True from a successful startScan until the next stopScan, whether or not any result has
     * arrived.
     */
    public synchronized boolean isScanning() {
        return callback != null;
    }
}
