/*
 * Static helpers that add to, compare, format and parse dates and times with SimpleDateFormat in
 * Locale.US, plus a daily time-window check. Each call builds its own SimpleDateFormat, so no
 * formatter state is shared between calls or threads. Parsing and formatting use the device's
 * default time zone unless the method sets UTC itself. The elapsed and remaining methods reuse
 * parseDate and diffMillis.
 */
package jp.evvetro.android.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * 日付関連のユーティリティクラス
 */
public final class DateUtil {
    /**
     * 現在の日時に指定の秒数加算した日時を返す
     *
     * @param seconds 加算する秒数
     * @return 現在の日時に指定の秒数加算した日時
     */
    public static long addSeconds(int seconds) throws IllegalArgumentException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, seconds);
        return calendar.getTimeInMillis();
    }

    public static long toMillis(Date date) {
        if (date == null) return 0;
        return date.getTime();
    }

    public static long diffMillis(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) return 0;

        // The result is start minus end, clamped at 0, so the later date must be passed first; for
        // example 10:00:05 and 10:00:00 give 5000, and reversed they give 0.
        long result =  startDate.getTime() - endDate.getTime();
        if (0 > result) {
            result = 0;
        }
        return result;
    }

    public static String currentTimezoneOffset() {
        String offset = "";
        try {
            // Pattern Z writes the current offset in RFC 822 form, such as +0900 for a zone nine
            // hours ahead of UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
            Date now = new Date();
            offset = sdf.format(now);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }

        return offset;
    }

    public static String formatMillis(long millis, String format) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
            return simpleDateFormat.format(new Date(millis));
        } catch (Exception e) {
            return "";
        }
    }

    public static String formatNow(String format) {
        if (TextUtils.isEmpty(format)) return null;

        // Unlike formatMillis, an invalid pattern is not caught here and the exception reaches the
        // caller.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(new Date());
    }

    public static String formatDate(Date d, String format) {
        if (d == null) d = new Date();
        if (TextUtils.isEmpty(format)) return null;

        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(d);
    }

    /**
     * The text is read in the default time zone; SimpleDateFormat.parse throws ParseException
     * rather than returning null when the text does not match.
     */
    public static Date parseDate(String str, String format) throws ParseException {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(format)) return null;

        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.parse(str);
    }

    public static long parseToMillis(String str, String format) throws ParseException {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(format)) return 0L;

        Date date = parseDate(str, format);
        if (date == null) return 0L;
        return date.getTime();
    }

    /**
     * 日時差を秒を返す-マイナス値は 0 に調整
     */
    public static long diffSeconds(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) return 0;

        long result =  startDate.getTime() - endDate.getTime();
        if (0 > result) {
            result = 0;
        }
        // The conversion truncates, so a 1999 ms difference gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(result);
    }


    public static String formatNowUtc(String pattern) {
        if (TextUtils.isEmpty(pattern)) return null;

        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * タイムゾーンを指定して、現在時刻を返す
     *
     * @param zoneId タイムゾーン ex.)"Etc/GMT+0"
     * @return 指定タイムゾーンの時刻（millis）
     */
    public static long currentMillisInZone(String zoneId) throws IllegalArgumentException {
        // getTime() returns the current instant as epoch milliseconds, so the zone changes the
        // Calendar's fields but not the returned number; an unknown ID falls back to GMT.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zoneId));
        return calendar.getTime().getTime();
    }

    /**
     * UTCの日付時刻文字列をミリ秒に変換
     *
     * @param timestamp 日時文字列 "2019-01-01 12:34:56.789"
     * @param format SimpleDateFormat #parse()に対応 "yyyy-MM-dd HH:mm:ss.SSS"
     * @return millis
     * @throws ParseException Error parsing timestamp
     */
    public static long parseUtcToMillis(String timestamp, String format) throws ParseException {
        if (TextUtils.isEmpty(timestamp) || TextUtils.isEmpty(format)) return 0L;

        Date date;
        if (!TextUtils.isEmpty(timestamp) && !TextUtils.isEmpty(format)) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            // Reading in UTC makes the result an absolute instant, so "1970-01-01 00:00:01.000"
            // gives 1000 on any device.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = sdf.parse(timestamp);
        } else {
            date = null;
        }
        if (date == null) return 0L;
        return date.getTime();
    }

    public static long elapsedSinceDefaultFormat(String target) throws ParseException {
        if (TextUtils.isEmpty(target)) return 0L;

        Date targetDate = parseDate(target, "yyyy/MM/dd HH:mm:ss.SSS");
        Date nowDate = new Date();
        if (targetDate == null) return 0L;

        // Not clamped: a target in the future yields a negative value.
        return nowDate.getTime() - targetDate.getTime();
    }

    public static long elapsedSince(String targetTimestamp, String format) throws ParseException {
        if (TextUtils.isEmpty(targetTimestamp)) return 0L;
        Date targetDate = parseDate(targetTimestamp, format);
        Date nowDate = new Date();
        // diffMillis(target, now) returns target minus now, so a target already passed gives 0 and
        // a future target gives the time left.
        return diffMillis(targetDate, nowDate);
    }

    /**
     * 指定日付から
     * 現在のutc日付までの
     * ミリ秒（マイナス値は 0 に調整）
     */
    public static long remainingMillisUntil(String targetDateString) throws ParseException {
        if (TextUtils.isEmpty(targetDateString)) return 0L;
        String format = "yyyy/MM/dd HH:mm:ss.SSS";
        if (TextUtils.isEmpty(format)) return 0L;

        // Now is written as UTC wall-clock text and read back in the default zone, just like the
        // target. Both therefore carry the same offset and it cancels out. For example, with the
        // device at UTC+9 and UTC time 12:00, a target of "11:00" in UTC text gives 3600000.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String nowUtcTime = sdf.format(new Date());
        Date nowUtcDate = parseDate(nowUtcTime, format);

        Date targetDate = parseDate(targetDateString, format);
        return diffMillis(nowUtcDate, targetDate);
    }

    public static boolean isWithinTimeRange(String startTimeStr, String endTimeStr) {
        if (TextUtils.isEmpty(startTimeStr)) return false;
        if (TextUtils.isEmpty(endTimeStr)) return false;

        // A window of 00:00 to 00:00 is treated as no window rather than a full day.
        if ("00:00".equals(startTimeStr) && "00:00".equals(endTimeStr)) return false;

        try {
            Calendar now = Calendar.getInstance();

            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(now.getTimeInMillis());
            String[] startSplitToken = startTimeStr.split(":");
            start.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startSplitToken[0]));
            start.set(Calendar.MINUTE, Integer.valueOf(startSplitToken[1]));
            start.set(Calendar.SECOND, 0);

            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(now.getTimeInMillis());
            String[] endSplitToken = endTimeStr.split(":");
            end.set(Calendar.HOUR_OF_DAY, Integer.valueOf(endSplitToken[0]));
            // Adding one minute makes the end minute inclusive, so 18:30 ends at 18:31:00. An end
            // of 23:59 rolls over to 00:00 of the next day because Calendar is lenient.
            end.set(Calendar.MINUTE, Integer.valueOf(endSplitToken[1]) + 1);
            end.set(Calendar.SECOND, 0);

            // A start later than the end means the window wraps past midnight. For example, 22:00
            // to 06:00 matches at 23:00 because now is not before the start, and at 05:00 because
            // now is not after 06:01.
            if (start.after(end)) {
                return (!now.after(end) || !now.before(start));
            }

            return (now.after(start) && now.before(end));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
