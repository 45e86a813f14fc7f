/*
 * Shows the app's web pages in a WebView inside a screen with a drawer and a toolbar, and connects
 * page navigation with barcode/QR scanning, NFC scanning and Google Mobile Ads interstitials and
 * banners. onCreate fills the drawer from the init info's menu items, wires two sets of buttons,
 * builds the ad views and installs a WebViewClient. That client passes its callbacks to the
 * overridable hooks onPageStarted, onPageFinished, shouldOverrideUrlLoading and onReceivedError,
 * and onCreate then loads getUrl(). The g_admob query parameter of a URL picks the ad behaviour,
 * values "1" to "4", and is read by shouldOverrideUrlLoading, showAdMobLoadUrl, openUrlBrowser and
 * onPageFinished. Flags kept on app() link a shown interstitial to its onAdClosed callback and to
 * scan results arriving in onActivityResult: the pending ad URL, the scan-from-URL-scheme flag and
 * the open-browser flag.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import jp.co.fenrenix.android.yamadamobile.mobileAPI.HamburgerMenuItem;
import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIClient;

/**
 * A concrete subclass must implement getUrl. It is read for the first load, for the g_admob check
 * at start-up and when matching hosts for HTTP authentication.
 */
public abstract class WebAppActivityBase extends BaseActivity {
    public View viewAd = null;
    protected WebView webView;

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * These toolbar buttons get their visibility rewritten by changeToolbarIcon after every
     * finished page, depending on login state and URL.
     */
    private ImageButton btnBack, btnRefresh, btnShopQR, btnShopNFC, btnMember, btnHome;
    private MobileAPIClient request;
    private Handler sessionExpirationHandler;

    /**
     * One shared instance is posted with an 8-second delay in onPageStarted. Because it is always
     * the same object, handler.removeCallbacks in onPageFinished, onReceivedError and onDestroy
     * can cancel exactly this timeout.
     */
    private final Runnable dismissProgressRunnable = new Runnable() {
        @Override
        public void run() {
            dismissProgress();
        }
    };

    /**
     * Created while the activity is being constructed, so it runs the progress timeout and the
     * delayed finish work on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Maps each menu resource id (group1_itemN / group2_itemN) to that item's position in the
     * menuItems list. SparseIntArray.get returns 0 for an id that was never added, which resolves
     * to the first list entry.
     */
    private final SparseIntArray itemIdMap = new SparseIntArray();

    /**
     * Passed to ShoppingCommonTasks.handleAuth3Result as the success callback; its body does
     * nothing.
     */
    private Runnable onSuccessAuth3 = new Runnable() {
        @Override
        public void run() {
        }
    };


    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a destroyed
     * activity in memory.
     */
    private static class Auth3ResultHandler extends Handler {
        private final WeakReference<WebAppActivityBase> mActivity;

        Auth3ResultHandler(WebAppActivityBase activity) {
            mActivity = new WeakReference<WebAppActivityBase>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only messages with what == 0 are forwarded; every other code is dropped.
            if (msg.what != 0) {
                return;
            }

            WebAppActivityBase activity = mActivity.get();

            // The activity may already have been collected, and in that case the message is
            // ignored.
            if (activity != null) {
                activity.auth3ResultHandleMessage(msg);
            }

        }
    }

