/*
 * Runs the NFC and QR check-in activities on Robolectric and captures their outcome. setUp starts
 * StubServer, stores a user id and registers a local receiver for the four package-prefixed
 * success and failure actions. Each test builds an activity from a system-style intent, and
 * awaitBroadcast idles the main looper until the first result arrives. Intent resolution is
 * checked against the manifest, and a refusal under mock locations is shown by a toast with no
 * broadcast.
 */
package jp.selneza.gci_sdk.checkin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import sdk.core.lib.common.CheckinHelper;
import stubserver.StubServer;

/** NFC and QR check-in against the stand-in, results as local broadcasts (no UI service type). */
@RunWith(RobolectricTestRunner.class)
public class GCICheckinActivityTest {
    /**
     * Filled in delivery order by the receiver; the tests read only the first entry.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // A stored user id is in place before any activity is created.
        CheckinHelper.setPreference(app, "user_id", "user-1");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{".GCI_NFC_CHECKIN_SUCCESS", ".GCI_NFC_CHECKIN_FAILURE",
                ".GCI_QR_CODE_CHECKIN_SUCCESS", ".GCI_QR_CODE_CHECKIN_FAILURE"}) {
            // Each action is the app's package name plus a suffix, matching the actions the
            // activities send.
            filter.addAction(app.getPackageName() + action);
        }
        // The results arrive through LocalBroadcastManager, so this in-process registration is
        // what sees them.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent awaitBroadcast() throws InterruptedException {
        // Waits up to 2000 rounds of 10 ms, about 20 s, idling the main looper each time so a
        // queued local broadcast is delivered.
        for (int i = 0; i < 2000 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns null when nothing arrived, so the caller fails on its next dereference.
        return received.isEmpty() ? null : received.get(0);
    }

    private static Intent nfcIntent(String shopCode) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.setType("text/plain");
        // A mock tag with a three-byte id and no technologies, passed as the NFC intent's
        // EXTRA_TAG.
        intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, (byte) 0xFF}, new int[0], new Bundle[0], 0L));
        // One NDEF text record whose text is the shop code.
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", shopCode))});
        return intent;
    }

    @Test
    public void nfcTagChecksInAtTheShop() throws Exception {
        Intent intent = nfcIntent("SHOP101");
        // The manifest's filter for NDEF_DISCOVERED with text/plain must route this intent to
        // GCINfcActivity.
        assertEquals(GCINfcActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Only onCreate runs; the check-in begun there ends in a broadcast that is picked up
        // below.
        Robolectric.buildActivity(GCINfcActivity.class, intent).create();

        Intent result = awaitBroadcast();
        assertEquals(app.getPackageName() + ".GCI_NFC_CHECKIN_SUCCESS", result.getAction());
        // SHOP101 resolves to shop 101 with 10 points, a positive check-in id and a coupon.
        assertEquals("101", result.getStringExtra("shop_id"));
        assertEquals("10", result.getStringExtra("point"));
        assertTrue(result.getIntExtra("checkin_id", 0) > 0);
        assertTrue(result.getBooleanExtra("has_coupon", false));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("でチェックインしました"));
    }

    @Test
    public void unknownNfcShopCodeFails() throws Exception {
        // NOSHOP matches no shop, so the activity sends the failure action.
        Robolectric.buildActivity(GCINfcActivity.class, nfcIntent("NOSHOP")).create();

        Intent result = awaitBroadcast();
        assertEquals(app.getPackageName() + ".GCI_NFC_CHECKIN_FAILURE", result.getAction());
        assertEquals("shop not found", result.getStringExtra("error_message"));
    }

    @Test
    public void qrUriChecksInAtTheShop() throws Exception {
        // sid carries the shop code, and lat and lon carry the position.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("gmocheckin://checkin?sid=QR101&lat=35.6813&lon=139.7672"));
        // The manifest maps a VIEW intent for the gmocheckin scheme to GCIQRCodeActivity.
        assertEquals(GCIQRCodeActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Robolectric.buildActivity(GCIQRCodeActivity.class, intent).create();

        Intent result = awaitBroadcast();
        assertEquals(app.getPackageName() + ".GCI_QR_CODE_CHECKIN_SUCCESS", result.getAction());
        // QR101 maps to the same shop 101 as the NFC code SHOP101.
        assertEquals("101", result.getStringExtra("shop_id"));
    }

    @Test
    public void qrCheckinIsRefusedWithMockLocations() throws Exception {
        // Turning on the mock-location setting before creation is what makes the QR activity
        // refuse.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("gmocheckin://checkin?sid=QR101&lat=35.6813&lon=139.7672"));
        Robolectric.buildActivity(GCIQRCodeActivity.class, intent).create();

        assertTrue(ShadowToast.getTextOfLatestToast().contains("擬似ロケーションを無効にしてください"));
        // Waits and then idles once, so any late broadcast would land before the list is checked
        // to be empty.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
    }
}
