package jp.evvetro.android.control.sender;

import android.os.Handler;
import android.os.Looper;

import jp.evvetro.android.PPSDKClickUserAppNotificationListener;

/**
 * Tells the app's click listener of a failure on the main thread; a null listener is skipped.
 */
public final class ClickNotificationSender {

    private ClickNotificationSender() {
    }

    public static void notifyFailure(final int errorCode, final PPSDKClickUserAppNotificationListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(errorCode);
            }
        });
    }
}
