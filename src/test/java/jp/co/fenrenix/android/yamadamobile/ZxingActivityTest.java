/*
 * Drives a QR scan end to end under Robolectric. The web screen's shop QR button starts
 * ZxingActivity for a result, and ZxingActivity starts the barcode CaptureActivity. The test then
 * feeds a scan reply back through both results. Init info parsed from init.xml, a background-entry
 * time and the camera permission are set before the web activity is built. The check is the URL
 * the WebView last loaded, which must carry the scanned sku and shop code.
 */
package jp.co.fenrenix.android.yamadamobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIGetInitializeInfoResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ZxingActivityTest {
    @Test
    public void scannedQrCodeLoadsTheUrlThatScanningCodeBuilds() throws Exception {
        YamadaApplication app = (YamadaApplication) RuntimeEnvironment.getApplication();
        // The init file is read from the directory named by the stub.data system property.
        app.setInitInfo(new MobileAPIGetInitializeInfoResult(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(System.getProperty("stub.data"), "app/init.xml"))));
        app.setTimeEnteredBackground(new Date());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        NewWebActivity web = Robolectric.buildActivity(NewWebActivity.class).setup().get();

        web.findViewById(R.id.shop_qr).performClick();
        // The QR button's intent is reused below, both to build ZxingActivity and to match the
        // result handed back to the web activity.
        Intent toZxing = shadowOf(web).getNextStartedActivityForResult().intent;
        ZxingActivity zxing = Robolectric.buildActivity(ZxingActivity.class, toZxing).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(zxing).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // the scanner's reply, as CaptureActivity sends it
        shadowOf(zxing).receiveResult(scan.intent, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, "http://tag.example/sku/4901234/shopcd/123")
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        // Hands ZxingActivity's own result code and intent back to the web activity, as Android
        // does when it finishes. Without this the WebView never receives the built URL.
        shadowOf(web).receiveResult(toZxing, shadowOf(zxing).getResultCode(), shadowOf(zxing).getResultIntent());

        // sku 4901234 and shopcd 123 from the scanned path reappear as query parameters, with
        // shopcd first and sku second.
        assertEquals("https://sp.shop.example/smrt/index.php?module=nfc&shopcd=123&sku=4901234",
                shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
    }
}
