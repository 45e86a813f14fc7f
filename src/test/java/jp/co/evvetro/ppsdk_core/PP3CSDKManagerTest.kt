/*
 * Tests PP3CSDKManager's user-information disclosure flow against StubServer. The show helper asks
 * the manager for one disclosure type and pumps the main looper until the background fetch
 * finishes and an activity is started. Each screen test then builds that activity from the intent.
 * The WebView, dialog and lower-half screens are each checked for the page URL or the fetched
 * content, and for calling the close callback exactly once, as counted in closed. The last test
 * points the model at a folder without a data file and expects the model's own error data.
 */
package jp.co.evvetro.ppsdk_core

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import jp.co.evvetro.ppsdk_core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk_core.user_information_disclosure.entity.PP3CUserInformationDisclosureEntity
import jp.co.evvetro.ppsdk_core.user_information_disclosure.model.PP3CUserInformationDisclosureModel
import jp.co.evvetro.ppsdk_core.user_information_disclosure.view.PP3CUserInformationDisclosureDialogActivity
import jp.co.evvetro.ppsdk_core.user_information_disclosure.view.PP3CUserInformationDisclosureLowerHalfActivity
import jp.co.evvetro.ppsdk_core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PP3CSDKManagerTest {
    companion object {
        /** sha256("android/" + the app's package): the app's folder on the disclosure host */
        private const val PATH = "https://disclosure.example/ppsdk3/b823c035f1c2c81eaba83da004c4b03b1003bc9101c320494449a1bd742fd7fe"
    }

    /**
     * This counter is incremented by the callback passed to the manager. JUnit builds a new
     * instance for each test, so each test starts at zero.
     */
    private var closed = 0

    @Before
    fun startStub() {
        StubServer.start()
    }

    /** Runs the main looper until the background fetch is done and the next screen is asked for. */
    private fun <T> await(get: () -> T?): T {
        // The deadline is 10 seconds with 20 ms polls. If the value is still null at the deadline,
        // the !! throws and fails the test.
        val deadline = System.currentTimeMillis() + 10000
        var result = get()
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            result = get()
        }
        return result!!
    }

    private fun show(type: PP3CUserInformationDisclosureType): Intent {
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        // An empty parameter map is passed, and the callback only records that the screen was
        // closed.
        PP3CSDKManager.showUserInformationDisclosure(app, type, HashMap()) { closed++ }
        return await { shadowOf(app).nextStartedActivity }
    }

    private fun content(): String =
        JSONObject(String(StubServer.readData("pp3c/" + PATH.substringAfterLast('/') + "/data.json"), Charsets.UTF_8))
            .getJSONObject("data").getString("content")

    @Test
    fun webViewLoadsTheHostsPageAndCallsBackWhenThePageCloses() {
        val screen = Robolectric.buildActivity(
            PP3CUserInformationDisclosureWebViewActivity::class.java,
            show(PP3CUserInformationDisclosureType.WebView)
        ).setup().get()
        val webView = shadowOf(screen.findViewById<WebView>(R.id.mWebview))
        assertEquals("$PATH/lightmode.html", webView.lastLoadedUrl)
        // The test fetches the loaded page itself and checks that it calls the Android bridge, the
        // same bridge that is invoked directly below.
        val page = (URL(webView.lastLoadedUrl).openConnection() as HttpURLConnection).inputStream
            .bufferedReader().readText()
        assertTrue(page.contains("Android.doCommand"))

        (webView.getJavascriptInterface("Android")
                as PP3CUserInformationDisclosureWebViewActivity.PP3CUserInformationDisclosureJS)
            .doCommand("close")
        // A "close" command must finish the activity and fire the callback once.
        assertTrue(screen.isFinishing)
        assertEquals(1, closed)
    }

    @Test
    fun dialogShowsTheFetchedDataAndCallsBackOnOk() {
        val screen = Robolectric.buildActivity(
            PP3CUserInformationDisclosureDialogActivity::class.java,
            show(PP3CUserInformationDisclosureType.Dialog)
        ).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(content(), shadowOf(dialog).message.toString())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work posted by the click before the test checks that the screen
        // finished.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        assertEquals(1, closed)
    }

    @Test
    fun lowerHalfShowsTheFetchedContentAndCallsBackOnClose() {
        val screen = Robolectric.buildActivity(
            PP3CUserInformationDisclosureLowerHalfActivity::class.java,
            show(PP3CUserInformationDisclosureType.LowerHalf)
        ).setup().get()
        val text = screen.findViewById<TextView>(R.id.mContentText)
        assertEquals(content(), text.text.toString())

        // The handler is called directly with any view, because only the click matters.
        screen.onClickCloseBtn(text)
        assertTrue(screen.isFinishing)
        assertEquals(1, closed)
    }

    @Test
    fun aMissingDataFileGivesTheErrorData() {
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        val model = PP3CUserInformationDisclosureModel(app, PP3CUserInformationDisclosureType.Dialog)
        // Swapping the leading "b823" gives a folder path for which the stub has no data file.
        model.urlPath = PATH.replace("b823", "0000")
        var entity: PP3CUserInformationDisclosureEntity? = null
        model.requestUserInformationDisclosureJson { entity = it }
        // The entity delivered to the callback must carry the same content as createErrorData.
        assertEquals(model.createErrorData().content, await { entity }.content)
    }
}
