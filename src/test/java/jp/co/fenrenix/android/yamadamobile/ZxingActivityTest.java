package jp.co.fenrenix.android.yamadamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ZxingActivityTest {
    @Test
    public void scannedQrCodeGivesTheUrlThatScanningCodeBuilds() {
        ZxingActivity activity = Robolectric.buildActivity(ZxingActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // the scanner's reply, as CaptureActivity sends it
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, "http://tag.example/sku/4901234/shopcd/123")
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));

        assertTrue(activity.isFinishing());
        Intent result = shadow.getResultIntent();
        assertEquals("QR_CODE", result.getStringExtra("format"));
        assertEquals("https://sp.shop.example/nfc?k=1&shopcd=123&sku=4901234", new ScanningCode()
                .getUrlFromScanCode(result.getStringExtra("content"), "https://sp.shop.example/nfc?k=1"));
    }
}
