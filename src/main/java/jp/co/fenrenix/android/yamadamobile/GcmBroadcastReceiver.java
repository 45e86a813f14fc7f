/*
 * Hands each received push intent to GcmIntentService while holding a wake lock.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * プッシュ通知の受信
 * 端末をスリープさせずに GcmIntentService へ渡す (GcmIntentService が completeWakefulIntent で解放する).
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The component name points at the service inside this package, so the intent reaches only
        // GcmIntentService.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
