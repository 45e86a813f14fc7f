/*
 * Reports whether the beacon scan is running, by asking the DeviceSyncManager singleton whether it
 * is scanning.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import jp.evvetro.android.beacon.service.DeviceSyncManager;

/**
 * Whether the beacon scan is running.
 */
public final class ServiceStatus {

    private ServiceStatus() {
    }

    public static boolean isActive(Context context) {
        return DeviceSyncManager.getInstance().isScanning();
    }
}
