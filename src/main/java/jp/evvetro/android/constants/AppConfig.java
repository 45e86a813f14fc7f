package jp.evvetro.android.constants;

/**
 * Fixed values of the SDK build.
 */
public final class AppConfig {

    // the FCM sender id (project number) is not given in the tree: a placeholder, like the
    // Firebase ids of FirebaseHolder
    private static final String SENDER_ID = "FIREBASE_SENDER_ID";

    public static String getSenderId() {
        return SENDER_ID;
    }
}
