package jp.co.fenrenix.android.yamadamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

/** Barcode / QR scan (A7), NFC price tags (A8) and push messages (A9). */
@RunWith(RobolectricTestRunner.class)
public class ScanNfcPushTest {
    private static final String NFC_TOP = "https://sp.shop.example/smrt/index.php?module=nfc";
    private NewWebActivity web;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        web = WebScreenTest.openWebScreen();
        webView = web.findViewById(R.id.web);
    }

    /** Starts the activity that the web screen asked for, lets it act, and hands its result back. */
    private <T extends Activity> T started(Class<T> type, Intent[] request) {
        Intent intent = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        request[0] = intent;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void handBack(Activity child, Intent request) {
        assertTrue(child.isFinishing());
        shadowOf(web).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void qrScanLoadsShopUrl() {
        shadowOf(web.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        web.findViewById(R.id.shop_qr).performClick();
        Intent[] request = new Intent[1];
        ZxingActivity zxing = started(ZxingActivity.class, request);

        Intent capture = shadowOf(zxing).getNextStartedActivityForResult().intent;
        Intent scanned = new Intent().putExtra("SCAN_RESULT", "https://sp.shop.example/sku/4901234/shopcd/0123")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(zxing).receiveResult(capture, Activity.RESULT_OK, scanned);
        handBack(zxing, request[0]);

        assertEquals(NFC_TOP + "&shopcd=0123&sku=4901234", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void janBarcodeLoadsItemUrl() {
        web.didScanResult("EAN_13", "4901234567894");
        assertEquals("https://sp.shop.example/smrt/index.php?module=item&jan=4901234567894", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void nfcTagLoadsUrlAfterOneTimeNotice() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(web.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(web)).setEnabled(true);

        web.findViewById(R.id.shop_nfc).performClick();
        Intent[] request = new Intent[1];
        NfcUsageActivity usage = started(NfcUsageActivity.class, request);
        usage.findViewById(R.id.checkBox).performClick();
        usage.findViewById(R.id.okButton).performClick();
        handBack(usage, request[0]);

        Intent scanRequest = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(NfcScanActivity.class.getName(), scanRequest.getComponent().getClassName());
        ActivityController<NfcScanActivity> scan = Robolectric.buildActivity(NfcScanActivity.class, scanRequest).setup();
        NdefMessage tag = new NdefMessage(NdefRecord.createUri("http://sp.shop.example/sku/4901234/shopcd/0123"));
        scan.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{1, 2, 3, 4})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{tag}));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        handBack(scan.get(), scanRequest);
        assertEquals(NFC_TOP + "&shopcd=0123&sku=4901234", shadowOf(webView).getLastLoadedUrl());

        // the notice was declined for later: the next touch goes straight to the scan
        web.findViewById(R.id.shop_nfc).performClick();
        assertEquals(NfcScanActivity.class.getName(),
                shadowOf(web).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private Notification push(String url) {
        Context context = web.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "セール開催中").putExtra("title", "お知らせ");
        if (url != null) {
            message.putExtra("url", url);
        }
        context.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(web.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(7987);
    }

    @Test
    public void pushShowsNotificationThatOpensItsUrlOrTheApp() {
        Notification withUrl = push("https://sp.shop.example/smrt/index.php?module=news");
        assertEquals("お知らせ", withUrl.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(withUrl.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://sp.shop.example/smrt/index.php?module=news", tap.getDataString());

        Intent app = shadowOf(push(null).contentIntent).getSavedIntent();
        assertEquals(getClass().getPackage().getName() + ".StartupActivity", app.getComponent().getClassName());
        assertNull(app.getData());
    }
}
