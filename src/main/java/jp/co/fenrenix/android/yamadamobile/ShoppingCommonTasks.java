/*
 * Helpers shared by the shopping screens: one sends an auth3 request and one acts on its reply.
 * The reply's result code chooses the path: a valid mall session runs the caller's task, codes 2,
 * 3 and 20 restart the startup screen, and other codes show an alert. Every path except the valid
 * one clears the mall session.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIClient;

/**
 * ショッピング機能のスクリプトで共通して使用する関数群
 */
public class ShoppingCommonTasks {

    /**
     * auth3の処理結果メッセージ受け取り後の処理
     * @param activity     current Activity.
     * @param message      replied message.
     * @param onValidTask  task on auth3 valid
     */
    public static void handleAuth3Result(Activity activity, Message message, Runnable onValidTask) {
        int result = MobileAPIClient.analyzeAuthResult(message.getData(), activity);

        YamadaApplication app = (YamadaApplication)activity.getApplication();

        if (result == 1) {
            MallSession mallSession = app.getMallSession();
            // A null or invalid session with result 1 is treated as shopping being unavailable.
            if ((mallSession == null) || !mallSession.isValid()) {
                YamadaAlertDialog
                    .show(activity, "", "ショッピングにつきましては申し訳ありませんが"
                            + "しばらく経ってからご利用ください。");
            } else {
                // 有効なセッションは保持したまま処理を続行
                onValidTask.run();
                // Returning here is the only way to keep the session; every other branch falls
                // through to clearing it.
                return;
            }

        } else if ((result == 2) || (result == 3) || (result == 20)){
            Intent intent = new Intent(activity, StartupActivity.class);
            // The raw code is forwarded, so result 20 reaches StartupActivity as gotoSequence 20.
            intent.putExtra("gotoSequence", result);
            activity.startActivity(intent);
            activity.finish();

        } else {
            YamadaAlertDialog
            .show(activity, "エラーが発生しました",
                    MobileAPIClient.getErrorMessage(message.getData(), activity));
        }
        app.setMallSession(null);
    }

    public static MobileAPIClient requestAuth3(Activity activity, Handler handler, String tid) {
        final MobileAPIClient client = MobileAPIClient.getInstance(activity, tid, handler);
        client.addAppVersion();
        client.addDeviceName();
        client.addAppID();
        // The app version, device name and app ID are added before perform() so they go out with
        // the request.
        client.perform();
        return client;
    }

}
