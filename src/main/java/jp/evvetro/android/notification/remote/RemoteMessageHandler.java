/*
 * Turns a data message into a status-bar notification of type "time" when notifications are
 * enabled and the four required keys are present; otherwise, or on any exception, it does nothing.
 */
package jp.evvetro.android.notification.remote;

import android.content.Context;

import java.util.Map;

import jp.evvetro.android.notification.NotificationBarSender;
import jp.evvetro.android.notification.NotificationItem;
import jp.evvetro.android.storage.SettingsPrefs;

public final class RemoteMessageHandler {
    /**
     * Copies the four fields by key; an exception while setting them is swallowed and the partly
     * filled item is still returned.
     */
    private static NotificationItem buildNotice(Map<String, String> data) {
        NotificationItem item = new NotificationItem();
        try {
            item.setNoticeId(data.get("pp2_asns_notice_id"));
            item.setTitle(data.get("title"));
            item.setMessage(data.get("message"));
            item.setUrl(data.get("url"));
        } catch (Exception ex) {
            ex.getMessage();
        }

        return item;
    }

    public void handleTimeMessage(final Context context, final Map<String, String> data) {
        // 通知が有効でない場合は処理しない
        if (!SettingsPrefs.isActiveNotification(context)) {
            return;
        }

        try {
            if (data.size() > 0) {
                // containsKey only checks presence, so a key mapped to null still passes and
                // buildNotice copies that null into the item.
                final boolean hasAllKeys =
                        data.containsKey("pp2_asns_notice_id") &&
                                data.containsKey("title") &&
                                data.containsKey("message") &&
                                data.containsKey("url");
                if (hasAllKeys) {
                    NotificationBarSender.send(context, buildNotice(data), "time", null, null);
                }
            }
        } catch (Exception ex) {
            new StringBuilder()
                    .append("##### [handleTimeRemoteMessage] ")
                    .append(ex.getLocalizedMessage());
        }
    }
}
