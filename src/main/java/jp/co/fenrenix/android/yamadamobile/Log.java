/*
 * Static logging helpers that print to android.util.Log only after an instance has been created
 * for a debuggable app; until then every call does nothing.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * ログ出力クラス
 * デバッグビルドの時のみ android.util.Log に出力する.
 */
public class Log {
    private static final String DEFAULT_TAG = "YamadaMobile";

    /**
     * Shared by all methods and set by each constructor call, so the last instance created
     * decides.
     */
    private static boolean enabled = false;

    /**
     * アプリのデバッグ可否からログ出力の有無を決める
     *
     * @param context コンテキスト
     */
    public Log(Context context) {
        enabled = context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            // String.valueOf turns a null message into the text null instead of failing.
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (enabled) {
            android.util.Log.w(tag, String.valueOf(msg));
        }
    }

    public static void v(String msg) {
        if (enabled) {
            android.util.Log.v(DEFAULT_TAG, String.valueOf(msg));
        }
    }
}