    private Auth3ResultHandler auth3ResultHandler = new Auth3ResultHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.web_app);

        /*** メニューの設定開始***/
        Toolbar Toolbar = (Toolbar) findViewById(R.id.toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's navigation button. syncState then matches the
        // indicator to whether the drawer is currently open.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, Toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerToggle.setDrawerIndicatorEnabled(true);
        Toolbar.setNavigationIcon(R.drawable.header_menu);

        // The same list is captured by the selection listener. The indexes stored in itemIdMap
        // below are positions in this list, so the two must stay in step.
        final ArrayList<HamburgerMenuItem> menuItems = app().getInitInfo().getMenuItems();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_drawer);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
                final int id = menuItem.getItemId();
                // Looks up the list position stored for the tapped placeholder id. For example, if
                // group2_item0 was mapped to 2, tapping it selects menuItems.get(2).
                final int index = itemIdMap.get(id);
                final HamburgerMenuItem item = menuItems.get(index);

                // A link value of "config" opens AboutActivity. Any other non-empty link is loaded
                // through the ad-aware loader, and empty links do nothing.
                if ("config".equals(item.getLinkUrl())) {
                    //自社で行う処理
                    Intent intent = new Intent(WebAppActivityBase.this, AboutActivity.class);
                    startActivity(intent);
                }else{
                    //リンク設定の処理
                    String url=item.getLinkUrl();
                    if (!TextUtils.isEmpty(url)) {
                         showAdMobLoadUrl(url);
                    }
                }
                // The drawer closes after every selection. Returning true marks the event as
                // handled.
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
        });

        final Menu menu = navigationView.getMenu();
        final String baseUrl = app().getInitInfo().getIconBaseUrl();
        final TextAppearanceSpan appearanceSpan1 =
                new TextAppearanceSpan(this, R.style.TextAppearance1);
        final TextAppearanceSpan appearanceSpan2 =
                new TextAppearanceSpan(this, R.style.TextAppearance2);
        final int iconFilterColor1 = getResources().getColor(R.color.colorItemIconFilter1);
        final int iconFilterColor2 = getResources().getColor(R.color.colorItemIconFilter2);
        // i1 and i2 count the placeholders used so far in groups 1 and 2. j is the position in
        // menuItems and advances for every item, including skipped ones.
        int i1 = 0;
        int i2 = 0;
        int j = 0;

        // j はメニュー項目リスト内の位置
        for (final HamburgerMenuItem item : menuItems) {
            final SpannableString title;
            final int colorFilter, resId;
            final String group = item.getGroup();
            final MenuItem menuItem;

            // Every item must have a non-null group, since equals is called on it. Only "1" and
            // "2" get a drawer slot.
            if (group.equals("1")) {
                resId = getResources().getIdentifier("group1_item" + i1, "id", getPackageName());
                colorFilter = iconFilterColor1;
            } else if (group.equals("2")) {
                resId = getResources().getIdentifier("group2_item" + i2, "id", getPackageName());
                colorFilter = iconFilterColor2;
            } else {
                j += 1;
                continue;
            }

            // getIdentifier returns 0 when the layout has no placeholder with that name. Extra
            // items in a group are therefore dropped, but j still advances so later mappings keep
            // their real list positions.
            if (resId == 0) {
                j += 1;
                continue;
            }

            menuItem = menu.findItem(resId);
            title = new SpannableString(item.getTitle());

            if (group.equals("1")) {
                title.setSpan(appearanceSpan1, 0, title.length(), 0);
            } else {
                title.setSpan(appearanceSpan2, 0, title.length(), 0);
            }

            menuItem.setTitle(title);
            // Starts a DownloadTask with the menu item, the group's filter colour and an icon URL
            // built as baseUrl + "/" + icon.
            new DownloadTask(menuItem, colorFilter).execute(new String[]{baseUrl + "/" + item.getIcon()});
            itemIdMap.append(resId, j);

            if (group.equals("1")) {
                i1 += 1;
            } else {
                i2 += 1;
            }
            j += 1;
        }

        // Continues from the counters left by the loop above and hides each unused placeholder
        // until no id exists. With placeholders group1_item0..4 and two group-1 items, items 2 to
        // 4 are hidden.
        for (; ; ) {
            final int resId =
                    getResources().getIdentifier("group1_item" + i1, "id", getPackageName());

            if (resId <= 0) {
                break;
            }

            menu.findItem(resId).setVisible(false);
            i1 += 1;
        }

        for (; ; ) {
            final int resId =
                    getResources().getIdentifier("group2_item" + i2, "id", getPackageName());

            if (resId <= 0) {
                break;
            }

            menu.findItem(resId).setVisible(false);
            i2 += 1;
        }


        //戻るボタン
        btnBack = (ImageButton) findViewById(R.id.web_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages whose URL contains "ymdsmrtbackbtnoff=true" turn off this back button. The
                // web_back_button listener and onKeyDown make the same check.
                if (!webView.getUrl().contains("ymdsmrtbackbtnoff=true")) {
                    WebBackForwardList chl = webView.copyBackForwardList();
                    if (chl.getCurrentIndex() > 0) {
                        String toUrl = chl.getItemAtIndex(chl.getCurrentIndex() - 1).getUrl();
                    }
                    webView.goBack();
                }
            }
        });

        //再読み込みボタン
        btnRefresh = (ImageButton) findViewById(R.id.web_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        //ショップQR
        btnShopQR = (ImageButton) findViewById(R.id.shop_qr);

        // The QR button appears only when the init info's QR reader flag is set; otherwise it is
        // removed from the layout with GONE.
        if (app().getInitInfo().getQrReaderFlag()) {
            btnShopQR.setVisibility(View.VISIBLE);
            btnShopQR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears any earlier scan context. With no base64 URL, a QR result goes
                    // through ScanningCode and a barcode through the JAN URL. showBrowser = true
                    // makes didScanResult load a QR target straight into the WebView.
                    app().setBarcodeScanFromUrlScheme(false);
                    app().setBase64Url(null);
                    app().setBarcodeScanText(null);
                    app().setShowBrowser(true);
                    startBarcodeScan();
                }
            });
        } else {
            btnShopQR.setVisibility(View.GONE);
        }

        //ショップnfc
        btnShopNFC = (ImageButton) findViewById(R.id.shop_nfc);
        btnShopNFC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNfcGuide();
            }
        });

        //ymdココログ
        btnMember = (ImageButton) findViewById(R.id.member);
        btnMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the init info's barcode URL through showAdMobLoadUrl. A null or empty
                // value is ignored.
                String url = app().getInitInfo().getBarcodeUrl();
                if (!TextUtils.isEmpty(url)) {
                    showAdMobLoadUrl(url);
                }
            }
        });

        //ホーム
        btnHome = (ImageButton) findViewById(R.id.web_home);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = app().getInitInfo().getHomeUrl();
                if (!TextUtils.isEmpty(url)) {
                    showAdMobLoadUrl(url);
                }
            }

        });

        /**** 広告 *****/
        TextView debugText = (TextView) findViewById(R.id.debugText);
        debugText.setVisibility(View.GONE);

        // Built once here and reloaded in every onStart, so a fresh ad is usually ready when
        // showInterstitial runs.
        interstitialAd = new InterstitialAd(getBaseContext());
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(final int errorCode) {
                Log.d(String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode)));
            }

            // Continues the action the ad interrupted, read from app(). A pending scan starts the
            // scanner; a pending browser open calls openUrlBrowser again with the stored alert
            // flag; otherwise the pending URL is loaded. In that last case the URL is still set
            // when showAdMobLoadUrl runs, so its g_admob=2 branch clears it and loads the page
            // instead of showing another ad.
            @Override
            public void onAdClosed() {
                String url = app().getAdMobForUrl();
                if (url != null) {
                    if (app().getAdMobBarcodeScan()) {
                        app().setAdMobBarcodeScan(false);
                        app().setAdMobForUrl(null);
                        startBarcodeScan();
                    } else if (app().getAdMobOpenBrowser()) {
                        app().setAdMobForUrl(null);
                        openUrlBrowser(url, app().getAdMobOpenBrowserAlert());
                    } else {
                         showAdMobLoadUrl(app().getAdMobForUrl());
                    }
                }

            }
        });

        /***AdMob***/
        adView = new AdView(this);
        // The banner lives inside layout_ad. It is loaded here and again in each onResume, and its
        // visibility and Y position are changed per page in onPageFinished.
        adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        adView.setAdSize(AdSize.BANNER);
        logoTopLayout = ((LinearLayout) findViewById(R.id.logotop_layout));
        layout_ad = ((FrameLayout) findViewById(R.id.layout_ad));

        layout_ad.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        sessionExpirationHandler = new Handler();


        // This second group of buttons uses separate view ids. Note that its home button restarts
        // the application instead of loading the home URL.
        ImageButton btnBack = (ImageButton) findViewById(R.id.web_back_button);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!webView.getUrl().contains("ymdsmrtbackbtnoff=true")) {
                    webView.goBack();
                }
            }
        });

        ImageButton btnReload = (ImageButton) findViewById(R.id.web_reload_button);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        ImageButton btnScan = (ImageButton) findViewById(R.id.barcode_scan_button);
        if (app().getInitInfo().getQrReaderFlag()) {
            btnScan.setVisibility(View.VISIBLE);
            btnScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app().setBarcodeScanFromUrlScheme(false);
                    app().setBase64Url(null);
                    app().setBarcodeScanText(null);
                    app().setShowBrowser(true);
                    startBarcodeScan();
                }
            });
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike the GONE used for the
            // toolbar QR button.
            btnScan.setVisibility(View.INVISIBLE);
        }

        ImageButton btnBarcode = (ImageButton) findViewById(R.id.web_barcode_button);
        btnBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = app().getInitInfo().getBarcodeUrl();
                // Unlike the toolbar member button, only null is filtered out here, so an empty
                // URL is still passed on.
                if (url != null) {
                    showAdMobLoadUrl(url);
                }
            }
        });

        ImageButton btnAbout = (ImageButton) findViewById(R.id.web_about_button);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //自社で行う処理
                Intent intent = new Intent(WebAppActivityBase.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        ImageButton btnHome = (ImageButton) findViewById(R.id.web_home_button);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.stopLoading();
                restartApplication();
            }
        });

        webView = (WebView) findViewById(R.id.web);
        // WebViewUtil applies the WebView settings before the client is installed and before any
        // URL is loaded.
        WebViewUtil.webViewSettings(webView);

        webView.setWebViewClient(new WebViewClient() {
          @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // This exact custom URL is consumed and handed to openYBNView; it is never loaded.
                if(url.equals("ymd:beacon_kichijoji")) {
                    openYBNView();
                    return true;
                }else if(url.startsWith("ymd://nfcreader")){
                    if (hasNfcFeature()) {
                        startNfcScan();
                    } else {
                        showDialogWhenWithoutNfcFeature();
                    }
                    return true;
                }else{
                    /*** AdMob ***/
                    try {
                        Uri urlParse = Uri.parse(url);
                        String admob_type = urlParse.getQueryParameter("g_admob");

                        if (admob_type != null) {
                            switch (admob_type) {
                                case "1": //intersitial
                                    showInterstitial(0);
                                    break;
                                case "2": //intersitial OpenBrowser
                                    // Two-step handshake. On the first pass no URL is pending and
                                    // an ad is loaded, so the ad shows, the URL is stored and
                                    // loading is cancelled; onAdClosed later loads the stored URL.
                                    // If no ad is loaded, or a URL was already pending, the slot
                                    // is cleared and the page loads normally.
                                    if (app().getAdMobForUrl() == null && interstitialAd.isLoaded()) {
                                        showInterstitial(0);
                                        app().setAdMobForUrl(url);//初回だけセットし、2回目は空にする
                                        return true;
                                    }
                                    app().setAdMobForUrl(null);//Admob一回のみ呼び出し後に初期化する
                                    break;
                                case "3": //Banner
                                    layout_ad.setVisibility(View.VISIBLE);
                                    break;
                                case "4": //Logo Banner
                                    // Shows the logo bar and moves the banner down by the logo's
                                    // height. onPageFinished later recomputes the position from
                                    // the stored initial Y.
                                    logoTopLayout.setVisibility(View.VISIBLE);
                                    layout_ad.setY(layout_ad.getY() + logoTopLayout.getHeight());
                                    layout_ad.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    break;
                            }

                         }
                    } catch (Exception ex) {
                        Log.d("AdMob parameter check error:", ex.getMessage());
                    }


                    /*** Barcode Reader ***/
                    try {
                        Uri urlParse = Uri.parse(url);
                        // When isBarcodeScanFromUrl accepts the URL, the scanner opens and the
                        // page is not loaded.
                        if (isBarcodeScanFromUrl(urlParse)) {
                            startBarcodeScan();
                            return true;
                        }
                    } catch (Exception ex) {
                        Log.d("Barcode Reader check error:", ex.getMessage());
                    }

                    // Order of checks: WebViewUtil's shared rules, then the subclass hook, then
                    // the default. The default returns false, which lets the WebView load the URL
                    // itself.
                    if (WebViewUtil.shouldOverrideUrlLoading(webView, WebAppActivityBase.this, url))
                        return true;

                    if (WebAppActivityBase.this.shouldOverrideUrlLoading(view, url))
                        return true;

                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                // No progress dialog appears while a scan started from a URL scheme is pending.
                // Otherwise the 8-second timeout dismisses the dialog if onPageFinished never
                // arrives.
                if (!app().getBarcodeScanFromUrlScheme()) {
                    showProgress("ページを取得中…");
                    handler.postDelayed(dismissProgressRunnable, 8 * 1000);
                }
                updateBackButton();
                // The subclass hook runs before super. The base hook records the banner's initial
                // Y on the first page start.
                WebAppActivityBase.this.onPageStarted(view, url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Cancels the pending timeout so it cannot close a progress dialog opened later
                // for another page.
                handler.removeCallbacks(dismissProgressRunnable);
                dismissProgress();
                updateBackButton();

                WebAppActivityBase.this.onPageFinished(view, url);

                /* AdMob */
                if("3".equals(checkAdMob(url))) {
                  if (app().getAdMobInitY() != layout_ad.getY()) {
                      layout_ad.setY(app().getAdMobInitY());
                  }
                  logoTopLayout.setVisibility(View.INVISIBLE);
                  layout_ad.setVisibility(View.VISIBLE);
                }else if("4".equals(checkAdMob(url))) {
                    if (app().getAdMobInitY() == layout_ad.getY()) {
                       layout_ad.setY(app().getAdMobInitY());
                       layout_ad.setY(layout_ad.getY() + logoTopLayout.getHeight());
                    }
                   logoTopLayout.setVisibility(View.VISIBLE);
                   layout_ad.setVisibility(View.VISIBLE);
                }else {
                    //AD Banner 終了処理
                    logoTopLayout.setVisibility(View.INVISIBLE);
                    layout_ad.setVisibility(View.INVISIBLE);
                }

                // changeToolbarIcon also runs inside the base onPageFinished hook above, so a
                // subclass that keeps that hook updates the toolbar twice per page.
                changeToolbarIcon(app().getMemberID(), url);
                // Sets or clears FLAG_SECURE for every page, so the window only blocks screenshots
                // while a secure URL is showing.
                controlScreenshotOfSecretScreen(url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {
                // Only hosts matching getUrl() or the home URL are answered with the credentials
                // in the code. Any other host gets the default WebViewClient handling, which
                // cancels the request.
                if (isAppHost(host)) {
                    handler.proceed("USERNAME", "PASSWORD");
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            private boolean isAppHost(final String host) {
                if (host == null) {
                    return false;
                }
                // Host comparison ignores case, and null URLs are skipped. A URL without a host
                // never matches because the host string is never null here.
                final String[] appUrls = {WebAppActivityBase.this.getUrl(), app().getInitInfo().getHomeUrl()};
                for (final String appUrl : appUrls) {
                    if (appUrl != null && host.equalsIgnoreCase(Uri.parse(appUrl).getHost())) {
                        return true;
                    }
                }
                return false;
            }

            private void updateBackButton() {
                // Inside onCreate, btnBack here resolves to the local web_back_button declared
                // earlier, not to the toolbar field of the same name.
                btnBack.setEnabled(webView.canGoBack());
            }

            // Handles a load error the same way as a finished page for the progress dialog
            // (timeout cancelled, dialog dismissed), then forwards the error to the subclass hook.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                handler.removeCallbacks(dismissProgressRunnable);
                dismissProgress();
                WebAppActivityBase.this.onReceivedError(view,
                        errorCode, description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        /******* postAppSettings *******/
        onWebSettings(webView);

        // Start-up requested a scan through a URL scheme. For g_admob "2" the scan is only marked
        // on app() for onAdClosed to start. For "1" an ad is shown and the scan starts at once.
        // Otherwise the scan starts directly.
        if (app().getBarcodeScanFromUrlScheme()) {
            if ("2".equals(checkAdMob(getUrl()))) {
               app().setAdMobBarcodeScan(true);
            } else if ("1".equals(checkAdMob(getUrl()))) {
                showInterstitial(0);
                startBarcodeScan();

            } else {
                startBarcodeScan();
            }
        }

        // The first page goes through the same ad-aware loader as the buttons and the drawer.
        showAdMobLoadUrl(getUrl());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the interstitial on every start so one is normally ready.
        loadInterstitial(viewAd);  //Admobのリフレッシュを毎回行う
    }

    protected void onPageStarted(WebView view, String url) {
        // 0 means "not yet recorded". The banner's Y is taken on the first page start, after
        // layout, and used later to restore its position.
        if(app().getAdMobInitY() == 0) {
            app().setAdMobInitY(layout_ad.getY());
        }
    }

    /**
     * Default hook: logs whether a member ID exists and opens openYBNView when the event came from
     * a URL scheme for a logged-in member. It then updates the toolbar.
     */
    protected void onPageFinished(WebView view, String url) {
        final String memberId = app().getMemberID();

        if (memberId != null && memberId.length() > 0) {
            Log.d(TAG, "----- MemberId : " + memberId);
        } else {
            Log.d(TAG, "----- MemberId : null or empty");
        }

        if (app().getEventFromUrlScheme()) {
            if( memberId != null && memberId.length() > 0){
                openYBNView();
            }
        }
        changeToolbarIcon(memberId, url);
    }

    protected void onReceivedError(WebView view,
                                   int errorCode, String description, String failingUrl) {
    }

    /**
     * Reached through Auth3ResultHandler for what == 0 messages. It dismisses progress before the
     * shared handler processes the result.
     */
    private void auth3ResultHandleMessage(Message msg) {
        dismissProgress();
        ShoppingCommonTasks.handleAuth3Result(this, msg, onSuccessAuth3);
    }

    /**
     * Returning false lets the client fall through to the default handling, which loads the URL.
     */
    protected boolean shouldOverrideUrlLoading(final WebView view, String url) {
        return false;
    }

    protected void onWebSettings(WebView webView) {
    }

    protected abstract String getUrl();

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key is always consumed, so the system never finishes the activity on its own.
        // On the home URL it asks to confirm exit. On pages with "ymdsmrtbackbtnoff=true" it does
        // nothing. Otherwise it goes back in history, or asks to confirm exit when there is no
        // history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final String url = webView.getUrl();

            if (app().getInitInfo().isHomeUrl(url)) {
                YamadaAlertDialog.showYesNo(this, "アプリを終了します。",
                        "よろしいですか？", "OK", onFinishListener,
                        "キャンセル", null);
                return true;
            }

            if (!url.contains("ymdsmrtbackbtnoff=true")) {
                if (webView.canGoBack()){
                      webView.goBack();
                       return true;
                }
                  YamadaAlertDialog.showYesNo(this, "アプリを終了します。",
                        "よろしいですか？", "OK", onFinishListener,
                        "キャンセル", null);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * URLs with "ymdsmrtbrowser=standard" leave the toolbar unchanged. With no member ID, or on a
     * logo-only URL, the drawer is locked closed and only back (if there is history) and refresh
     * show. With a member ID the drawer unlocks and the member button shows; the buttons then
     * depend on whether the URL is home, the NFC top page or any other page.
     */
    private void changeToolbarIcon(final String memberId, final String url) {
        if (url.contains("ymdsmrtbrowser=standard")) {
            return;
        }

        if (memberId == null || memberId.length() == 0 || app().getInitInfo().isOnlyymdlogoUrl(url)) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            btnHome.setEnabled(true);

            if (webView.canGoBack()) {
                btnBack.setVisibility(View.VISIBLE);
            } else {
                btnBack.setVisibility(View.GONE);
            }

            btnRefresh.setVisibility(View.VISIBLE);
            btnShopQR.setVisibility(View.GONE);
            btnMember.setVisibility(View.GONE);
            btnShopNFC.setVisibility(View.GONE);

        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            btnHome.setEnabled(true);
            btnMember.setVisibility(View.VISIBLE);

            if (app().getInitInfo().isHomeUrl(url)) {
                btnBack.setVisibility(View.GONE);
                btnRefresh.setVisibility(View.GONE);
                btnShopQR.setVisibility(View.VISIBLE);
                btnMember.setBackgroundResource(R.drawable.icon_member_txt);
                btnShopNFC.setVisibility(View.VISIBLE);
            } else if (app().getInitInfo().isNfcTopUrl(url)) {
                btnShopNFC.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.GONE);
            } else {
                btnBack.setVisibility(View.VISIBLE);
                btnRefresh.setVisibility(View.VISIBLE);
                btnShopQR.setVisibility(View.GONE);
                btnMember.setBackgroundResource(R.drawable.icon_member_txt);
                btnShopNFC.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 秘密画面制御
     *
     * @param url
     */
    private void controlScreenshotOfSecretScreen(final String url) {
        // FLAG_SECURE stops screenshots and blanks the window in the recent-apps view while it is
        // set.
        if (app().getInitInfo().isSecureUrl(url)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onPause() {
        // The banner follows the activity lifecycle: paused here, resumed and reloaded in
        // onResume, destroyed in onDestroy.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the delayed dismiss from running after the activity is gone.
        handler.removeCallbacks(dismissProgressRunnable);
        dismissProgress();

        if (request != null) {
            request.cancellAll();
            auth3ResultHandler.removeMessages(
                    auth3ResultHandler.obtainMessage().what);
        }

        // Removes messages whose what equals a freshly obtained message's what (0), then drops the
        // auth3 handler reference.
        if (sessionExpirationHandler != null) {
            sessionExpirationHandler.removeMessages(
                    auth3ResultHandler.obtainMessage().what);
            auth3ResultHandler = null;
        }

        request = null;
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();

        // Requests a fresh banner on every resume, in addition to the one requested in onCreate.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void startBarcodeScan() {
        // From API 23 camera access is a runtime permission. Without it the request uses code 2001
        // and returns, and onRequestPermissionsResult calls this method again once access is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // 拒否されている場合
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 2001);
                return;
            }
        }
        // 許可されている場合
        Intent intent = new Intent(this, ZxingActivity.class);
        // The prompt text comes from app(). The scanner's result returns to onActivityResult under
        // code 1001.
        intent.putExtra("displayMessage", app().getBarcodeScanText());
        startActivityForResult(intent, 1001);
    }

    private void startNfcScan() {
        Intent scanIntent = new Intent(this, NfcScanActivity.class);
        // The NFC result returns under code 1002 as a "url" extra that is loaded into the WebView.
        startActivityForResult(scanIntent, 1002);
    }

    /**
     * A QR code with a valid URL is turned into a target URL. Any other non-empty format,
     * including a QR code whose text is not a valid URL, takes the barcode branch. An empty text
     * or empty format counts as failure, which is how onActivityResult reports a cancelled scan.
     */
    public void didScanResult(String format, String resultsString) {

        boolean scanFailed = true;

        if (resultsString == null || isNullOrEmpty(resultsString)) {
            // NOP
        } else {
            resultsString = resultsString.trim();

            if (format.equals(BarcodeFormat.QR_CODE.toString()) && URLUtil.isValidUrl(resultsString)) {
                // QR Code
                String moveUrl;
                if (app().getBase64Url() != null && app().getBase64Url().length() > 0) {
                    // Adds the scanned URL as qr_url to the base64 URL. For example, "base/p?a=1"
                    // gives "base/p?a=1&qr_url=<encoded>", and "base/p" gives
                    // "base/p?qr_url=<encoded>".
                    String parameterDelim = (app().getBase64Url().indexOf("?") >= 0) ? "&" : "?";
                    moveUrl = app().getBase64Url() + parameterDelim + "qr_url=" + Uri.encode(resultsString);
                } else {
                    ScanningCode msc = new ScanningCode();
                    moveUrl = msc.getUrlFromScanCode(resultsString, app().getInitInfo().getNfcTopUrl());
                }
                Log.d("BarcodeReader moveUrl:" + moveUrl);
                app().setBarcodeScanFromUrlScheme(false);
                // With showBrowser set, as the scan buttons do, the target loads directly into the
                // WebView and skips the g_admob handling in showAdMobLoadUrl.
                if (app().getShowBrowser()) {
                    webView.loadUrl(moveUrl);
                } else {
                   showAdMobLoadUrl(moveUrl);
                }
                scanFailed = false;

            } else if (!format.equals("")) {
                // Real barcode
                if (null != app().getBase64Url()) {
                    String url;
                    // Puts the scanned code in place of "{barcode}" in the template and clears the
                    // template so it is used only once.
                    url = app().getBase64Url().replace("{barcode}", resultsString);
                    app().setBase64Url(null);
                    if (app().getShowBrowser()) {
                      openUrlBrowser(url, false);
                    } else {
                        showAdMobLoadUrl(url);
                    }
                    app().setBarcodeScanFromUrlScheme(false);
                } else {
                    if (app().getInitInfo().getBarcodeJanUrl() != null && URLUtil.isValidUrl(app().getInitInfo().getBarcodeJanUrl())) {
                        final String finalizeRes = resultsString;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            String janeUrl = app().getInitInfo().getBarcodeJanUrl().replace("{barcode}", finalizeRes);
                            if(janeUrl.contains("ymdsmrtbrowser=standard")){
                               // Removes the parameter in its three positions before opening the
                               // page externally. "x?ymdsmrtbrowser=standard&y=1" becomes "x?y=1",
                               // "x?ymdsmrtbrowser=standard" becomes "x", and
                               // "x?a=1&ymdsmrtbrowser=standard" becomes "x?a=1".
                               janeUrl = janeUrl.replace("?ymdsmrtbrowser=standard&", "?").replace("?ymdsmrtbrowser=standard", "").replace("&ymdsmrtbrowser=standard", "");
                               openUrlBrowser(janeUrl,false);
                             } else {
                                showAdMobLoadUrl(janeUrl);
                             }
                            }
                         });
                    } else {
                        final String finalizeRes = resultsString;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WebAppActivityBase.this, "URLなし JANコード：" + finalizeRes, Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                }
                scanFailed = false;
            }
        }

        // Failures from a URL-scheme scan are silent and only reset the flag. Failures from a
        // user-started scan show a toast.
        if (scanFailed) {
            if (app().getBarcodeScanFromUrlScheme()) {
                app().setBarcodeScanFromUrlScheme(false);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WebAppActivityBase.this, "バーコードの読み込みに失敗しました", Toast.LENGTH_LONG).show();
                     }
                });
            }
        }
    }

    public boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * With g_admob "2" and no browser open pending, the URL and alert choice are stored, the flag
     * is set and an ad is shown; onAdClosed then calls back in and reaches the else branch. There,
     * "1" shows an ad alongside, the flag is cleared and the page opens externally. When an alert
     * is requested it opens after a confirm dialog, unless the URL contains "browserdialog=off".
     */
    private void openUrlBrowser(final String url, boolean openBrowserAlert) {
        //AdMob広告の場合は広告表示後にBrowser起動
        if ("2".equals(checkAdMob(url)) && !app().getAdMobOpenBrowser()) {
            app().setAdMobForUrl(url);
            app().setAdMobOpenBrowser(true);
            app().setAdMobOpenBrowserAlert(openBrowserAlert);
            showInterstitial(0);
        } else {
            if ("1".equals(checkAdMob(url))) {
                showInterstitial(0);
           }
            app().setAdMobOpenBrowser(false);
            if (openBrowserAlert) {
                if (url.contains("browserdialog=off")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebAppActivityBase.this);
                        alertDialogBuilder.setTitle("");
                        alertDialogBuilder.setMessage("以下のページを開きます。よろしいですか？\n[" + url + "]");
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                        });
                        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                app().setDisplayAlertDialogCondition(false);
                            }
                        });
                        // The dialog-showing flag is set before show. Only the Cancel button
                        // resets it to false here.
                        app().setDisplayAlertDialogCondition(true);
                        alertDialogBuilder.show();

                        }
                    });
                }
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            }
    }

    // NFC関連 hasNfcFeature showDialogWhenWithoutNfcFeature...
    public boolean hasNfcFeature() {
        // True only when the device has an NFC adapter and it is enabled.
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) { //ダイアログも出さない
            return false;
        } else {
            if (nfcAdapter.isEnabled()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * No adapter shows a notice with only OK. An adapter that is switched off offers a button to
     * the NFC settings. An enabled adapter shows nothing.
     */
    public void showDialogWhenWithoutNfcFeature() {
        // check NFC device.
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) { //ダイアログ出す
            YamadaAlertDialog.showYesNo(this, null,
                    getResources().getString(R.string.no_nfc_device_label), "OK",
                    null, null, null);
            return;
        } else { //有
            if (nfcAdapter.isEnabled()) { //端末有、NFC設定ON, ダイアログ出さない
                return;
            }
        }
        //端末有、NFC設定OFF, ダイアログ出す
        YamadaAlertDialog.showYesNo(this, null,
                getResources().getString(R.string.off_nfc_function_label), "設定",
                onMoveNfcSettingsListener, "キャンセル", null);
    }

    /**
     * With working NFC it shows the usage guide or starts scanning; otherwise it explains why NFC
     * cannot be used.
     */
    public void startNfcGuide() {
        if (hasNfcFeature()) {
            showPopupActivity();
        } else {
            showDialogWhenWithoutNfcFeature();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes: 1001 is the barcode scanner, 1002 the NFC scan, 1003 the NFC usage guide.
        // A non-OK scanner result is passed on as ("", "") so didScanResult reports a failure.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                final String format = intent.getStringExtra("format");
                final String resultString = intent.getStringExtra("content");
                didScanResult(format, resultString);
            } else {
                didScanResult("", "");
            }
        }

        if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                System.out.println("NFC SCAN Success");
                System.out.println(intent.getStringExtra("url"));
                final String url = intent.getStringExtra("url");
                // The NFC result URL loads directly into the WebView, without the g_admob
                // handling.
                webView.loadUrl(url);
            } else {
                System.out.println("NFC SCAN Failed");
                // NOP
            }
        }

        if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                // Closing the usage guide with RESULT_OK goes straight on to scanning.
                startNfcScan();
            }
        }
    }

    private final DialogInterface.OnClickListener onFinishListener
            = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // The progress dialog is shown first. After 50 ms loading stops, the cache is cleared
            // according to the saved force-clear setting, and the activity finishes.
            showProgress("終了処理中…");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();

                    final boolean forceClearCache = app().loadForceClearCacheSetting();
                    final CacheManager cm = new CacheManager(WebAppActivityBase.this);
                    cm.clearCache(forceClearCache);

                    dismissProgress();
                    finish();
                }
            }, 50L);
        }
    };

    private final DialogInterface.OnClickListener onMoveNfcSettingsListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent();
            // Opens the system NFC settings screen so the user can turn NFC on.
            intent.setAction(Settings.ACTION_NFC_SETTINGS);
            startActivity(intent);
        }
    };

