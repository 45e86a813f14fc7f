/*
 * Each test starts from openWebScreen. It fetches the init info through MobileAPIClient from the
 * stub server, stores it on the application with a fresh background time, and opens
 * NewWebActivity. route calls the screen's WebViewClient.shouldOverrideUrlLoading directly. A test
 * can therefore feed any URL and check whether the screen took it over (true) or left it to the
 * WebView (false), then read the intent started or the URL loaded instead. waitFor is shared with
 * the other test classes and polls a condition while running the main looper, for results that
 * come back from other threads.
 */
package jp.co.fenrenix.android.yamadamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.function.BooleanSupplier;

import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIClient;
import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIGetInitializeInfoResult;
import stubserver.AppRoutes;
import stubserver.StubServer;

/** The web screen, its link routing and the "android" bridge, on the stand-in's init info. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * The top page URL from the init info; the screen loads it first.
     */
    private static final String TOP = "https://sp.shop.example/smrt/index.php?module=top";
    private YamadaApplication app;
    private NewWebActivity web;
    private WebView webView;

    /**
     * Up to 3000 rounds of a 10 ms sleep plus a main-looper idle, about 30 seconds at most, so
     * results posted by background work get to run. The condition is checked first, so if it
     * already holds the method returns without idling. When time runs out the method returns
     * silently, and the caller's assertions decide.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Fetches the init info from the stand-in as the app does and opens the web screen on it. */
    static NewWebActivity openWebScreen() throws Exception {
        StubServer.start();
        AppRoutes.status = null;
        // AboutActivity is used here as the Context for MobileAPIClient and to reach the
        // application object.
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // A one-element array lets the lambda store the callback's result; result[0] stays null
        // until the callback runs, and that is what waitFor polls.
        final MobileAPIGetInitializeInfoResult[] result = new MobileAPIGetInitializeInfoResult[1];
        MobileAPIClient.getInstance(about.get(), "https://app.example/smrt/index.php?module=api&action=GetInitializeInfo", null)
                .getInitializeInfo(r -> result[0] = r);
        waitFor(() -> result[0] != null);
        YamadaApplication app = (YamadaApplication) about.get().getApplication();
        app.setInitInfo(result[0]);
        // A background time of now keeps the session within its limit when the screen resumes.
        app.setTimeEnteredBackground(new Date());
        return Robolectric.buildActivity(NewWebActivity.class).setup().get();
    }

    @Before
    public void setUp() throws Exception {
        web = openWebScreen();
        app = web.app();
        webView = web.findViewById(R.id.web);
    }

    private boolean route(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void topPageMenuAndAbout() throws Exception {
        assertEquals(TOP, shadowOf(webView).getLastLoadedUrl());
        Menu menu = ((NavigationView) web.findViewById(R.id.navigation_drawer)).getMenu();
        assertEquals("お知らせ", menu.findItem(R.id.group1_item0).getTitle().toString());
        assertEquals("設定", menu.findItem(R.id.group2_item0).getTitle().toString());
        assertFalse(menu.findItem(R.id.group1_item2).isVisible());
        // The icon is set after the menu is built, so the test waits for it before asserting.
        waitFor(() -> menu.findItem(R.id.group2_item0).getIcon() != null);
        assertTrue(menu.findItem(R.id.group2_item0).getIcon() != null);

        menu.performIdentifierAction(R.id.group1_item1, 0);
        assertEquals("https://sp.shop.example/smrt/index.php?module=shop", shadowOf(webView).getLastLoadedUrl());
        web.findViewById(R.id.web_about_button).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumeAfterSessionKeepRestartsTheApp() {
        // A second screen is built and then paused, so each resume below checks the time set by
        // setTimeEnteredBackground. Worked example: 29 minutes ago keeps the screen open, while 31
        // minutes ago finishes it and starts StartupActivity, so the limit lies between the two.
        ActivityController<NewWebActivity> screen = Robolectric.buildActivity(NewWebActivity.class).setup().pause();
        long minute = 60 * 1000;
        app.setTimeEnteredBackground(new Date(System.currentTimeMillis() - 29 * minute));
        screen.resume();
        assertFalse(screen.get().isFinishing());

        screen.pause();
        app.setTimeEnteredBackground(new Date(System.currentTimeMillis() - 31 * minute));
        screen.resume();
        assertTrue(screen.get().isFinishing());
        assertEquals(StartupActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnHomeAsksAndClosesWithCacheCleared() throws Exception {
        // With force-clear-cache on, a file put in the cache dir must be gone after the back-key
        // exit.
        app.saveForceClearCacheSetting(true);
        java.io.File cached = new java.io.File(web.getCacheDir(), "page.tmp");
        cached.createNewFile();
        // A history entry on module=home makes the screen treat back as a request to close, which
        // it asks about, instead of going back a page.
        shadowOf(webView).pushEntryToHistory("https://sp.shop.example/smrt/index.php?module=home");
        web.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Advances the looper by 100 ms so work posted after the button press runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(web.isFinishing());
        assertFalse(cached.exists());
    }

    @Test
    public void linkKindsRoute() {
        // A mailto link becomes an ACTION_SEND with the address before the query part as
        // EXTRA_EMAIL.
        assertTrue(route("mailto:info@support.example?subject=Q"));
        Intent mail = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertTrue(route("tel:0000000000"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(web).getNextStartedActivity().getAction());

        // ymdsmrtbrowser=standard sends the page to an outside browser, with that parameter
        // removed from the URL.
        assertTrue(route("https://sp.shop.example/smrt/index.php?ymdsmrtbrowser=standard&module=news"));
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://sp.shop.example/smrt/index.php?module=news", browser.getDataString());

        // false means the WebView loads these itself: a plain page, one with g_admob, and
        // ymd:gmocheckin.
        assertFalse(route("https://sp.shop.example/smrt/index.php?module=news"));
        assertFalse(route("https://sp.shop.example/smrt/index.php?module=news&g_admob=2"));
        assertFalse(route("ymd:gmocheckin"));

        // Both settings links open their system settings screen; location permission is granted
        // first for the GPS one, and neither finishes the web screen.
        assertTrue(route("ymd:settings_bluetooth"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(route("ymd:settings_gps"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());
        assertFalse(web.isFinishing());

        // ymd:coupon restarts the app from StartupActivity and finishes the web screen.
        assertTrue(route("ymd:coupon"));
        assertEquals(StartupActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void aboutPushSettingGoesWithPushFlagPages() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The click turns push off in AboutActivity. A page with v_push_flg=on is then taken over
        // and reloaded with the header V_PUSH_APP_FLG set to Off, carrying the app's setting in
        // the request.
        about.findViewById(R.id.push_check).performClick();
        assertFalse(app.loadPushStatus());
        String page = "https://sp.shop.example/smrt/index.php?module=push&v_push_flg=on";
        assertTrue(route(page));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Off", shadowOf(webView).getLastAdditionalHttpHeaders().get("V_PUSH_APP_FLG"));
    }

    @Test
    public void paymentLinkLeavesTheWebScreen() {
        // A payment: link is taken over and closes the web screen.
        assertTrue(route("payment:pay?id=1"));
        assertTrue(web.isFinishing());
    }

    @Test
    public void barcodeLinkScansAndFillsItsReturnUrl() {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // The return URL travels Base64-encoded, URL-safe and without line breaks; its {barcode}
        // token is replaced by the scanned code.
        String back = android.util.Base64.encodeToString(
                "https://sp.shop.example/smrt/index.php?module=item&jan={barcode}".getBytes(),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        // The text parameter becomes the scanner's displayMessage extra.
        assertTrue(route("ymd://barcodereader?url=" + back + "&text=scan"));
        Intent scan = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(ZxingActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("scan", scan.getStringExtra("displayMessage"));

        // Worked example: scanning EAN_13 code 4901234567894 loads the return URL with
        // jan=4901234567894.
        web.didScanResult("EAN_13", "4901234567894");
        assertEquals("https://sp.shop.example/smrt/index.php?module=item&jan=4901234567894", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void barcodeLinkScansOnceTheCameraIsAllowed() {
        // Without the camera permission the route asks for it first, and Robolectric records that
        // request as an activity started for result with code 2001. Answering 2001 with GRANTED
        // then starts ZxingActivity.
        assertTrue(route("ymd://barcodereader?text=scan"));
        assertEquals(2001, shadowOf(web).getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        web.onRequestPermissionsResult(2001, new String[]{android.Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(ZxingActivity.class.getName(), shadowOf(web).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void settingUrlCarriesGpsAndBleState() {
        // With gps in LOCATION_PROVIDERS_ALLOWED, the setting page is reloaded with gps=ON;
        // Bluetooth is not turned on here, which gives ble=OFF.
        Settings.Secure.putString(web.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        assertTrue(route("https://sp.shop.example/smrt/index.php?module=setting"));
        assertEquals("https://sp.shop.example/smrt/index.php?module=setting&gps=ON&ble=OFF", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void gpsUrlGetsTheLocationInMicroDegrees() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) web.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // The shop page is taken over and loaded once a location arrives. Latitude and longitude
        // are added as integer micro-degrees: 35.681236 × 1,000,000 = 35681236 and 139.767125
        // gives 139767125.
        assertTrue(route("https://sp.shop.example/smrt/index.php?module=shop"));
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(35.681236);
        here.setLongitude(139.767125);
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://sp.shop.example/smrt/index.php?module=shop&ymdlat=35681236&ymdlot=139767125",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void redirectFlagIsStripped() {
        // v_redirect_flg is removed and the rest of the URL is loaded in the WebView.
        assertTrue(route("https://sp.shop.example/smrt/index.php?v_redirect_flg=1&module=news"));
        assertEquals("https://sp.shop.example/smrt/index.php?module=news", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void bridgeAppIdOpensShoppingSession() throws Exception {
        // The bridge is registered as "android"; setProfile turns 19800102 into 1980-01-02 on the
        // application.
        JavaScript bridge = (JavaScript) shadowOf(webView).getJavascriptInterface("android");
        bridge.setAppID("app0001");
        bridge.setMemberID("1000001");
        bridge.setProfile("19800102", "1", "3");
        assertEquals("1980-01-02", app.getBirthday());

        // A mall link needs a session. An Auth3 call goes out with the app id set above, a
        // mallsession cookie is stored for the mall host, and the original URL is then loaded.
        // waitFor covers the network round trip.
        String mall = "https://mall.shop.example/cart?item=1";
        assertTrue(route(mall));
        waitFor(() -> mall.equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals(mall, shadowOf(webView).getLastLoadedUrl());
        assertEquals("app0001", AppRoutes.calls.get("Auth3").get("appid"));
        assertTrue(CookieManager.getInstance().getCookie("https://mall.shop.example").startsWith("mallsession="));
        assertTrue(app.getMallSession().isValid());
    }

    @Test
    public void unknownAppIdSendsBackToReissue() throws Exception {
        // With no app id given through the bridge in this test, the mall link ends on the reissue
        // form (StartupActivity with gotoSequence 20), and no mall session is kept.
        assertTrue(route("https://mall.shop.example/cart?item=1"));
        waitFor(() -> web.isFinishing());
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(20, next.getIntExtra("gotoSequence", 0));
        assertNull(app.getMallSession());
    }
}
