/*
 * Drives an NFC price-tag scan from the web screen to the page it opens. The NFC button first
 * opens NfcUsageActivity. Its result, with "don't show again" checked, lets the screen go on to
 * NfcScanActivity, and the tag's URI record becomes a page URL. Each result is passed back by hand
 * with receiveResult, because the activities are built separately. A second tap goes straight to
 * the scan screen, so the choice is kept across taps.
 */
package jp.co.fenrenix.android.yamadamobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIGetInitializeInfoResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcScanActivityTest {
    @Test
    public void priceTagLoadsItsUrlAfterTheOneTimeNotice() throws Exception {
        YamadaApplication app = (YamadaApplication) RuntimeEnvironment.getApplication();
        // The init info is parsed from app/init.xml under the directory named by the stub.data
        // system property instead of being fetched, so the web screen has its URLs without a
        // request.
        app.setInitInfo(new MobileAPIGetInitializeInfoResult(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(System.getProperty("stub.data"), "app/init.xml"))));
        // A background time of now keeps the web screen's resume from counting as an expired
        // session; WebScreenTest shows that a 31-minute gap restarts the app.
        app.setTimeEnteredBackground(new Date());
        // NFC is made present and on in three places: the hardware flag, the package manager's
        // system feature and the adapter's enabled state.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        NewWebActivity web = Robolectric.buildActivity(NewWebActivity.class).setup().get();

        // the notice, closed with "don't show again"
        web.findViewById(R.id.shop_nfc).performClick();
        Intent toNotice = shadowOf(web).getNextStartedActivityForResult().intent;
        NfcUsageActivity notice = Robolectric.buildActivity(NfcUsageActivity.class, toNotice).setup().get();
        ((CheckBox) notice.findViewById(R.id.checkBox)).setChecked(true);
        notice.findViewById(R.id.okButton).performClick();
        shadowOf(web).receiveResult(toNotice, shadowOf(notice).getResultCode(), shadowOf(notice).getResultIntent());

        // the tag as the foreground dispatch hands it to the running scan screen
        Intent toScan = shadowOf(web).getNextStartedActivityForResult().intent;
        ActivityController<NfcScanActivity> scan = Robolectric.buildActivity(NfcScanActivity.class, toScan).setup();
        // newIntent delivers the tag to the already running scan screen, as foreground dispatch
        // does, instead of starting it again. The URI carries sku 4901234 and shopcd 123.
        scan.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {4, 17, 34, 51})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {
                        new NdefMessage(NdefRecord.createUri("http://tag.example/sku/4901234/shopcd/123"))}));
        // Advances the main looper by one second so that work the scan screen posts with a delay
        // runs before its result is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(web).receiveResult(toScan, shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
        // Worked example: the path /sku/4901234/shopcd/123 comes back as the query
        // shopcd=123&sku=4901234 on the module=nfc page.
        assertEquals("https://sp.shop.example/smrt/index.php?module=nfc&shopcd=123&sku=4901234",
                shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());

        // the notice is not shown again
        web.findViewById(R.id.shop_nfc).performClick();
        assertEquals(NfcScanActivity.class.getName(),
                shadowOf(web).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
