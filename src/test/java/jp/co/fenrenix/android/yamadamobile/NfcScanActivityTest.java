package jp.co.fenrenix.android.yamadamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.widget.CheckBox;

import java.io.ByteArrayInputStream;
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
    public void priceTagTouchedAfterTheNoticeGivesItsUrl() throws Exception {
        // the one-time notice, closed with "don't show again"
        NfcUsageActivity notice = Robolectric.buildActivity(NfcUsageActivity.class).setup().get();
        ((CheckBox) notice.findViewById(R.id.checkBox)).setChecked(true);
        notice.findViewById(R.id.okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(notice).getResultCode());
        assertFalse(notice.getSharedPreferences("prefs", 0).getBoolean("NFC_POPUP_ACTIVITY", true));

        String xml = "<result><nfctopurl>https://sp.shop.example/nfc?k=1</nfctopurl>"
                + "<pricetouchmsg>touch</pricetouchmsg><pricescanmsg>read</pricescanmsg></result>";
        ((YamadaApplication) RuntimeEnvironment.getApplication()).setInitInfo(new MobileAPIGetInitializeInfoResult(
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")))));
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<NfcScanActivity> scan = Robolectric.buildActivity(NfcScanActivity.class).setup();

        // the tag as the foreground dispatch hands it on
        scan.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {4, 17, 34, 51})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {
                        new NdefMessage(NdefRecord.createUri("http://tag.example/sku/4901234/shopcd/123"))}));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        NfcScanActivity activity = scan.get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://sp.shop.example/nfc?k=1&shopcd=123&sku=4901234",
                shadowOf(activity).getResultIntent().getStringExtra("url"));
    }
}
