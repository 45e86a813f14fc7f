package jp.co.fenrenix.android.yamadamobile;

/**
 * アプリ共通の定義
 */
public class Defines {
    // アプリのバージョン名 (StartupActivity で設定)
    public static String APP_VERSION = "";
}
