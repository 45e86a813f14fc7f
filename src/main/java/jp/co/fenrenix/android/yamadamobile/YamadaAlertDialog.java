/*
 * Shows non-cancelable alert dialogs and keeps the application's "alert showing" flag in step with
 * them. show() sets the flag before the dialog appears. nullListener, the default button handler,
 * clears the flag when a button is pressed. A caller-supplied listener replaces the default, so
 * the flag is not cleared unless that listener does it.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * ヤマダモバイルクラス
 * YamadaAlertDailog表示用.
 */
public class YamadaAlertDialog {
    /**
     * YamadaAlertDailongのデフォルト表示.
     *
     * @param activity 呼び出し元アクティビティ
     * @param title    タイトル
     * @param message  メッセージ
     */
    public static void show(Activity activity, String title, String message) {
        // A null listener means the default handler, which clears the flag on OK.
        show(activity, title, message, null);
    }

    /**
     * YamadaAlertDailongの表示.
     *
     * @param activity 呼び出し元アクティビティ
     * @param title    タイトル
     * @param message  メッセージ
     * @param listener ダイアログボタンリスナー
     */
    public static void show(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
        // AlertDialog表示中であることをApplicationクラスにセットする
        YamadaApplication application = (YamadaApplication) activity.getApplication();
        // The flag is set before the dialog is built, so YamadaApplication sees the alert as
        // showing from this point on.
        application.setDisplayAlertDialogCondition(true);

        new AlertDialog.Builder(activity)
            .setCancelable(false)
            .setPositiveButton("OK", listener != null ? listener : nullListener(activity))
            .setTitle(title)
            .setMessage(message).show();
    }

    /**
     * YamadaAlertDailongの表示.
     *
     * はい・いいえなどの2択用
     *
     * @param activity       呼び出し元アクティビティ
     * @param title          タイトル (null だとタイトルを表示しない)
     * @param message        メッセージ
     * @param positiveLabel  ポジティブボタンのラベル (null だとボタンを表示しない)
     * @param positiveButton ポジティブボタンが押されたときのコールバック
     * @param negativeLabel  ネガティブボタンのラベル (null だとボタンを表示しない)
     * @param negativeButton ネガティブボタンが押されたときのコールバック
     */
    public static void showYesNo(
        Activity activity,
        String title,
        String message,
        String positiveLabel,
        DialogInterface.OnClickListener positiveButton,
        String negativeLabel,
        DialogInterface.OnClickListener negativeButton) {
        // Because the dialog is not cancelable, it closes only through its buttons, so the button
        // listener is what runs on close.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(message);
        if (title != null) {
            builder = builder.setTitle(title);
        }
        if (positiveLabel != null) {
            builder = builder.setPositiveButton(
                positiveLabel,
                (positiveButton != null) ? positiveButton : nullListener(activity));
        }
        if (negativeLabel != null) {
            builder = builder.setNegativeButton(
                negativeLabel,
                (negativeButton != null) ? negativeButton : nullListener(activity));
        }
        // Unlike show(), this method does not set the flag beforehand. Its default listeners still
        // clear it.
        builder.show();
    }

    /**
     * Clearing the flag through YamadaApplication can also show a progress dialog that was
     * waiting, on the current BaseActivity.
     */
    private static DialogInterface.OnClickListener nullListener(final Activity activity) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // AlertDialog表示中の条件を終了させる
                YamadaApplication application = (YamadaApplication) activity.getApplication();
                application.setDisplayAlertDialogCondition(false);
            }
        };
    }
}