//Admob
    private InterstitialAd interstitialAd;
    private AdView adView;
    public LinearLayout logoTopLayout;
    public FrameLayout layout_ad;

    public void loadInterstitial(View view) {
        AdRequest adReq = new AdRequest.Builder().
                build();
        interstitialAd.loadAd(adReq);
    }

    /**
     * A frequency of 0 shows the ad whenever one is loaded. With n > 0 it shows only when
     * nextInt(n) returns 0: for n = 3, the values 0 to 2 give about one show in three calls. A
     * negative n makes nextInt throw. Every caller here passes 0.
     */
    public void showInterstitial(int frequency) {
        if (frequency != 0) {
            int rand = new Random().nextInt(frequency);
            if (rand == 0) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }else{
                    Log.d("" ,"Interstitial ad was not ready to be shown...... ");
                }
            }
        } else {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

        /**
         * Returns the g_admob value when it is "1" to "4", and "0" when it is missing or anything
         * else, e.g. g_admob=5 gives "0". getQueryParameter throws UnsupportedOperationException
         * for opaque URIs, and this method does not catch it.
         */
        public String checkAdMob(String url){
            Uri url_param = Uri.parse(url);
            String admob_type = url_param.getQueryParameter("g_admob");

            if (admob_type != null) {
                switch (admob_type) {
                    case "1":case "2": case "3": case "4": return admob_type;
                }
            }
            return "0";
        }

    /**
     * Same g_admob "1"/"2" handling as the WebView client, followed by a load through
     * MobileAPIClient. On the first "2" pass, with an ad ready, it only stores the URL and
     * returns. onAdClosed calls back with that URL still set, which clears it and loads the page.
     */
    public void   showAdMobLoadUrl(String url){
       Uri url_param = Uri.parse(url);
       String admob_type = url_param.getQueryParameter("g_admob");

       if (admob_type != null) {
           if(admob_type.equals("1")){
               showInterstitial(0);
           } else if (admob_type.equals("2")) {
               if ( app().getAdMobForUrl() == null && interstitialAd.isLoaded() ) {
                  showInterstitial(0);
                  app().setAdMobForUrl(url);//初回だけセットし、2回目は空にする
                  return;
               } else {
                  app().setAdMobForUrl(null) ;//Admob一回のみ呼び出し後に初期化する
               }
           }
           MobileAPIClient.getInstance().loadUrl(webView, url);
           return;
        }
        MobileAPIClient.getInstance().loadUrl(webView, url);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as from an interrupted request, does nothing. A refusal where the
        // system would still show a rationale returns silently, so the next tap asks again. A
        // refusal where the rationale is not shown offers the app settings screen. A grant
        // restarts the scan.
        if (2001 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 拒否した場合
                // 以後は表示しない場合、表示しない
                boolean display = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                if (display) {
                    return;
                }
                String message = "設定画面に移行します。よろしいですか。";
                alertIntentStttings(message);
                return;
            }
            if (grantResults.length > 0) {
                startBarcodeScan();
            }
        }
        return;
    }

    public void alertIntentStttings(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("設定画面");
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this package's app-details settings page, where the camera permission can
                // be turned on by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // なにもしない
            }
        });
        app().setDisplayAlertDialogCondition(true);
        alertDialogBuilder.show();
    }

    /**
     * NFCの使い方表示
     **/
    private void showPopupActivity() {
        SharedPreferences pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        Log.v("NFC_POPUP_ACTIVITY = " + pref.getBoolean("NFC_POPUP_ACTIVITY", true));

        // While NFC_POPUP_ACTIVITY reads true, which is the default when the key is absent, the
        // guide opens under code 1003. Otherwise scanning starts directly.
        if (pref.getBoolean("NFC_POPUP_ACTIVITY", true)) {
            startActivityForResult(new Intent(this, NfcUsageActivity.class),
                    1003);
        } else {
            startNfcScan();
        }
    }

    /* ADMOB *********************************************
      ERROR_CODE_INTERNAL_ERROR	 処理中に内部のエラーが発生しました。
      ERROR_CODE_INVALID_REQUEST 無効なリクエストです。
      ERROR_CODE_NETWORK_ERROR 要求された広告の読み込み中にネットワーク経由でのエラーが発生しました。
      ERROR_CODE_NO_FILL アドサーバーからの広告量が不足しています。アドサーバーでターゲットに合う広告が無いときに起こります。
    *******************************************/
    private String getErrorReason(final int errorCode) {
        // Error codes not listed give an empty reason string in the log.
        String errorReason = "";
        switch(errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "ERROR_CODE_INTERNAL_ERROR";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "ERROR_CODE_INVALID_REQUEST";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "ERROR_CODE_NETWORK_ERROR";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "ERROR_CODE_NO_FILL";
                break;
        }
        return errorReason;
    }

    /**
     * Called for the "ymd:beacon_kichijoji" URL and from onPageFinished when an event arrived
     * through a URL scheme for a logged-in member.
     */
    private void openYBNView() {
    }
}
