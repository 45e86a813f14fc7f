/*
 * Holds the three HTTPS endpoints the library posts to: user data registration, activity data
 * upload and the opt-out check.
 */
package net.lanvevik.trainad_lib;

/**
 * エンドポイント設定
 * endpoint 設定
 */
class Config {
    static final String SET_USER_DATA_URL = "https://tracker.example/vrproject/setUserData2.php";
    static final String POST_URL = "https://tracker.example/vrproject/setActivityData2.php";
    static final String OPT_OUT_CHECK_URL = "https://tracker.example/vrproject/optoutCheck.php";
}
