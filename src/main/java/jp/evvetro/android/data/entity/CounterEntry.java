package jp.evvetro.android.data.entity;

/**
 * How often one notification was shown and opened.
 */
public class CounterEntry {
    public String notificationId;
    public String tagId;
    public int noticedCount;
    public int intervalNoticedCount;
    public int openedCount;
    public String registerDate;
    public String updateDate;
    public String resetDate;
}
