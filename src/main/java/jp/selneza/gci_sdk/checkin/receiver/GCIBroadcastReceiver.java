/*
 * Reacts to system broadcasts to keep the check-in service in step with device state: a reboot or
 * app upgrade starts it, Bluetooth or location turning off stops scanning, and turning them back
 * on restarts it only when the stored run flag is set. Every action is ignored while no user_id
 * preference is stored, and that stored id is what startService receives. register attaches a
 * fresh instance to the application context for four system actions, guarded by its own static
 * flag.
 */
package jp.selneza.gci_sdk.checkin.receiver;

import sdk.core.lib.common.CheckinHelper;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import jp.selneza.gci_sdk.checkin.GCI;

/**
 * GCIレシーバー
 */
public class GCIBroadcastReceiver extends CheckinBroadcastReceiver {

    /**
     * Hides the parent's static flag, so registering this receiver and registering a
     * CheckinBroadcastReceiver for local broadcasts are tracked separately.
     */
    public static boolean isRegistered = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Without a stored user id nothing can be started, so every action, boot included, is
        // dropped here.
        String cuid = CheckinHelper.getPreference(context, "user_id");
        if (cuid == null) {
            return;
        }
        boolean isRun = CheckinHelper.getBoolean(context, "run");
        switch (action) {
            // 端末の再起動
            case Intent.ACTION_BOOT_COMPLETED:
                // アプリのアップグレード
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // Starts the service without consulting the run flag, unlike the Bluetooth and
                // location branches.
                GCI.startService(context, cuid);
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                final Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                // A bundle without EXTRA_STATE reads as 0, which matches neither case and falls to
                // default.
                switch (extras.getInt(BluetoothAdapter.EXTRA_STATE)) {
                    case BluetoothAdapter.STATE_ON:
                        if (isRun) {
                            GCI.startService(context, cuid);
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // Turning off stops scanning whatever the run flag says; intermediate
                        // states such as turning on or turning off are ignored.
                        GCI.stopScanWithoutBreakingFlag(context);
                        break;
                    default:
                        break;
                }
                break;
            case LocationManager.PROVIDERS_CHANGED_ACTION: {
                boolean isLocationEnable;
                boolean isSufficientPermission;
                // Before KitKat, location counts as on when the allowed-providers list is
                // non-empty; from KitKat the location mode is read and anything but
                // LOCATION_MODE_OFF counts as on, while a missing setting leaves status at off.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    String providers =
                            Settings.Secure.getString(
                                    context.getContentResolver(),
                                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    isLocationEnable = !TextUtils.isEmpty(providers);
                } else {
                    int status = Settings.Secure.LOCATION_MODE_OFF;
                    try {
                        status = Settings.Secure.getInt(
                                context.getContentResolver(),
                                Settings.Secure.LOCATION_MODE
                        );
                    } catch (Settings.SettingNotFoundException ignored) {
                    }
                    // ロケーション取得Off以外なら有効
                    isLocationEnable = status != Settings.Secure.LOCATION_MODE_OFF;
                }
                if (!isLocationEnable) {
                    GCI.stopScanWithoutBreakingFlag(context);
                    return;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionFlag =
                            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    isSufficientPermission = PackageManager.PERMISSION_GRANTED == permissionFlag;
                } else {
                    isSufficientPermission = true;
                }
                if (!isSufficientPermission) {
                    GCI.stopScanWithoutBreakingFlag(context);
                    return;
                } else if (!isRun) {
                    return;
                }
                GCI.startService(context, cuid);
                break;
            }
            default:
                break;
        }
    }

    /**
     * レシーバ登録
     *
     * @param context コンテキスト
     */
    @Override
    public void register(final Context context) {
        if (isRegistered) {
            return;
        }

        // Only these four system actions are delivered to the new instance; any other action would
        // reach onReceive's default branch and be ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);

        // Registers a new instance with the application context, not this one, so system
        // broadcasts reach it.
        GCIBroadcastReceiver bluetoothReceiver = new GCIBroadcastReceiver();
        context.getApplicationContext().registerReceiver(bluetoothReceiver, filter);

        isRegistered = true;
    }
}
