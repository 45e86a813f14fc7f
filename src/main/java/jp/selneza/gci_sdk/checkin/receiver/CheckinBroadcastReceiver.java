/*
 * Base receiver for check-in result broadcasts: subclasses supply onReceive, and register
 * subscribes the instance through LocalBroadcastManager to eight actions, each the app's package
 * name plus a fixed suffix, so only in-process local broadcasts reach it.
 */
package jp.selneza.gci_sdk.checkin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * チェックイン成功・失敗通知管理のレシーバー
 */
public abstract class CheckinBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so one flag covers every instance that shares this field; once it is true, later
     * register calls return without registering, and this class never sets it back to false.
     */
    public static boolean isRegistered = false;

    /**
     * レシーバーの登録
     *
     * @param context コンテキスト
     */
    public void register(final Context context) {
        if (isRegistered) {
            return;
        }

        String pkgName = context.getPackageName();

        IntentFilter filter = new IntentFilter();
        filter.addAction(pkgName + ".CAPTURED_BEACON");
        filter.addAction(pkgName + ".GET_CHECKIN_RIGHTS");
        filter.addAction(pkgName + ".GCI_ERROR");
        filter.addAction(pkgName + ".GEOFENCE_MESSAGE");
        filter.addAction(pkgName + ".GCI_NFC_CHECKIN_SUCCESS");
        filter.addAction(pkgName + ".GCI_NFC_CHECKIN_FAILURE");
        filter.addAction(pkgName + ".GCI_QR_CODE_CHECKIN_SUCCESS");
        filter.addAction(pkgName + ".GCI_QR_CODE_CHECKIN_FAILURE");

        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        isRegistered = true;
    }
}
