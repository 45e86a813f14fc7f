/*
 * Delivers failure codes and app data to a PPNotificationListener on the main looper. The static
 * sListener remembers the last non-null listener passed to the one-argument constructor, and the
 * no-argument constructor reuses it; both notify methods do nothing when this instance's listener
 * is null.
 */
package jp.evvetro.android.control.sender;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.notification.NotificationItem;

/**
 * Tells the app's notification listener on the main thread. The listener given last is kept, so
 * the no-argument form reaches the listener of the latest tag notification.
 */
public final class NotificationListenerSender {

    /**
     * Process-wide, replaced by each non-null listener given to the constructor and never cleared
     * here.
     */
    private static PPNotificationListener sListener;

    private final PPNotificationListener listener;

    public NotificationListenerSender(PPNotificationListener listener) {
        // A null argument leaves the remembered listener in place, yet this instance keeps null
        // and so stays silent.
        if (listener != null) {
            sListener = listener;
        }
        this.listener = listener;
    }

    public NotificationListenerSender() {
        // Read once at construction; a listener remembered later does not reach this instance.
        this.listener = sListener;
    }

    public void notifyFailureNotice(final int errorCode) {
        final PPNotificationListener l = listener;
        if (l == null) {
            return;
        }
        // Posted to the main looper so the app's callback runs on the main thread whatever thread
        // calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onFailureNotice(errorCode);
            }
        });
    }

    public void notifyAppData(final List<NotificationItem> items) {
        final PPNotificationListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The list is passed on as given, so changes made to it before the post runs are
                // seen by the listener.
                l.onAppData(items);
            }
        });
    }
}
