/*
 * Covers StartupActivity from launch until it hands over to the web screen. The tests check a
 * plain start, TapTrack registration, the PP SDK disclosure, a missing network, and the reissue
 * form with each kind of server answer. The start helper builds the activity and polls until it
 * reaches an end state, so each test reads a settled screen. reissue lets the PP SDK finish its
 * own start first, then opens the form at sequence 20, fills it in and submits it.
 * AppRoutes.status is static state shared between tests. A test sets it to choose the server's
 * result code, and it is reset in setUp and at the end of the test that changes it.
 */
package jp.co.fenrenix.android.yamadamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.evvetro.ppsdk_core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity;
import jp.co.fenrenix.android.yamadamobile.ppSDK.PPSDKListener;
import jp.evvetro.android.PPSDKManager;
import net.lanvevik.trainad_lib.TapLocatorManagerTest;
import stubserver.AppRoutes;
import stubserver.StubServer;
import stubserver.TapTrackRoutes;

/** The start (with TapTrack on from the init info), the server-driven screens and the reissue form. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private Application app;

    /**
     * ppsdk_flg is written as false before each test so the start skips the disclosure;
     * disclosureIsShownBeforeTheSdkStarts sets it back to true to see that screen.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        AppRoutes.status = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the user-information disclosure was shown on an earlier start
        app.getSharedPreferences("prefs", 0).edit().putBoolean("ppsdk_flg", false).commit();
    }

    /**
     * Polls through WebScreenTest.waitFor (about 30 seconds at most) until the activity is
     * finishing, shows the reissue form's send button, or shows a content view. A TextView holding
     * init_auth_info_get_text does not count, so the wait goes on while that text is up. waitFor
     * does not fail when time runs out; only the caller's assertions do.
     */
    static StartupActivity start(Intent intent) throws Exception {
        ActivityController<StartupActivity> c = Robolectric.buildActivity(StartupActivity.class, intent).setup();
        WebScreenTest.waitFor(() -> c.get().isFinishing() || c.get().findViewById(R.id.send_btn) != null
                || shadowOf(c.get()).getContentView() != null && !(shadowOf(c.get()).getContentView() instanceof TextView
                && c.get().getString(R.string.init_auth_info_get_text).contentEquals(((TextView) shadowOf(c.get()).getContentView()).getText())));
        return c.get();
    }

    @Test
    public void startOpensWebScreenWithInitInfo() throws Exception {
        StartupActivity startup = start(new Intent(app, StartupActivity.class));
        assertTrue(startup.isFinishing());
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(NewWebActivity.class.getName(), next.getComponent().getClassName());
        // The init info fetched during the start is kept on the application, and tap_track_flg "1"
        // is stored in the prefs as a result of it.
        assertEquals("https://sp.shop.example/smrt/index.php?module=top", startup.app().getInitInfo().getAppTopUrl());
        assertEquals("1", app.getSharedPreferences("prefs", 0).getString("tap_track_flg", null));
    }

    @Test
    @Config(shadows = TapLocatorManagerTest.PlayServicesAdId.class)
    public void startTurnsTapTrackOnFromTheInitInfo() throws Exception {
        // userData is a list on a shared routes instance; clearing it makes index 0 this start's
        // request.
        TapTrackRoutes.INSTANCE.userData.clear();
        start(new Intent(app, StartupActivity.class));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A scheduled alarm is taken as the sign that TapTrack has registered; only then is the
        // first recorded user-data request read.
        WebScreenTest.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // The request must carry both the ADID and CompID values as query parameters.
        assertTrue(TapTrackRoutes.INSTANCE.userData.get(0).contains("&ADID=ad-id-1&CompID=01234567-89ab-cdef-0123-456789abcdef&"));
    }

    @Test
    public void disclosureIsShownBeforeTheSdkStarts() throws Exception {
        // Overrides setUp's false, so this start opens the disclosure before anything else.
        app.getSharedPreferences("prefs", 0).edit().putBoolean("ppsdk_flg", true).commit();
        // The activity is built without the start helper because the disclosure is started at once
        // and the test reads it directly.
        ActivityController<StartupActivity> c = Robolectric.buildActivity(StartupActivity.class).setup();
        Intent disclosure = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(PP3CUserInformationDisclosureWebViewActivity.class.getName(), disclosure.getComponent().getClassName());
        PP3CUserInformationDisclosureWebViewActivity screen =
                Robolectric.buildActivity(PP3CUserInformationDisclosureWebViewActivity.class, disclosure).setup().get();
        ((PP3CUserInformationDisclosureWebViewActivity.PP3CUserInformationDisclosureJS)
                shadowOf((WebView) screen.findViewById(jp.co.evvetro.ppsdk_core.R.id.mWebview)).getJavascriptInterface("Android"))
                .doCommand("close");
        assertFalse(app.getSharedPreferences("prefs", 0).getBoolean("ppsdk_flg", true));

        // Pausing and resuming stands for coming back from the disclosure screen; the start then
        // goes on to the web screen.
        c.pause().resume();
        WebScreenTest.waitFor(() -> c.get().isFinishing());
        assertEquals(NewWebActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNetworkShowsItsScreen() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the no-connection case; the start then ends on the
        // init_error_wifi_text screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        StartupActivity startup = start(new Intent(app, StartupActivity.class));
        assertEquals(app.getString(R.string.init_error_wifi_text), text(startup));
    }

    private static String text(StartupActivity startup) {
        return ((TextView) shadowOf(startup).getContentView()).getText().toString();
    }

    /**
     * gotoSequence 20 opens the start directly on the reissue form. The helper returns right after
     * the submit, before the server answers, so each caller waits for its own outcome.
     */
    private static StartupActivity reissue(String memberId, String password) throws Exception {
        // on a fresh start the PP SDK's first answer starts over at mode 0: let an earlier start finish it
        PPSDKManager.serviceStartWithAppId(RuntimeEnvironment.getApplication(), "YOUR_PPSDK_APP_ID",
                PPSDKListener.getInstance(RuntimeEnvironment.getApplication()));
        WebScreenTest.waitFor(() -> PPSDKListener.getInstance(RuntimeEnvironment.getApplication()).getStarted());
        StartupActivity form = start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class).putExtra("gotoSequence", 20));
        ((EditText) form.findViewById(R.id.memberid_edit)).setText(memberId);
        ((EditText) form.findViewById(R.id.number_edit)).setText(password);
        form.findViewById(R.id.send_btn).performClick();
        return form;
    }

    @Test
    public void reissueSendsFieldsAndStartsOver() throws Exception {
        StartupActivity form = reissue("1000001", "pass1234");
        WebScreenTest.waitFor(form::isFinishing);
        // AppRoutes.calls records each request by name with its parameters, so the password must
        // reach Reissue as typed. After the answer, the app holds the member id and the app id
        // "app0001".
        assertEquals("pass1234", AppRoutes.calls.get("Reissue").get("password"));
        assertEquals("1000001", form.app().getMemberID());
        assertEquals("app0001", form.app().getAppID());
        assertEquals(NewWebActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reissueWithWrongPasswordShowsTheFormWithItsError() throws Exception {
        StartupActivity form = reissue("1000001", "wrong");
        // A wrong password does not finish the activity: the error text appears in msg_text, and
        // the form stays with its send button for another try.
        WebScreenTest.waitFor(() -> form.getString(R.string.reissue_error_msg)
                .contentEquals(((TextView) form.findViewById(R.id.msg_text)).getText()));
        assertEquals(form.getString(R.string.reissue_error_msg), ((TextView) form.findViewById(R.id.msg_text)).getText().toString());
        assertTrue(form.findViewById(R.id.send_btn) != null);
    }

    @Test
    public void serverCodesShowTheirScreensOrAnErrorThatCloses() throws Exception {
        // Each code is tried on a fresh reissue. 1000000003 ends on the init_error_mente_text
        // screen, and the send button disappearing marks the switch.
        AppRoutes.status = "1000000003";
        StartupActivity form = reissue("1000001", "pass1234");
        WebScreenTest.waitFor(() -> form.findViewById(R.id.send_btn) == null);
        assertEquals(app.getString(R.string.init_error_mente_text), text(form));

        // 1000000004 ends on the init_error_ver_text screen.
        AppRoutes.status = "1000000004";
        StartupActivity old = reissue("1000001", "pass1234");
        WebScreenTest.waitFor(() -> old.findViewById(R.id.send_btn) == null);
        assertEquals(app.getString(R.string.init_error_ver_text), text(old));

        // Any other code gives an error alert instead. The wait skips the ProgressDialog, which
        // also counts as the latest AlertDialog while the request runs.
        AppRoutes.status = "9999999999";
        StartupActivity failed = reissue("1000001", "pass1234");
        WebScreenTest.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("エラーが発生しました。", shadowOf(error).getMessage().toString());
        // Pressing the positive button and idling the looper lets the dismissal run, and that
        // finishes the activity.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(failed.isFinishing());
        // If an assertion above fails, this line is skipped; setUp's reset covers the next test.
        AppRoutes.status = null;
    }
}
