/*
 * Hosts the app's web view and intercepts page loads. onPageStarted and shouldOverrideUrlLoading
 * both route each URL through handleUrl, which tries the GPS/Bluetooth status check, then the
 * session re-auth check, then the location check, and finally strips v_redirect_flg, issuing a
 * rewritten load whenever one of them claims the URL. Asynchronous steps finish through fields
 * that remember the pending URL: urlAfterAuth3 is loaded when the auth handler reports success,
 * and urlAfterGps gets coordinates appended once the locator or the permission callback fires.
 * onPageFinished sets screen brightness for the barcode page and shows a pending check-in dialog,
 * and onResume restarts the app after too long in the background.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenrenix.android.yamadamobile.GMO.CheckinReceiver;
import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIClient;
import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIGetInitializeInfoResult;
import jp.co.fenrenix.android.yamadamobile.mobileAPI.NamedSite;
import jp.selneza.gci_sdk.checkin.GCI;
import jp.selneza.gci_sdk.checkin.GCIException;

/**
 * Implements the check-in fragment's button callbacks (onClose, onCheckin), so the dialog shown
 * from onPageFinished reports back to this activity.
 */
public class NewWebActivity extends WebAppActivityBase implements CheckinFragment.OnButtonClickListener {

    // バーコード読込みの時の画面の明るさ
    private static final float SCREEN_BRIGHTNESS_BARCODE = 0.7f;

    /**
     * Window attributes captured on the first finished page; null until then, which is how
     * onPageFinished tells the first call apart from later ones.
     */
    WindowManager.LayoutParams lp;
    /**
     * Brightness to restore when leaving the barcode page; taken from the window on the first page
     * and refreshed when the barcode page is entered from a dimmer setting.
     */
    float screenBright;

    // バーコードのメッセージが表示済みか
    private boolean barcodeMessageShown = false;

    // GPS情報取得クラス
    private final Locator locator = new Locator(this);

    /**
     * Set in onCreate before super.onCreate, so the cookie calls in the page callbacks find it
     * initialised.
     */
    MobileAPIClient mobileApiClient = null;

    // 認証3 URL
    private String urlAfterAuth3;

    /**
     * URL of a location-gated page; onRocate appends ymdlat/ymdlot to it and loads it, and the
     * permission callback relies on it still holding the URL parked by handleGpsUrl.
     */
    private String urlAfterGps;

    /**
     * Delivers re-auth results on the main thread while holding the activity only weakly, so a
     * queued message does not keep a destroyed activity alive; a message arriving after the
     * activity is collected is dropped.
     */
    private static class AuthResultHandler extends Handler {
        private final WeakReference<NewWebActivity> mActivity;

        AuthResultHandler(NewWebActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            NewWebActivity activity = mActivity.get();
            if (activity != null) {
                activity.authResultHandleMessage(message);
            }
        }
    }
    private final AuthResultHandler authResultHandler = new AuthResultHandler(this);
    /**
     * Hides the progress shown when re-auth started; on success the common task runs the callback,
     * which stamps the auth time (so handleAuth3Url skips re-auth until the session duration
     * passes), resets cookies and loads the URL saved in urlAfterAuth3.
     */
    private void authResultHandleMessage(Message message) {
        this.dismissProgress();
        ShoppingCommonTasks.handleAuth3Result(this, message, new Runnable() {
            public void run() {
                app().setLastAuth3time(new Date());
                mobileApiClient.initCookie();
                MobileAPIClient.getInstance().loadUrl(webView, urlAfterAuth3);
            }
        });
    }

    /**
     * Returns true when it has taken over the load by issuing a new one, so callers cancel the
     * original. The status-parameter check runs first, and the v_redirect_flg strip only runs when
     * no other handler claimed the URL.
     */
    private boolean handleUrl(String url) {
        if (handleGpsBleSettingUrl(url))
            return true;
        if (handleAuth3Url(url))
            return true;
        if (handleGpsUrl(url))
            return true;

        Log.d("url:" + url);
        if (url.contains("v_redirect_flg=1")) {
            // Example: a?v_redirect_flg=1&x=1 becomes a?x=1, a?v_redirect_flg=1 becomes a, and
            // a?x=1&v_redirect_flg=1 becomes a?x=1; the first replacement must run before the
            // second so a following parameter keeps its '?'.
            String s = url.replace("?v_redirect_flg=1&", "?");
            s = s.replace("?v_redirect_flg=1", "");
            s = s.replace("&v_redirect_flg=1", "");
            MobileAPIClient.getInstance().loadUrl(webView, s);
            return true;
        }
            return false;
    }

