/*
 * Process-wide single listener that records when the SDK start finishes, whether it succeeded or
 * failed. getInstance creates the instance on the first call; whenever it is passed a
 * StartupActivity, it replaces the held screen, so the most recently passed screen is the one
 * resumed. Only the first completion callback acts, and later ones return at once through the
 * started flag.
 */
package jp.co.fenrenix.android.yamadamobile.ppSDK;

import android.content.Context;

import java.lang.ref.WeakReference;

import jp.co.fenrenix.android.yamadamobile.Log;
import jp.co.fenrenix.android.yamadamobile.StartupActivity;
import jp.evvetro.android.PPSDKManagerListener;

/**
 * PP SDK の起動結果を受け取るリスナー
 * 起動の完了 (成功・失敗とも) を記録し、最初の完了でスタートアップ画面の処理を再開する.
 */
public class PPSDKListener implements PPSDKManagerListener {
    private static PPSDKListener instance;

    private boolean started = false;
    /**
     * Held weakly so a closed startup screen can still be collected; it stays empty until
     * getInstance receives a StartupActivity.
     */
    private WeakReference<StartupActivity> activity = new WeakReference<>(null);

    public static synchronized PPSDKListener getInstance(Context context) {
        if (instance == null) {
            instance = new PPSDKListener();
        }
        if (context instanceof StartupActivity) {
            instance.activity = new WeakReference<>((StartupActivity) context);
        }
        return instance;
    }

    /**
     * PP SDK の起動が完了したか
     */
    public boolean getStarted() {
        return started;
    }

    @Override
    public void onSuccessStart() {
        Log.d("PPSDKListener", "onSuccessStart");
        finishStart();
    }

    @Override
    public void onFailureStart(int errorCode) {
        Log.d("PPSDKListener", "onFailureStart " + errorCode);
        finishStart();
    }

    private void finishStart() {
        if (started) {
            return;
        }
        started = true;
        StartupActivity startup = activity.get();
        // Skipped if the screen was collected or is finishing. started is already true by then, so
        // a later callback will not try again.
        if (startup != null && !startup.isFinishing()) {
            startup.ppsdkStart();
        }
    }
}
