package jp.evvetro.android.storage;

import android.content.Context;

/**
 * 保存されている通知情報に対するアクセスを集中させるクラス.
 */
public final class NotificationPreferences {

    /**
     * 通知送信回数を設定する.
     *
     * @param context コンテキスト
     * @param count カウント
     */
    public static void setNoticedCountDaily(final Context context, final int count) {
        // Negative counts are ignored. Zero is stored.
        if (null == context || 0 > count) {
            return;
        }
        PreferenceUtils.putInt(context, "pp_notification_data",
                "noticed_count_daily", count);
    }

    /**
     * 通知送信数をリセットする.
     *
     * @param context コンテキスト
     * @param flag 識別フラグ
     */
    public static void resetNoticedCount(final Context context, final String flag) {
        // The flag itself is the key, the same key that getNoticedCount reads.
        if (null == context || null == flag) {
            return;
        }
        PreferenceUtils.putInt(context, "pp_notification_data", flag, 0);
    }

    /**
     * 最後に通知した日付を設定する.
     *
     * @param context コンテキスト
     * @param flag 通知フラグ
     * @param date 日付
     */
    public static void setLastNoticedDate(final Context context, final String flag, final String date) {
        if (null == context || null == flag) {
            return;
        }
        // 通知フラグ毎
        PreferenceUtils.putString(context, "pp_notification_data",
                "last_noticed_date_" + flag, date);
    }

    /**
     * 通知回数を取得する.
     *
     * @param context コンテキスト
     * @param flag 通知フラグ
     * @return 通知回数
     */
    public static int getNoticedCount(final Context context, final String flag) {
        // Returns 0 both for missing arguments and for a flag that was never stored.
        if (null == context || null == flag) {
            return 0;
        }
        return PreferenceUtils.getInt2(context, "pp_notification_data", flag, 0);
    }

    /**
     * データベースエラー回数を記録する.
     *
     * @param context コンテキスト
     * @param count カウント
     */
    public static void setDatabaseErrorCount(final Context context, final int count) {
        if (null == context || 0 > count) {
            return;
        }
        PreferenceUtils.putInt(context, "pp_notification_data",
                "database_error_count", count);
    }

    /**
     * 最終通知日を取得する.
     *
     * @param context コンテキスト
     * @param key 通知フラグ
     * @return 最終通知日
     */
    public static String getLastNoticedDate(final Context context, final String key) {
        // A null result means either bad arguments or no date recorded for this key.
        if (null == context || null == key) {
            return null;
        }
        // 通知フラグ毎
        return PreferenceUtils.getString2(context, "pp_notification_data",
                "last_noticed_date_" + key);
    }
}