    /**
     * Claims a URL containing one of the configured GPS URL fragments unless it already carries
     * ymdlat, which stops the load built by onRocate from being intercepted again.
     */
    private boolean handleGpsUrl(String url) {
        for (String gpsUrl : app().getInitInfo().getGpsUrls()) {
            if (url.contains(gpsUrl)) {
                if (url.contains("ymdlat"))
                    return false;
                this.urlAfterGps = url;

                // From API 23 location access is a runtime permission; if either one is missing,
                // the URL stays parked and onRequestPermissionsResult resumes with onRocate under
                // request code 2000. Every branch cancels the original load before any location
                // arrives.
                if (Build.VERSION.SDK_INT>= 23) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(  Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED){
                        requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}
                                ,2000);
                        return true;
                    }
                    onRocate();
                    return true;
                } else {
                    onRocate();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Coordinates are scaled by 1e6 and truncated to ints, e.g. latitude 35.5 becomes 35500000 and
     * longitude 139.25 becomes 139250000. A null location leaves the page unloaded, and the
     * separator depends on whether the saved URL already has a query.
     */
    private void onRocate() {
        locator.locate(new Locator.OnLocateListener() {
            public void onLocate(Location location) {
                if (location == null) {
                    return;
                } else {
                    int lat = (int) (location.getLatitude() * 1e6);
                    int lon = (int) (location.getLongitude() * 1e6);
                    try {
                        // The URI is parsed only to inspect the query; a parse failure is logged
                        // and nothing is loaded.
                        URI uri = new URI(urlAfterGps);
                        if (uri.getQuery() != null && uri.getQuery().length() > 0) {
                            urlAfterGps += "&";
                        } else {
                            urlAfterGps += "?";
                        }
                        urlAfterGps += String.format("ymdlat=%d&ymdlot=%d", lat, lon);

                        MobileAPIClient.getInstance().loadUrl(webView, urlAfterGps);
                    } catch (URISyntaxException e) {
                        Log.d(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Acts only when the init info enables re-auth. A URL is claimed when its host contains one of
     * the shopping site URLs and either no auth time is recorded or the recorded time plus the
     * session duration has passed; e.g. with 1800 seconds, an auth at 10:00:00 covers loads up to
     * 10:30:00 inclusive.
     */
    private boolean handleAuth3Url(String url) {
        MobileAPIGetInitializeInfoResult initResult = app().getInitInfo();
        if (initResult.useAuth3()) {
            // 認証3
            boolean useAuth3 = true;
            try {
                URI uri = new URI(url);
                // Reset so that only a host match turns re-auth back on; a URL that fails to parse
                // falls to the catch and loads normally.
                useAuth3 = false;
                for (NamedSite site : initResult.getShoppingUrls()) {
                    if (uri.getHost() != null && uri.getHost().contains(site.getUrl())) {
                        useAuth3 = true;
                    }
                }
                if (useAuth3) {
                    if (url.contains("v_redirect_flg=1")) {
                        String s = url.replace("?v_redirect_flg=1&", "?");
                        s = s.replace("?v_redirect_flg=1", "");
                        s = s.replace("&v_redirect_flg=1", "");
                        url = s;
                    }

                    // Null after onCreate clears it, so the first shopping page in this activity
                    // always triggers re-auth.
                    Date lastDate = app().getLastAuth3time();
                    if (lastDate != null) {
                        long authTime = lastDate.getTime() + initResult.getShoppingSessionDurationSeconds() * 1000;
                        Date currentDate = new Date();
                        if (currentDate.getTime() <= authTime) {
                            useAuth3 = false;
                        } else {
                            // セッション期限切れのため、認証3をやり直す
                            YamadaAlertDialog.show(this, "サンプル電機", "セッションが切れました。セッションの再取得を行います。");
                        }
                    }

                    if (useAuth3) {
                        // 認証3
                        String authUrl = app().getInitInfo().getAuth3Url();
                        showProgress("認証中…");
                        ShoppingCommonTasks.requestAuth3(this, authResultHandler, authUrl);
                        // The cleaned URL is kept for authResultHandleMessage to load after a
                        // successful auth.
                        this.urlAfterAuth3 = url;
                        return true;
                    }
                }
            } catch (URISyntaxException e) {
                Log.d(e.getMessage());
            }
            return false;
        }
        return false;
    }

    /**
     * Appends gps=ON/OFF and/or ble=ON/OFF to a URL matching a configured setting fragment and
     * loads it; a URL already containing the text gps or ble is skipped, which keeps the reloaded
     * URL from being claimed again.
     */
    private boolean handleGpsBleSettingUrl(String url) {
        MobileAPIGetInitializeInfoResult initInfo = app().getInitInfo();

        boolean isMatched = false;
        // GPS状態送信が必要なURLかどうか
        for (String gpsSettingUrl : initInfo.getGpsSettingUrls()) {
            if (url.contains(gpsSettingUrl)) {
                if (url.contains("gps"))
                    continue;

                isMatched = true;

                // GPS ONチェック
                String str= Settings.Secure.getString(this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // GPS counts as on when the allowed-providers setting text contains gps.
                int idx=str.indexOf("gps",0);
                if (idx < 0) {
                    Log.d("GPS: OFF");
                    url += "&gps=OFF";
                } else {
                    Log.d("GPS: ON");
                    url += "&gps=ON";
                }
            }
        }
        // BLE状態送信が必要なURLかどうか
        for (String bleSettingUrl : initInfo.getBleSettingUrls()) {
            if (url.contains(bleSettingUrl)) {
                if (url.contains("ble"))
                    continue;

                isMatched = true;

                // BLEチェック
                BluetoothAdapter btAdapter= BluetoothAdapter.getDefaultAdapter();
                // A device with no Bluetooth adapter is reported as OFF.
                if(btAdapter != null){
                    if(!btAdapter.isEnabled()){
                        Log.d("Bluetooth: OFF");
                        url += "&ble=OFF";
                    } else {
                        Log.d("Bluetooth: ON");
                        url += "&ble=ON";
                    }
                } else {
                    Log.d("Bluetooth: OFF");
                    url += "&ble=OFF";
                }
            }
        }

        // Both loops append to the same URL, so a URL matching both kinds gets both parameters in
        // a single load.
        if (isMatched) {
            MobileAPIClient.getInstance().loadUrl(this.webView, url);
            return true;
        } else {
            return false;
        }
    }

    protected String getUrl() {
        return app().getInitInfo().getAppTopUrl();
    }

    /**
     * Cookies are initialised and the stored re-auth time cleared before super.onCreate runs, so a
     * shopping page opened in this activity needs a fresh re-auth.
     */
    protected void onCreate(Bundle savedInstanceState) {
        // cookie初期化
        mobileApiClient = MobileAPIClient.getInstance(this, "", null);
        mobileApiClient.initCookie();

        app().setLastAuth3time(null);

        super.onCreate(savedInstanceState);
    }

    /**
     * Releases the locator that onRocate uses for location requests.
     */
    protected void onDestroy() {
        locator.close();
        super.onDestroy();
    }

    protected void onPageFinished(WebView view, String url) {
        if(!isFinishing())
            mobileApiClient.checkCookieUpdate();

        // The first finished page only records the window's brightness; later pages set 0.7 on the
        // barcode page and restore the recorded value elsewhere. The recorded value is refreshed
        // only when the current one is below 0.7, so a default negative brightness is remembered,
        // while a page already at 0.7 does not overwrite it.
        if(lp == null) {
            lp = this.getWindow().getAttributes();
            screenBright = lp.screenBrightness;
        }
        else {
            if (url.equals(app().getInitInfo().getBarcodeUrl())) {

                if (lp.screenBrightness < SCREEN_BRIGHTNESS_BARCODE) {
                    screenBright = lp.screenBrightness;
                }
                lp.screenBrightness = SCREEN_BRIGHTNESS_BARCODE;
            } else {
                lp.screenBrightness = screenBright;
            }
        }
        this.getWindow().setAttributes(lp);

        // When a check-in dialog is shown, the base class's page-finished handling is skipped for
        // this page.
        if (showCheckinDialog())
            return;

        super.onPageFinished(view, url);
    }



    /**
     * Shows the check-in dialog once for the check-in event StartupActivity was opened with: the
     * success layout for an NFC (type 3) or QR (type 4) check-in, else the check-in layout.
     */
    private boolean showCheckinDialog() {
        HashMap<String, String> checkinInfo = app().getCheckinInfo();
        if (checkinInfo == null)
            return false;
        // Cleared before showing, so later page finishes return false and reach the base handling.
        app().setCheckinInfo(null);
        boolean isSuccess = "3".equals(checkinInfo.get("type")) || "4".equals(checkinInfo.get("type"));
        CheckinFragment.newInstance(this, checkinInfo, isSuccess).show(getFragmentManager(), "checkin");
        return true;
    }

    public void onClose() {
    }

    // チェックインボタン: SDKが保持するチェックイン権利でチェックインする
    public void onCheckin() {
        try {
            // Checks in with the data set the SDK returns, reporting through a callback built on
            // the check-in receiver's shared instance; an SDK exception is only logged.
            GCI.checkin(this, GCI.getCheckinDataSet(this), CheckinReceiver.getInstance(this).new CheckinCallback(this));
        } catch (GCIException e) {
            Log.d(e.getMessage());
        }
    }

    /**
     * Shows the barcode-expiry notice at most once per activity instance, tracked by
     * barcodeMessageShown.
     */
    private void showBarcodeMessage(String url) {
        if (barcodeMessageShown)
            return;
        if (url.equals(app().getInitInfo().getBarcodeUrl())) {
            YamadaAlertDialog.show(this, "サンプル電機", "セキュリティ確保のため、表示後一定時間を経過するとバーコードが無効になります\n時間を置いてご利用される場合、「バーコード再表示」ボタンをクリックして再度バーコードを表示してください。");
            barcodeMessageShown = true;
        }
    }

    /**
     * A claimed URL is stopped here, but super.onPageStarted still runs for it.
     */
    protected void onPageStarted(WebView view, String url) {
        if (handleUrl(url)) {
            view.stopLoading();
        }

        super.onPageStarted(view, url);
    }

    protected void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // No network-error dialog when the app was started by a barcode app's URL scheme.
        if (app().getBarcodeScanFromUrlScheme()) {
            // バーコードアプリからのスキームで起動した場合
            return;
        }

        YamadaAlertDialog.show(this, "エラーが発生しました", "通信エラーが発生しました。\n通信可能な状態で再度お試し下さい。\n\n長時間繋がらない場合には、コールセンターにお問い合わせください。\n\nお問い合わせ先\t：\tサンプル電機\nメール\t：\tinfo@support.example\n電話番号\t：\t0000-000-000\n営業時間\t：\t10時～21時年中無休（但し、元旦は除く）");
    }

    protected void onWebSettings(WebView webView) {
        super.onWebSettings(webView);

        // ピンチインピンチアウト
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setDomStorageEnabled(true);
        System.out.println("setDomStorageEnabled = " + webView.getSettings().getDomStorageEnabled());
    }

    /**
     * Same routing as onPageStarted. An unclaimed URL carrying v_push_flg=on is loaded with the
     * V_PUSH_APP_FLG header set to On or Off from the stored push setting, and anything else goes
     * to the base class.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (handleUrl(url)) {
            return true;
        } else if (url.contains("v_push_flg=on")) {
            Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
            String pushOnOff;
            if(app().loadPushStatus()){
                pushOnOff = "On";
            }else{
                pushOnOff = "Off";
            }
            additionalHttpHeaders.put("V_PUSH_APP_FLG", pushOnOff);
            view.loadUrl(url, additionalHttpHeaders);
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
	}

    protected void onResume() {
        super.onResume();

        // 一定時間以上バックグラウンドだった場合
        MobileAPIGetInitializeInfoResult initInfo= null;
        initInfo = app().getInitInfo();
        boolean expire = false;
        if (initInfo == null || app().getTimeEnteredBackground() == null) {
            expire = true;
        } else {
            // Restarts when init info or the background timestamp is missing, or when the time
            // spent in the background exceeds the session keep minutes, with zero meaning 2000 ms.
            // E.g. 30 minutes gives 1800000 ms, so returning after 31 minutes restarts and after
            // 29 does not.
            int baseInterval = initInfo.getSessionKeepMinutes()* 60 * 1000; // ms
            int interval = baseInterval ==0 ? 2000: baseInterval;
            Date currentDate = new Date();
            Date enteredBackgroundDate = app().getTimeEnteredBackground();

            long diff = currentDate.getTime() - enteredBackgroundDate.getTime();
            if (interval < diff) {
                expire = true;
            }
        }
        if (expire) {
            restartApplication();
        }
    }

    @Override
    public void onRequestPermissionsResult(  int requestCode,  String permissions[],  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 2000 matches the request in handleGpsUrl, with fine location at index 0 and coarse
        // at index 1. Fewer than two results (a cancelled request) do nothing; a denial with no
        // rationale offered leads to alertIntentStttings; granting both resumes the parked URL
        // through onRocate.
        switch (requestCode) {
          case 2000: {
              // If request is cancelled, the result arrays are empty.
              if (grantResults.length < 2) {
                  return;
              }
              if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                  if (!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION))
                      alertIntentStttings("設定画面へ移行します。");
                return;
              }else if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                  if (!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION))
                      alertIntentStttings("設定画面へ移行します。");
                  return;
              }else{
                  onRocate();
              }

          }
    } }

    /**
     * Offers a jump to this app's details page in system settings; Cancel only closes the dialog.
     * The application's display flag is set before the dialog is shown.
     */
    @Override
    public void    alertIntentStttings(String alertText) {
        String title = "設定画面遷移";
        String message = alertText;

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(title);
        alertDlg.setMessage(message);
        alertDlg.setPositiveButton("OK",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {

                Intent settingsIntent =
                        new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(settingsIntent);
            }
        });
        alertDlg.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        app().setDisplayAlertDialogCondition(true);
        alertDlg.show();
    }

}
