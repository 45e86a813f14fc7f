/*
 * Bridge object exposed to JavaScript in a WebView: pages query device state, open system
 * settings, move the WebView to SDK pages and start a check-in. Methods marked
 * @JavascriptInterface run off the UI thread, so anything touching the WebView is posted to it and
 * dialogs go through runOnUiThread. A check-in flows from checkInCheck to showCheckInCheck, which
 * shows the pending CheckinDataSet from GCI, then to GCI.checkin with a CheckinCallback that, on
 * success, POSTs to the check-in history page the same way moveToCheckinHistory does. Status
 * methods answer with the strings "0" or "1".
 */
package jp.selneza.gci_sdk.ui;

import sdk.core.lib.common.CheckinHelper;
import sdk.internal.common.text.MessageFormatter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import jp.selneza.gci_sdk.R;
import jp.selneza.gci_sdk.checkin.CheckinDataSet;
import jp.selneza.gci_sdk.checkin.GCI;
import jp.selneza.gci_sdk.checkin.GCIException;
import jp.selneza.gci_sdk.checkin.GCIGlobalVariable;
import jp.selneza.gci_sdk.checkin.GCIUrl;
import jp.selneza.gci_sdk.checkin.GCIUtil;

/**
 * Javascript I/F
 * <p>
 * WebViewからのJavaScript呼び出し向け。
 * 端末から位置情報を取得するI/Fや、アプリ側から遷移先URLを制御するI/Fを提供する。
 */
public class GCIJavascriptInterface {
    /**
     * The activity is kept to build dialogs and read string resources; context is its application
     * context, used for settings checks, system services and starting activities.
     */
    public Activity activity = null;
    public Context context = null;
    /**
     * Stays null when the constructor gets a null WebView, and moveToAppTop, moveToShopList,
     * moveToMapList and moveToCheckinHistory then return without doing anything.
     */
    public WebView webView = null;

    /**
     * コンストラクタ
     *
     * @param activity アクティビティ
     * @param webView  WebView
     */
    public GCIJavascriptInterface(final Activity activity, final WebView webView) {
        this.activity = activity;
        this.context = activity.getApplicationContext();

        if (webView != null) {
            this.webView = webView;
            String ua = this.webView.getSettings().getUserAgentString();
            // Prefixing only when the agent does not already start with gci-sdk stops repeated
            // construction on the same WebView from stacking prefixes; the result reads
            // gci-sdk/<fixed version>; Android; <build fingerprint>; followed by the old agent.
            if (!ua.startsWith("gci-sdk")) {

                String userAgent = String.format("gci-sdk/%s; Android; %s; ",
                        "4.0.0", Build.FINGERPRINT);
                this.webView.getSettings().setUserAgentString(userAgent + ua);
            }
        }
    }

    /**
     * FPIDの登録（処理なし）
     *
     * @param fpid Flexible id
     */
    @JavascriptInterface
    public void setFpid(String fpid) {
        return;
    }

    /**
     * CUIDを取得する
     *
     * @return CUID
     */
    @JavascriptInterface
    public String getHashedCuid() {
        return GCIUtil.getHashedCuid(context);
    }

