package jp.co.fenrenix.android.yamadamobile;

import com.google.firebase.FirebaseApp;

/**
 * The application under Robolectric (which uses a "Test" + application class when there is one): as on a
 * device, where the manifest's FirebaseInitProvider makes the default FirebaseApp from the google-services
 * values before the app runs, a default FirebaseApp exists (Robolectric installs no content providers).
 */
public class TestYamadaApplication extends YamadaApplication {
    @Override
    public void onCreate() {
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        super.onCreate();
    }
}
