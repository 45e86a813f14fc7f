/*
 * Hosts a GCIWebView and picks its first page from the "type" extra of the launching intent. With
 * no type it loads the top page. The three check-in types POST the user id, medium id and a
 * check-in token to the check-in history page, and the two geo-push types load the shop detail
 * page for the "shop_id" extra. For "checkin" it also shows a dialog whose confirm button calls
 * GCI.checkin with a CheckinCallback, and on success that callback POSTs the form again with
 * type=checkedin. The back key walks the WebView history before leaving the activity.
 */
package jp.selneza.gci_sdk.ui.activity;

import sdk.core.lib.common.CheckinHelper;
import sdk.internal.common.text.MessageFormatter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

import jp.selneza.gci_sdk.R;
import jp.selneza.gci_sdk.checkin.CheckinDataSet;
import jp.selneza.gci_sdk.checkin.GCI;
import jp.selneza.gci_sdk.checkin.GCIException;
import jp.selneza.gci_sdk.checkin.GCIGlobalVariable;
import jp.selneza.gci_sdk.checkin.GCIUrl;
import jp.selneza.gci_sdk.ui.view.GCIWebView;

/**
 * Activity to display WebView.
 */
public class GCIActivity extends Activity {

    /**
     * {@literal WebView}.
     */
    public GCIWebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        setContentView(R.layout.activity_gci);
        // webView must be assigned before any branch runs, because every branch and
        // CheckinCallback.onSuccess post their loads through this field.
        webView = findViewById(R.id.webView);
        try {
            final Context appContext = getApplicationContext();

            // A launch without a type loads the top page and returns early, so no check-in dialog
            // appears.
            if (type == null) {
                final String url = GCIUrl.getTopUrl(appContext);
                webView.loadUrl(url);
                return;
            }

            switch (type) {
                case "nfc_checkin": {
                    // The body is "cuid=<user id>&medium_id=<medium
                    // id>&checkin_token=<token>&type=checkedin", and the token is built from that
                    // same medium id and user id plus two string resources.
                    final String       url       = GCIUrl.getCheckinHistoryUrl(appContext);
                    final StringBuilder params  = new StringBuilder()
                            .append("cuid=").append(CheckinHelper.getPreference(appContext, "user_id"))
                            .append("&medium_id=").append(GCIGlobalVariable.getMediumId(appContext))
                            .append("&checkin_token=").append(CheckinHelper.createCheckinToken(
                                    GCIGlobalVariable.getMediumId(appContext),
                                    CheckinHelper.getPreference(appContext, "user_id"),
                                    appContext.getString(R.string.ci_kagi),
                                    appContext.getString(R.string.ci_sio)
                            ))
                            .append("&type=checkedin");
                    // The POST is queued on the view's message queue, so it runs on the UI thread
                    // after onCreate returns. An exception inside it is only logged.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webView.postUrl(url, params.toString().getBytes());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                // Unlike the NFC and QR cases, this body has no type=checkedin pair, because the
                // user has not confirmed yet; the dialog below asks them to.
                case "checkin": {
                    final String url = GCIUrl.getCheckinHistoryUrl(appContext);
                    // Post USER_ID. mediumID, checkin_token, and so on.
                    final StringBuilder params = new StringBuilder()
                            .append("cuid=").append(CheckinHelper.getPreference(appContext, "user_id"))
                            .append("&medium_id=").append(GCIGlobalVariable.getMediumId(appContext))
                            .append("&checkin_token=").append(CheckinHelper.createCheckinToken(
                                    GCIGlobalVariable.getMediumId(appContext),
                                    CheckinHelper.getPreference(appContext, "user_id"),
                                    appContext.getString(R.string.ci_kagi),
                                    appContext.getString(R.string.ci_sio)
                            ));


                    // Only the POST is queued here. showCheckinDialog then runs at once, so the
                    // dialog is built before the history page has started loading.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webView.postUrl(url, params.toString().getBytes());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Show dialog.
                    showCheckinDialog();
                    break;
                }
                // Sends the same body as the NFC case, including type=checkedin.
                case "qr_checkin": {
                    final String       url     = GCIUrl.getCheckinHistoryUrl(appContext);
                    final StringBuilder params = new StringBuilder()
                            .append("cuid=").append(CheckinHelper.getPreference(appContext, "user_id"))
                            .append("&medium_id=").append(GCIGlobalVariable.getMediumId(appContext))
                            .append("&checkin_token=").append(CheckinHelper.createCheckinToken(
                                    GCIGlobalVariable.getMediumId(appContext),
                                    CheckinHelper.getPreference(appContext, "user_id"),
                                    appContext.getString(R.string.ci_kagi),
                                    appContext.getString(R.string.ci_sio)
                            ))
                            .append("&type=checkedin");
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webView.postUrl(url, params.toString().getBytes());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                case "beacon_geo_push": {
                    // shop_id is read as an int, and 0 is used when it is absent. For example, a
                    // notification carrying shop 12 loads getShopDetailUrl(appContext, 12).
                    final String url = GCIUrl.getShopDetailUrl(appContext, intent.getIntExtra("shop_id", 0));
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webView.loadUrl(url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                // Behaves the same as beacon_geo_push; only the type name differs.
                case "loc_geo_push": {
                    final String url = GCIUrl.getShopDetailUrl(appContext, intent.getIntExtra("shop_id", 0));
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webView.loadUrl(url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
            }
        } catch (GCIException e) {
            // A GCIException from building a URL or token is only logged, so the WebView keeps
            // whatever it already holds.
            e.printStackTrace();
        }
    }

    // Show dialog.
    public final void showCheckinDialog() {
        // Shop name and point text come from the notification intent. Any Throwable while building
        // or showing the dialog is only logged, so the activity stays open without the prompt.
        try {
            final Intent intent = getIntent();
            final String shopName  = intent.getStringExtra("shop_name");
            final String pointMsg  = intent.getStringExtra("point");
            // The data set is fetched once, before the dialog is shown, so both buttons act on the
            // same instance: confirm checks it in and Cancel removes it.
            final CheckinDataSet checkinDataSet = GCI.getCheckinDataSet(this);
            // The title is the app's label, and the message fills the dialog format with the shop
            // name and point text. setCancelable(false) means the back key or an outside tap
            // cannot close the dialog without a button choice.
            new AlertDialog.Builder(this)
                    .setTitle(getApplicationInfo().loadLabel(getPackageManager()))
                    .setMessage(MessageFormatter.format(
                            MessageFormatter.getDialogFormat(getApplicationContext()),
                            shopName,
                            pointMsg
                    ))
                    .setPositiveButton("チェックインする", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The callback is handed this activity and keeps it only through a
                                // WeakReference.
                                GCI.checkin(GCIActivity.this, checkinDataSet, new CheckinCallback(GCIActivity.this));
                            } catch (GCIException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GCI.removeCheckinDataSet(GCIActivity.this, checkinDataSet);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's own history. Only when there is no earlier page
        // does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This is an inner class, so it reads the enclosing activity's webView field directly. The
     * activity it holds weakly is used only for preferences, strings and URLs.
     */
    class CheckinCallback extends GCI.Callback {
        public WeakReference<Activity> activityWeakReference;

        public CheckinCallback(Activity activity) {
            this.activityWeakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void onSuccess(int resultCode, boolean checkedIn) {
            // If webView was never set, a successful check-in triggers no page reload.
            if (webView != null) {
                final Activity activity = activityWeakReference.get();
                try {
                    // Rebuilds the same body as the NFC and QR cases, ending with type=checkedin,
                    // so the history page reloads after the check-in.
                    final String       url     = GCIUrl.getCheckinHistoryUrl(activity);
                    final StringBuilder params = new StringBuilder()
                            .append("cuid=").append(CheckinHelper.getPreference(activity, "user_id"))
                            .append("&medium_id=").append(GCIGlobalVariable.getMediumId(activity))
                            .append("&checkin_token=").append(CheckinHelper.createCheckinToken(
                                    GCIGlobalVariable.getMediumId(activity),
                                    CheckinHelper.getPreference(activity, "user_id"),
                                    activity.getString(R.string.ci_kagi),
                                    activity.getString(R.string.ci_sio)
                            ))
                            .append("&type=checkedin");

                    // Queued like the other loads, so postUrl runs on the UI thread whatever
                    // thread delivered the callback.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webView.postUrl(url, params.toString().getBytes());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Failures while building the URL or token are logged, and the page is left as
                    // it was.
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onFailure(String message) {}
    }
}