    /**
     * LocationManagerの取得
     *
     * @return ロケーション取得の端末設定。 0:off / 1:on
     */
    @JavascriptInterface
    public String getLocationStatus() {
        // Starts at "0" and becomes "1" only when the device reports all three location features
        // and either the GPS or the network provider is enabled; any Throwable on the way leaves
        // "0".
        String ret = "0";
        try {
            LocationManager locationManager = null;
            if ((context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION) &&
                    (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)))
                    && (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK))) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
            if (locationManager != null) {
                boolean isLoc = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isLoc) {
                    ret = "1";
                }
            }
        } catch (Throwable e) {
        }

        return ret;
    }

    /**
     * BluetoothManagerの取得
     *
     * @return Bluetooth状態。 0:off / 1:on
     */
    @JavascriptInterface
    public String getBluetoothStatus() {
        // Reports "0" only when the Bluetooth service or default adapter is missing or the adapter
        // is disabled; any Throwable thrown while checking yields "1".
        String ret = "1";
        try {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothManager != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                ret = "1";
            } else {
                ret = "0";
            }
        } catch (Throwable e) {
            ret = "1";
        }

        return ret;
    }

    /**
     * 位置情報設定画面へ遷移
     */
    @JavascriptInterface
    public void moveToConfigOfLocation() {
        try {
            // The settings screen opens only on devices with all three location features;
            // otherwise the call does nothing.
            if ((context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION) &&
                    (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)))
                    && (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK))) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // アプリケーションContextからの起動
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Bluetooth設定画面へ遷移
     */
    @JavascriptInterface
    public void moveToConfigOfBluetooth() {
        try {
            // Devices without Bluetooth get no screen and no error.
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                // アプリケーションContextからの起動
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * アプリトップへ遷移
     */
    @JavascriptInterface
    public void moveToAppTop() {
        if (webView != null) {
            try {
                // The URL is resolved on the calling thread and only loadUrl is posted, because
                // WebView methods must run on the WebView's own thread; an exception from GCIUrl
                // is printed and nothing loads.
                final String url = GCIUrl.getTopUrl(context);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 店舗一覧へ遷移
     */
    @JavascriptInterface
    public void moveToShopList() {
        if (webView != null) {
            try {
                // Same pattern as moveToAppTop, except that the load inside the posted Runnable is
                // also guarded.
                final String url = GCIUrl.getShopListUrl(context);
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * マップ一覧へ遷移
     */
    @JavascriptInterface
    public void moveToMapList() {
        if (webView != null) {
            try {
                // Same as moveToShopList, but for the map list URL.
                final String url = GCIUrl.getMapListUrl(context);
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * チェックイン履歴へ遷移
     */
    @JavascriptInterface
    public void moveToCheckinHistory() {
        if (webView == null) {
            return;
        }
        try {
            final String url = GCIUrl.getCheckinHistoryUrl(context);
            // Builds a form body such as cuid=<user id>&medium_id=<medium
            // id>&checkin_token=<token>, where the token comes from createCheckinToken over the
            // medium id, user id and the ci_kagi and ci_sio string resources; it is sent as a POST
            // body rather than a query string.
            final StringBuilder params = new StringBuilder();
            params.append("cuid=")
                    .append(CheckinHelper.getPreference(context, "user_id"))
                    .append("&medium_id=")
                    .append(GCIGlobalVariable.getMediumId(context))
                    .append("&checkin_token=")
                    .append(CheckinHelper.createCheckinToken(
                            GCIGlobalVariable.getMediumId(context),
                            CheckinHelper.getPreference(context, "user_id"),
                            activity.getString(R.string.ci_kagi),
                            activity.getString(R.string.ci_sio))
                    );
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getBytes encodes the form body with the platform default charset.
                        webView.postUrl(url, params.toString().getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * チェックイン判定
     */
    @JavascriptInterface
    public void checkInCheck() {
        // JavaScriptの呼び出しはUIスレッド外なので、ダイアログはUIスレッドで表示する
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCheckInCheck();
            }
        });
    }

    /**
     * Must run on the UI thread because it creates dialogs; checkInCheck is the path that ensures
     * this.
     */
    public void showCheckInCheck() {
        final CheckinDataSet checkinDataSet = GCI.getCheckinDataSet(context);
        // With no pending data set, the details button loads the /method page of the SDK domain
        // with the medium id as a query parameter; a GCIException while building that URL is
        // ignored and nothing loads.
        if (checkinDataSet == null) {
            new AlertDialog.Builder(activity)
                    .setMessage("現在チェックインできる店舗がありません。設定を確認してください。")
                    .setPositiveButton("詳細", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (webView != null) {
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String url = GCIUrl.getUrlDomain(context) + "/method";
                                            String query = url + "?medium_id=" + GCIGlobalVariable.getMediumId(context);
                                            webView.loadUrl(query);
                                        } catch (GCIException e) {
                                        }
                                    }
                                });
                            }
                        }
                    })
                    .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
        } else {
            String format = MessageFormatter.getDialogFormat(context);
            String shopName = checkinDataSet.getShopName();
            // The dialog text is the configured dialog format filled with the shop name and point
            // of the pending data set.
            String msg = MessageFormatter.format(format, shopName, checkinDataSet.getPoint());

            // Not cancelable, so back presses or outside taps cannot dismiss it and the user must
            // pick OK or Cancel.
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                    .setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The result is reported through CheckinCallback, which gets the
                                // activity and WebView so it can navigate afterwards; a
                                // GCIException from checkin is only printed.
                                GCI.checkin(context, checkinDataSet, new CheckinCallback(activity, webView));
                            } catch (GCIException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling hands the data set to GCI.removeCheckinDataSet instead of
                            // checking in.
                            GCI.removeCheckinDataSet(context, checkinDataSet);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Receives the check-in outcome; the activity is held through a WeakReference so a pending
     * callback does not keep a finished activity alive, and each handler returns quietly once that
     * activity has been collected.
     */
    static class CheckinCallback extends GCI.Callback {

        public WeakReference<Activity> activityWeakReference;
        public WebView webView;

        public CheckinCallback(Activity activity, WebView webView) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.webView = webView;
        }

        @Override
        public void onSuccess(int point, boolean isCheckin) {
            // With a WebView and a live activity, success moves to the check-in history by POSTing
            // the same cuid, medium_id and checkin_token form that moveToCheckinHistory builds.
            if (webView == null) {
                return;
            }
            final Activity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            Context context = activity.getApplicationContext();
            try {
                final String url = GCIUrl.getCheckinHistoryUrl(context);
                final StringBuilder params = new StringBuilder();
                params.append("cuid=")
                        .append(CheckinHelper.getPreference(context, "user_id"))
                        .append("&medium_id=")
                        .append(GCIGlobalVariable.getMediumId(context))
                        .append("&checkin_token=")
                        .append(CheckinHelper.createCheckinToken(
                                GCIGlobalVariable.getMediumId(context),
                                CheckinHelper.getPreference(context, "user_id"),
                                activity.getString(R.string.ci_kagi),
                                activity.getString(R.string.ci_sio))
                        );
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
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(String point) {
            Activity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            // The failure string passed in is shown as a long toast on the activity.
            Toast.makeText(activity, point, Toast.LENGTH_LONG).show();
        }
    }
}
