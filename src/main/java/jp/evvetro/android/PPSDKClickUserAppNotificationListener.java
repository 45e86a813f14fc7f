package jp.evvetro.android;

/**
 * Told when a click on a notification of the app could not be recorded.
 */
public interface PPSDKClickUserAppNotificationListener {

    void onFailure(int errorCode);
}
