/*
 * Keeps one process-wide holder that lazily finds or creates the FirebaseApp used by this SDK.
 * getApp and refreshApp both go through createApp under a single static lock, so lookups and
 * re-creation never interleave. createApp first reuses any registered app whose application ID
 * matches getAppId. Otherwise it builds options from getAppId, getProjectId and AppConfig's sender
 * ID. The build-environment constant picks which ID pair both helpers return.
 */
package jp.evvetro.android.notification.firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.List;

import jp.evvetro.android.constants.AppConfig;

/**
 *
 * SDK用のFirebaseAppを保持するHolderクラス
 *
 */
public final class FirebaseHolder {
    private static final String SDK_BUILD_ENV = "PRO";

    private static FirebaseHolder mInstance;
    private FirebaseApp mFirebaseApp;

    private static final Object lock = new Object();

    private FirebaseHolder() {
    }

    public static FirebaseHolder getInstance() {
        synchronized (lock) {
            if (mInstance == null) {
                mInstance = new FirebaseHolder();
            }

            return mInstance;
        }
    }

    private static FirebaseApp createApp(final Context context) {
        List<FirebaseApp> apps = FirebaseApp.getApps(context.getApplicationContext());
        FirebaseApp app = null;
        if (apps.size() > 0) {
            for (FirebaseApp existing : apps) {
                if (existing != null && existing.getOptions() != null) {
                    FirebaseOptions options = existing.getOptions();

                    // 該当のFirebaseAppが存在している場合終了
                    if (getAppId().equals(options.getApplicationId())) {
                        app = existing;
                        break;
                    }
                }
            }
        }

        // 存在しない場合は作成
        if (app == null) {
            FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                    .setApplicationId(getAppId())
                    .setProjectId(getProjectId())
                    .setGcmSenderId(AppConfig.getSenderId())
                    .build();
            // When other apps already exist, the default slot is taken and initializing the
            // default again would throw IllegalStateException. The SDK app is therefore registered
            // under its own fixed name; with no apps it becomes the default app.
            if (apps.size() > 0) {
                app = FirebaseApp.initializeApp(context.getApplicationContext(), firebaseOptions, "ppsdk.firebaseapp");
            } else {
                app = FirebaseApp.initializeApp(context.getApplicationContext(), firebaseOptions);
            }
        }

        return app;
    }

    public FirebaseApp getApp(final Context context) {
        synchronized (lock) {
            if (mFirebaseApp == null) {
                mFirebaseApp = createApp(context);
            }

            return mFirebaseApp;
        }
    }

    public void refreshApp(final Context context) {
        synchronized (lock) {
            // Replaces the cached app unconditionally; if a matching app is already registered,
            // createApp returns that same instance rather than a new one.
            mFirebaseApp = createApp(context);
        }
    }

    private static String getAppId() {
        // SDK_BUILD_ENV is a compile-time constant, so only one branch runs; unknown values fall
        // through to the PRO case, as they do in getProjectId.
        switch (SDK_BUILD_ENV) {
            case "STG":
                return "FIREBASE_APP_ID_STG";
            case "DEV":
                return "FIREBASE_APP_ID_DEV";
            case "PRO":
            default:
                return "FIREBASE_APP_ID_PRO";
        }
    }

    private static String getProjectId() {
        switch (SDK_BUILD_ENV) {
            case "STG":
                return "stg-fcm";
            case "DEV":
                return "dev-fcm-210604";
            case "PRO":
            default:
                return "prd-fcm";
        }
    }
}
