package jp.evvetro.android.control.sender;

import android.os.Handler;
import android.os.Looper;

import jp.evvetro.android.PPSDKManagerListener;

/**
 * Tells the app's start listener on the main thread. The listener given last is kept, so the
 * no-argument form reaches the listener of the latest start.
 */
public final class SdkManagerListenerSender {

    private static PPSDKManagerListener sListener;

    private final PPSDKManagerListener listener;

    public SdkManagerListenerSender(PPSDKManagerListener listener) {
        if (listener != null) {
            sListener = listener;
        }
        this.listener = listener;
    }

    public SdkManagerListenerSender() {
        this.listener = sListener;
    }

    public void notifySuccessStart() {
        final PPSDKManagerListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onSuccessStart();
            }
        });
    }

    public void notifyFailureStart(final int errorCode) {
        final PPSDKManagerListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onFailureStart(errorCode);
            }
        });
    }
}
