package jp.evvetro.android.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed notice list: the app frequency config item first, then the notices.
 */
public class NoticeListResult {

    private List<NotificationItem> items = new ArrayList<NotificationItem>();
    private boolean hasCondition;

    public List<NotificationItem> getNotificationList() {
        return items;
    }

    public void setItems(List<NotificationItem> items) {
        this.items = items;
    }

    /**
     * true when a conditional notice list was present, so the user's info is needed to match it
     */
    public boolean isUserInfoRequired() {
        return hasCondition;
    }

    public void setHasCondition(boolean hasCondition) {
        this.hasCondition = hasCondition;
    }
}
