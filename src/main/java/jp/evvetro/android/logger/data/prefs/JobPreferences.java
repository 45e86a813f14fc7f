/*
 * Keeps each logger job's last run time as a long in milliseconds, one key per job, in the
 * pp_logger_job preferences file.
 */
package jp.evvetro.android.logger.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ロガージョブの実行時刻を保存する。
 */
public final class JobPreferences {

    private final SharedPreferences prefs;

    public JobPreferences(Context context) {
        prefs = context.getSharedPreferences("pp_logger_job", Context.MODE_PRIVATE);
    }

    public void putJobTime(String key, long time) {
        // commit writes synchronously, so a read right after sees the new time.
        prefs.edit().putLong(key, time).commit();
    }

    public long getJobTime(String key) {
        // 0 when the key was never written.
        return prefs.getLong(key, 0L);
    }
}
