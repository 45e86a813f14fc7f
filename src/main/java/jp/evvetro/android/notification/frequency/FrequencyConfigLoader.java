/*
 * Reads and writes FrequencyConfig as a properties file with a fixed name and directory via
 * PropertiesStore. loadConfig returns an all-zero default, with both NG times set to "00:00",
 * unless every one of the seven expected keys is present. When they are all present, parseConfig
 * converts each value with its own fallback. saveConfig writes exactly those seven keys in the
 * same date format, so a saved config reloads through the parse path.
 */
package jp.evvetro.android.notification.frequency;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.Properties;

import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.PropertiesStore;

/**
 *
 * 通知回数に関する設定情報をローカルから読み書きするクラス
 *
 */
public final class FrequencyConfigLoader {
    public static FrequencyConfig loadConfig(Context context) {
        Properties pFreq = PropertiesStore.loadProperties("pp_app_frequency_config.xml", "/ppsdk2/frequency", context);
        FrequencyConfig freqConf;
        // A single missing key discards the whole file, not just that field; the default built
        // below is exactly what isDefaultConfig recognises as no limits, and its configUpdateDay
        // stays null.
        if (pFreq == null || !(
                pFreq.containsKey("max_notice_count_daily") &&
                        pFreq.containsKey("ng_start_time") &&
                        pFreq.containsKey("ng_end_time") &&
                        pFreq.containsKey("user_push_interval_time") &&
                        pFreq.containsKey("push_interval_time") &&
                        pFreq.containsKey("push_limit") &&
                        pFreq.containsKey("config_update_day")
        )) {
            // 該当の設定ファイルが存在しないため、デフォルト設定とみなす

            freqConf = new FrequencyConfig();
            freqConf.setMaxNoticeCountDaily(0);
            freqConf.setUserPushIntervalTime(0);
            freqConf.setNgStartTime("00:00");
            freqConf.setNgEndTime("00:00");
            freqConf.setPushLimit(0);
            freqConf.setPushIntervalTime(0);
        } else {
            // 既存のファイルが存在するため、値をロード
            freqConf = parseConfig(pFreq);
        }

        return freqConf;
    }

    private static FrequencyConfig parseConfig(Properties p) {
        int noticeCount;
        try {
            String strNoticeCount = PropertiesStore.getStringProperty(p, "max_notice_count_daily");
            if (!TextUtils.isEmpty(strNoticeCount)) {
                noticeCount = Integer.valueOf(strNoticeCount);
            } else {
                // An empty daily maximum falls back to 1, unlike the 0 of the missing-file
                // default, so a blank stored value still caps notices. A value such as "abc" or "
                // 3" makes Integer.valueOf throw and also lands on 1.
                noticeCount = 1;
            }
        } catch (NumberFormatException e) {
            noticeCount = 1;
        }

        int intervalTime;
        try {
            String strIntervalTime = PropertiesStore.getStringProperty(p, "user_push_interval_time");
            if (!TextUtils.isEmpty(strIntervalTime)) {
                intervalTime = Integer.valueOf(strIntervalTime);
            } else {
                // The interval and limit fields below fall back to 0 on empty or unparsable text,
                // which matches the default config.
                intervalTime = 0;
            }
        } catch (NumberFormatException e) {
            intervalTime = 0;
        }

        int pushIntervalTime;
        try {
            String strPushIntervalTime = PropertiesStore.getStringProperty(p, "push_interval_time");
            if (!TextUtils.isEmpty(strPushIntervalTime)) {
                pushIntervalTime = Integer.valueOf(strPushIntervalTime);
            } else {
                pushIntervalTime = 0;
            }
        } catch (NumberFormatException e) {
            pushIntervalTime = 0;
        }

        int pushLimit;
        try {
            String strPushLimit = PropertiesStore.getStringProperty(p, "push_limit");
            if (!TextUtils.isEmpty(strPushLimit)) {
                pushLimit = Integer.valueOf(strPushLimit);
            } else {
                pushLimit = 0;
            }
        } catch (NumberFormatException e) {
            pushLimit = 0;
        }

        // NG times are copied without any check of the HH:mm form that isDefaultConfig compares
        // against.
        String ngStartTime  = PropertiesStore.getStringProperty(p, "ng_start_time");
        String ngEndTime    = PropertiesStore.getStringProperty(p, "ng_end_time");

        String strConfigUpdateDay = PropertiesStore.getStringProperty(p, "config_update_day");
        Date dtConfigUpdateDay = null;
        try {
            // The pattern must match the one saveConfig formats with; any parse failure leaves the
            // date null instead of failing the load.
            dtConfigUpdateDay = DateUtil.parseDate(strConfigUpdateDay, "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }

        FrequencyConfig freqConf = new FrequencyConfig();
        freqConf.setMaxNoticeCountDaily(noticeCount);
        freqConf.setUserPushIntervalTime(intervalTime);
        freqConf.setNgStartTime(ngStartTime);
        freqConf.setNgEndTime(ngEndTime);
        freqConf.setPushIntervalTime(pushIntervalTime);
        freqConf.setPushLimit(pushLimit);
        freqConf.setConfigUpdateDay(dtConfigUpdateDay);

        return  freqConf;
    }

    public static void saveConfig(FrequencyConfig conf, Context context) {
        Properties p = new Properties();
        // noticeCountToday, maxOpenedCount and resetDates are not written, so after a reload they
        // come back as zero or null.
        p.setProperty("max_notice_count_daily", String.valueOf(conf.getMaxNoticeCountDaily()));
        p.setProperty("user_push_interval_time", String.valueOf(conf.getUserPushIntervalTime()));
        // Properties, being a Hashtable, throws on a null value, so both NG times must be set
        // before saving.
        p.setProperty("ng_start_time", conf.getNgStartTime());
        p.setProperty("ng_end_time", conf.getNgEndTime());
        p.setProperty("push_interval_time", String.valueOf(conf.getPushIntervalTime()));
        p.setProperty("push_limit", String.valueOf(conf.getPushLimit()));

        String dateStr = DateUtil.formatDate(conf.getConfigUpdateDay(), "yyyy/MM/dd HH:mm:ss.SSS");

        p.setProperty("config_update_day", dateStr);

        PropertiesStore.saveProperties(p, "pp_app_frequency_config.xml", "/ppsdk2/frequency", context);
    }
}
