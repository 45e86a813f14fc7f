package jp.evvetro.android;

import java.util.List;

import jp.evvetro.android.notification.NotificationItem;

/**
 * Told the result of a tag notification: the notices handed to the app as data, or the error code
 * of a failure.
 */
public interface PPNotificationListener {

    void onAppData(List<NotificationItem> items);

    void onFailureNotice(int errorCode);
}
