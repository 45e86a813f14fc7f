/*
 * Base class for the app's screens that mirrors their lifecycle into YamadaApplication: a count of
 * started screens, the screen currently resumed, and the time the foreground was last left. It
 * also owns one progress dialog per screen, which waits while an alert dialog is showing. It can
 * restart the app from the startup screen and can parse barcode-reader URLs into YamadaApplication
 * fields.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

/**
 * アプリの各画面の基底クラス
 * 表示中の画面・起動中の画面数・バックグラウンドに入った時間を YamadaApplication に記録し、
 * プログレスダイアログ、アプリの再起動、URL スキームからのバーコード読込み要求の判定を行う.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * getClass() gives each subclass its own tag.
     */
    protected final String TAG = getClass().getSimpleName();

    private ProgressDialog progressDialog;
    private String progressMessage = "";

    public YamadaApplication app() {
        return (YamadaApplication) getApplication();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Incremented in onStart and decremented in onStop, so the count is the number of screens
        // started and not yet stopped. During a switch the new screen starts before the old one
        // stops.
        app().setActivityCount(app().getActivityCount() + 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // 画面が前面から外れた時間 (NewWebActivity のセッション保持の判定に使う)
        app().setTimeEnteredBackground(new Date());
        super.onPause();
    }

    @Override
    protected void onStop() {
        app().setActivityCount(app().getActivityCount() - 1);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        // Another screen may already have resumed and replaced the reference, so it is cleared
        // only while it is still this one.
        if (app().getCurrentActivity() == this) {
            app().setCurrentActivity(null);
        }
        super.onDestroy();
    }

    /**
     * 直前のメッセージでプログレスダイアログを表示する
     */
    public void showProgress() {
        // Lets a deferred show be replayed with the message stored by the last call.
        showProgress(progressMessage);
    }

    /**
     * プログレスダイアログを表示する
     * AlertDialog 表示中は表示を待ち、AlertDialog が閉じられた時に表示する.
     */
    public void showProgress(String message) {
        progressMessage = message;
        if (app().getDisplayAlertDialogCondition()) {
            app().setWaitDisplayProgressDialog(true);
            return;
        }
        app().setWaitDisplayProgressDialog(false);
        // A finishing screen shows nothing; the wait flag was already cleared above.
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // Not cancelable, so only dismissProgress closes it.
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgress() {
        app().setWaitDisplayProgressDialog(false);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * スタートアップ画面からアプリをやり直す
     */
    public void restartApplication() {
        Intent intent = new Intent(this, StartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * バーコード読込み要求の URL か (ymd://barcodereader?url=&lt;戻り先 URL の Base64&gt;&amp;text=&lt;案内文&gt;&amp;browser=1)
     * 要求であれば戻り先 URL・案内文・ブラウザ表示の有無を YamadaApplication に格納する.
     */
    public boolean isBarcodeScanFromUrl(Uri uri) {
        // isOpaque is checked because Uri.getQueryParameter throws on opaque URIs such as
        // ymd:barcodereader.
        if (uri == null || !"ymd".equals(uri.getScheme()) || uri.isOpaque()
                || !"barcodereader".equals(uri.getHost())) {
            return false;
        }
        String url = uri.getQueryParameter("url");
        if (url != null && url.length() > 0) {
            try {
                // A decoding failure rejects the URL before anything is stored. A missing or empty
                // url parameter is stored unchanged.
                url = new String(Base64.decode(url, Base64.URL_SAFE | Base64.NO_WRAP));
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        app().setBase64Url(url);
        app().setBarcodeScanText(uri.getQueryParameter("text"));
        app().setShowBrowser("1".equals(uri.getQueryParameter("browser")));
        return true;
    }
}
