package jp.evvetro.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

/**
 * ＳｈａｒｅｄＰｒｅｆｅｒｅｎｃｅｓのユーティリティクラス.
 *
 */
public final class PreferenceUtils {

    /**
     * 指定したブロックの値を取得する.
     *
     * @param context コンテキスト
     * @param preferenceName プレファレンス情報
     * @param key 取得したい項目キー
     * @return 値文字列
     */
    public static String getString2(final Context context, final String preferenceName, final String key) {
        // Bad arguments return null, the same as a missing key.
        if ((null == context) || TextUtils.isEmpty(preferenceName) || TextUtils.isEmpty(key)) {
            return null;
        }
        // If the key holds a value of another type, SharedPreferences throws ClassCastException.
        // The same applies to the other getters here.
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * 指定したブロックに値を設定する.
     *
     * @param context コンテキスト
     * @param preferenceName プレファレンス情報
     * @param key 設定したい項目キー
     * @param value 設定値
     */
    public static void putInt(final Context context, final String preferenceName, final String key, final int value) {
        if ((null == context) || TextUtils.isEmpty(preferenceName) || TextUtils.isEmpty(key)) {
            return;
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        final Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        // commit() writes synchronously and blocks the calling thread until the write finishes.
        // Its success result is not checked.
        editor.commit();
    }

    /**
     * 指定したブロックに値を設定する.
     *
     * @param context コンテキスト
     * @param preferenceName プレファレンス情報
     * @param key 設定したい項目キー
     * @param value 設定値
     */
    public static void putLong(final Context context, final String preferenceName, final String key, final long value) {
        if ((null == context) || TextUtils.isEmpty(preferenceName) || TextUtils.isEmpty(key)) {
            return;
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        final Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * 指定したブロックに値を設定する.
     *
     * @param context コンテキスト
     * @param preferenceName プレファレンス情報
     * @param key 設定したい項目キー
     * @param value 設定値
     */
    public static void putString(final Context context,
                                 final String preferenceName,
                                 final String key,
                                 final String value) {
        if ((null == context) || TextUtils.isEmpty(preferenceName) || TextUtils.isEmpty(key)) {
            return;
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        final Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 指定したブロックに値を設定する.
     *
     * @param context コンテキスト
     * @param preferenceName プレファレンス情報
     * @param key 設定したい項目キー
     * @param value 設定値
     */
    public static void putBoolean(final Context context,
                                 final String preferenceName,
                                 final String key,
                                 final boolean value) {
        if ((null == context) || TextUtils.isEmpty(preferenceName) || TextUtils.isEmpty(key)) {
            return;
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        final Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * 指定したブロックの値を取得する.
     *
     * @param context コンテキスト
     * @param preferenceName プレファレンス情報
     * @param key 取得したい項目キー
     * @param defValue デフォルト値
     * @return 整数値
     */
    public static int getInt2(final Context context,
                        final String preferenceName,
                        final String key,
                        final int defValue) {
        if ((null == context) || TextUtils.isEmpty(preferenceName) || TextUtils.isEmpty(key)) {
            // Bad arguments return defValue, unlike getLong2.
            return defValue;
        }
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    /**
     * 指定したブロックの値を取得する.
     *
     * 引数が不正な場合はデフォルト値ではなく 0 を返す.
     *
     * @param context コンテキスト
     * @param preferenceName プレファレンス情報
     * @param key 取得したい項目キー
     * @param defValue デフォルト値
     * @return Long値
     */
    public static long getLong2(final Context context,
            final String preferenceName,
            final String key,
            final long defValue) {
        // getLong2 returns 0 here even when a different defValue is passed.
        if ((null == context) || TextUtils.isEmpty(preferenceName) || TextUtils.isEmpty(key)) {
            return 0;
        }
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    /**
     * 指定したブロックの値を取得する.
     *
     * @param context コンテキスト
     * @param preferenceName プレファレンス情報
     * @param key 取得したい項目キー
     * @return 真偽値
     */
    public static boolean getBoolean2(final Context context, final String preferenceName, final String key) {
        if ((null == context) || TextUtils.isEmpty(preferenceName) || TextUtils.isEmpty(key)) {
            // Returns false for bad arguments and for a missing key.
            return false;
        }
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getBoolean(key, false);
    }

     /**
     * 指定したブロックの値を取得する.
     *
     * @param context コンテキスト
     * @param preferenceName プレファレンス情報
     * @param key 取得したい項目キー
     * @param defValue デフォルト値
     * @return 真偽値
     */
    protected static boolean getBooleanOrDefault(final Context context,
            final String preferenceName,
            final String key,
            final boolean defValue) {
        if ((null == context) || TextUtils.isEmpty(preferenceName) || TextUtils.isEmpty(key)) {
            // Bad arguments and a missing key both give defValue.
            return defValue;
        }
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    /**
     * 指定したブロックの値を取得する.
     *
     * @param context コンテキスト
     * @param preferenceName プレファレンス情報
     * @param key 取得したい項目キー
     * @return Long値
     */
    public static long getLongOrZero(final Context context,
                                                final String preferenceName,
                                                final String key) {
        // Same as getLong2 with a default of 0.
        if ((null == context) || TextUtils.isEmpty(preferenceName) || TextUtils.isEmpty(key)) {
            return 0L;
        }
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getLong(key, 0L);
    }

    /**
     * 指定したブロックのキーを削除する.
     *
     * @param context コンテキスト
     * @param preferenceName プレファレンス情報
     * @param key 削除したい項目キー
     */
    public static void removeKey(final Context context,
                                 final String preferenceName,
                                 final String key) {
        // Only the context and key are checked here.
        if ((null == context) || TextUtils.isEmpty(key)) {
            return;
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        final Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }
}
