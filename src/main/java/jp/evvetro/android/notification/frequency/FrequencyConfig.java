/*
 * Plain holder for the notification frequency limits and counters; FrequencyConfigLoader fills and
 * saves it and FrequencyResetter reads it, with no validation of any value.
 */
package jp.evvetro.android.notification.frequency;

import java.util.Date;
import java.util.HashMap;

/**
 *
 * 通知回数に関する設定情報
 *
 */
public final class FrequencyConfig {
    /**
     * 1日の最大通知数
     */
    private int maxNoticeCountDaily;

    /**
     * 特定ユーザーへの通知可否 (通知間隔)
     */
    private int userPushIntervalTime;

    /**
     * 特定ユーザーへの通知可否 (NG に設定されている時間帯、開始時刻)
     */
    private String ngStartTime;
    /**
     * 特定ユーザーへの通知可否 (NG に設定されている時間帯、終了時刻)
     */
    private String ngEndTime;

    /**
     * 通知の回数制限を実装する際の時間
     */
    private int pushIntervalTime;

    /**
     * 通知の回数制限を実装する際の回数
     */
    private int pushLimit;

    /**
     * 今日の通知回数
     */
    private int noticeCountToday;

    /**
     * 開封されるまで再通知する回数の上限（0 は制限なし）
     */
    private int maxOpenedCount;

    /**
     * この設定が更新された日
     */
    private Date configUpdateDay;

    /**
     * 回数リセット処理の際の設定値
     */
    private HashMap<String, String> resetDates;


    public int getMaxOpenedCount() {
        return maxOpenedCount;
    }

    /**
     * Despite its name, this setter only stores the count that getMaxOpenedCount returns.
     */
    public void setRepushUntilOpened(final int count) {
        this.maxOpenedCount = count;
    }

    public int getMaxNoticeCountDaily() {
        return this.maxNoticeCountDaily;
    }

    public void setMaxNoticeCountDaily(final int count) {
        this.maxNoticeCountDaily = count;
    }

    /**
     * NG times are kept as text; FrequencyResetter.isDefaultConfig treats null or "00:00" at both
     * ends as having no NG window.
     */
    public void setNgStartTime(final String time) {
        this.ngStartTime = time;
    }

    /**
     * Stored by reference; the loader leaves it null when config_update_day is missing or fails to
     * parse.
     */
    public void setConfigUpdateDay(final Date updateDay) {
        this.configUpdateDay = updateDay;
    }

    /**
     * Values are expected as yyyy-MM-dd strings; resetDailyCount skips null entries and the
     * literal "null", and a null map means no reset ever happens.
     */
    public void setResetDates(final HashMap<String, String> resetDates) {
        this.resetDates = resetDates;
    }

    public String getNgStartTime() {
        return this.ngStartTime;
    }

    public void setNgEndTime(final String time) {
        this.ngEndTime = time;
    }

    public void setUserPushIntervalTime(final int time) {
        this.userPushIntervalTime = time;
    }

    public String getNgEndTime() {
        return this.ngEndTime;
    }

    public void setPushLimit(final int pushLimit) {
        this.pushLimit = pushLimit;
    }

    public int getUserPushIntervalTime() {
        return this.userPushIntervalTime;
    }

    public void setPushIntervalTime(final int pushIntervalTime) {
        this.pushIntervalTime = pushIntervalTime;
    }

    public int getPushLimit() {
        return this.pushLimit;
    }

    /**
     * FrequencyConfigLoader neither reads nor writes noticeCountToday, maxOpenedCount or
     * resetDates, so these are lost across a save and load through it.
     */
    public void setNoticeCountToday(final int noticeCountToday) {
        this.noticeCountToday = noticeCountToday;
    }

    public int getPushIntervalTime() {
        return this.pushIntervalTime;
    }

    public int getNoticeCountToday() {
        return this.noticeCountToday;
    }

    public Date getConfigUpdateDay() {
        return this.configUpdateDay;
    }

    public HashMap<String, String> getResetDates() {
        return this.resetDates;
    }
}
