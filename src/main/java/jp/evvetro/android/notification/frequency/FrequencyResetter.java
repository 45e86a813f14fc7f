/*
 * Decides whether a counter's notification counts must be cleared because a configured reset date
 * has passed since the counter's last reset. resetDailyCount walks the config's reset dates. At
 * the first usable date that lies before now and after the counter's own reset date, it clears the
 * stored and in-memory counts and the last-notified date, then stamps the counter with today.
 * isDefaultConfig tells whether a config equals the loader's no-limit default.
 */
package jp.evvetro.android.notification.frequency;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.evvetro.android.data.entity.CounterEntry;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.storage.NotificationPreferences;

/**
 *
 * 回数に関する設定が日跨ぎに伴うリセットの必要があるかをチェック
 *
 */
public final class FrequencyResetter {
    /**
     * 当日の通知数カウントを必要があればリセット
     *
     * @param context アプリケーションコンテキスト
     * @param counter リセット対象のカウンタエントリー
     * @param conf リセット日の設定
     */
    public static CounterEntry resetDailyCount(Context context, CounterEntry counter, FrequencyConfig conf) {
        // Today's stamp and every parsed date use this day-only pattern in the device time zone,
        // so each date parses to local midnight and comparisons fall on day boundaries.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final String todayStr = sdf.format(new Date());

        // 回数をリセットするべき日を取得
        HashMap<String, String> resetDates = conf.getResetDates();

        // 現在時刻
        long currentTime = (new Date()).getTime();

        if (resetDates != null) {
            for (final Map.Entry<String, String> entry : resetDates.entrySet()) {
                try {
                    // 個々の値はyyyy-MM-ddの形式
                    String value = entry.getValue();
                    if (value == null || "null".equals(value)) {
                        continue;
                    }

                    Date resetDate = sdf.parse(value);

                    // リセット日がまだ来ていない場合はリセットしない
                    if (resetDate.getTime() >= currentTime) {
                        // A reset date of today parses to midnight, which has already passed, so
                        // it qualifies on its own day; only future days are skipped.
                        continue;
                    }

                    // カウンタエントリーのリセット日がリセット日以降の場合はリセットしない
                    if (counter.resetDate != null && !counter.resetDate.equals("")) {
                        // Example: with a reset date of yesterday and a counter last reset three
                        // days ago, the reset proceeds. Once the counter is stamped today,
                        // yesterday is no longer after it and later calls skip. A stored stamp
                        // that fails to parse throws ParseException, which skips this entry.
                        if (resetDate.getTime() <= sdf.parse(counter.resetDate).getTime()) {
                            continue;
                        }
                    }

                    // まだリセットの履歴がない場合はリセット実行
                    boolean firstResetOfday = counter.resetDate == null;
                    // まだ、本日のリセットがされていない場合もリセットをする
                    boolean reAddOfThisDay = !todayStr.equals(counter.resetDate);

                    if (!firstResetOfday && !reAddOfThisDay) {
                        // これ以上リセットをする必要がないため終了
                        break;
                    } else {
                        // リセットをする
                        NotificationPreferences.resetNoticedCount(context, counter.notificationId);
                        // The break below limits each call to at most one reset; HashMap iteration
                        // order is unspecified, but any qualifying entry gives the same result of
                        // clearing counts and stamping today.
                        counter.noticedCount = 0;
                        counter.intervalNoticedCount = 0;
                        NotificationPreferences.setLastNoticedDate(context, counter.notificationId, null);

                        // リセットを行ったため、このエントリーのリセット日を本日に設定
                        counter.resetDate = todayStr;

                        break;
                    }
                } catch (ParseException ex) {
                    // フォーマットがおかしい場合、リセットをせずエラーを通知
                    EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
                }
            }
        }

        return counter;
    }

    /**
     * 回数の設定情報が全てデフォルトの情報になっているならばtrue、そうでなければfalse
     *
     * 全てデフォルト情報となっていた場合、通知回数の制限が存在しないと判断
     *
     * @param conf 設定情報
     *
     * @return true: 設定に関するデフォルトとみなす / false: 設定に関するデフォルトとみなさない
     */
    public static boolean isDefaultConfig(FrequencyConfig conf) {
        // Only the six limit fields are compared; maxOpenedCount, resetDates and the update day do
        // not affect the result, and null NG times count as default.
        if (conf == null) {
            // 設定が無ければデフォルトとみなす
            return true;
        }

        if (!(conf.getMaxNoticeCountDaily() == 0)) {
            return false;
        }

        String ngStartTime = conf.getNgStartTime();
        if (ngStartTime != null && !ngStartTime.equals("00:00")) {
            return false;
        }

        String ngEndTime = conf.getNgEndTime();
        if (ngEndTime != null && !ngEndTime.equals("00:00")) {
            return false;
        }

        if (!(conf.getUserPushIntervalTime() == 0)) {
            return false;
        }

        if (!(conf.getPushIntervalTime() == 0)) {
            return false;
        }

        if (!(conf.getPushLimit() == 0)) {
            return false;
        }

        return true;
    }
}
