package jp.evvetro.android;

/**
 * Told by the SDK whether its start succeeded. A failure carries the SDK's error code
 * (1001 to 1012).
 */
public interface PPSDKManagerListener {

    void onSuccessStart();

    void onFailureStart(int errorCode);
}
