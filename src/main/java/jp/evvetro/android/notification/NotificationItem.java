package jp.evvetro.android.notification;

import java.util.List;

import jp.evvetro.android.notification.conditions.ConditionMap;
import jp.evvetro.android.notification.frequency.FrequencyConfig;
import jp.evvetro.android.notification.tags.TagConfig;

/**
 * One notice of a notice list, or the list's shared frequency config when it is the head item.
 */
public class NotificationItem {

    /**
     * Shown in the notification bar, or handed to the app only
     */
    public enum NoticeType {
        NOTIFICATION_BAR,
        APPDATA_ONLY
    }

    private String noticeId;
    private String title;
    private String message;
    private String url;
    private String publishStart;
    private String publishEnd;
    private String distributionNoticeData;
    private NoticeType noticeType;
    private FrequencyConfig frequencyConfig;
    private List<ConditionMap> conditionMaps;
    private TagConfig tagConfig;
    private String memberGroupId;
    private boolean sdkCall;

    public String getId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPublishStart(String publishStart) {
        this.publishStart = publishStart;
    }

    public void setPublishEnd(String publishEnd) {
        this.publishEnd = publishEnd;
    }

    public String getDistributionNoticeData() {
        return distributionNoticeData;
    }

    public void setDistributionNoticeData(String distributionNoticeData) {
        this.distributionNoticeData = distributionNoticeData;
    }

    public NoticeType getNoticeType() {
        return noticeType;
    }

    public void setDeliveryType(NoticeType noticeType) {
        this.noticeType = noticeType;
    }

    public FrequencyConfig getFrequencyConfig() {
        return frequencyConfig;
    }

    public void setFrequencyConfig(FrequencyConfig frequencyConfig) {
        this.frequencyConfig = frequencyConfig;
    }

    /**
     * Segment conditions (notice_segments_config); any one map that matches is enough
     */
    public List<ConditionMap> getConditionMaps() {
        return conditionMaps;
    }

    public void setSegments(List<ConditionMap> conditionMaps) {
        this.conditionMaps = conditionMaps;
    }

    /**
     * POI tag condition (notice_poi_config)
     */
    public TagConfig getTagConfig() {
        return tagConfig;
    }

    public void setPoiConfig(TagConfig tagConfig) {
        this.tagConfig = tagConfig;
    }

    /**
     * Member group condition (notice_group_id_config)
     */
    public String getMemberGroupId() {
        return memberGroupId;
    }

    public void setGroupId(String memberGroupId) {
        this.memberGroupId = memberGroupId;
    }

    /**
     * true when the notice comes from the app's own SDK call; its impressions are logged as tracked
     */
    public boolean isTracked() {
        return sdkCall;
    }

    public void setSdkCall(boolean sdkCall) {
        this.sdkCall = sdkCall;
    }
}
