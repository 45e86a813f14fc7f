/*
 * Drives Wi-Fi detection: startWifiScan refreshes the Wi-Fi list through S3Manager, registers one
 * scan-results receiver on the application context, sets the Wi-Fi start flag, sends the start
 * event and requests a scan. Each scan-results broadcast is moved onto the notification queue of
 * MainHandlerThreadTask, where onScanResults passes every result's BSSID to
 * NotificationController.sendByMac, provided PermissionPreferences reports Wi-Fi as started.
 * stopWifiScan unregisters the receiver and clears the Wi-Fi start flag. The receiver field is
 * shared between start and stop and guarded by the instance lock.
 */
package jp.evvetro.android.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.s3.S3Manager;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.tasks.MainHandlerThreadTask;
import jp.evvetro.android.util.WifiScanUtil;

/**
 * Wi-Fi detection: each scan result's BSSID is looked up as a place, and the place's tags are
 * sent as notices (NotificationController.sendByMac).
 */
public final class WifiScanController {

    private static WifiScanController instance;

    private BroadcastReceiver receiver;

    private WifiScanController() {
    }

    public static synchronized WifiScanController getInstance() {
        if (instance == null) {
            instance = new WifiScanController();
        }
        return instance;
    }

    public synchronized void startWifiScan(Context context) {
        final Context appContext = context.getApplicationContext();
        S3Manager.getInstance(appContext).updateWifi();
        // The receiver is made only once; repeated start calls still refresh the list, resend the
        // start event and request a scan, but do not register a second receiver.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // The broadcast only schedules the work; reading results and sending notices
                    // run on the notification queue.
                    MainHandlerThreadTask.getInstance(appContext).postNotification(new Runnable() {
                        @Override
                        public void run() {
                            onScanResults(appContext);
                        }
                    });
                }
            };
            // Registered on the application context so stopWifiScan, which unregisters through
            // getApplicationContext, uses the same context.
            appContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        PreferenceUtils.putBoolean(appContext, "pp_permission_data", "pp_wifi_start_flag", true);
        EventSender.sendWifiServiceStart(appContext);
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // This only requests a scan; its results arrive later through the receiver's
            // broadcast.
            wm.startScan();
        }
    }

    public synchronized void stopWifiScan(Context context) {
        if (receiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                // A failed unregister is swallowed; the field is still cleared, so the next start
                // registers a new receiver.
                e.getLocalizedMessage();
            }
            receiver = null;
        }
        PermissionPreferences.clearWifiStartFlag(context);
    }

    private static void onScanResults(Context context) {
        if (!PermissionPreferences.isWifiStarted(context)) {
            return;
        }
        List<ScanResult> results = WifiScanUtil.getWifiScanResults(context);
        // Null results mean there is nothing to look up this round.
        if (results == null) {
            return;
        }
        for (ScanResult result : results) {
            // Each result has its own try so one failing lookup does not skip the remaining
            // BSSIDs.
            try {
                NotificationController.getInstance().sendByMac(context, result.BSSID, null);
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }
    }
}
