/*
 * Keeps one app callback in a process-wide object and opens the disclosure screen chosen by type.
 * The WebView type starts its activity at once and passes the model's URL path. Dialog and
 * LowerHalf first fetch JSON through the model, then start their activity with the resulting
 * entity as an extra. callAppCallback hands the stored callback to the app at most once.
 */
package jp.co.evvetro.ppsdk_core.user_information_disclosure

import android.app.Activity
import android.content.Intent
import jp.co.evvetro.ppsdk_core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk_core.debug.PP3CLog
import jp.co.evvetro.ppsdk_core.user_information_disclosure.model.PP3CUserInformationDisclosureModel
import jp.co.evvetro.ppsdk_core.user_information_disclosure.view.PP3CUserInformationDisclosureDialogActivity
import jp.co.evvetro.ppsdk_core.user_information_disclosure.view.PP3CUserInformationDisclosureLowerHalfActivity
import jp.co.evvetro.ppsdk_core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity

/**
 * 利用者情報の開示画面の表示と、画面終了時のアプリへの通知
 */
object PP3CUserInformationDisclosureManager {

    /** アプリのコールバック (画面終了時に一度だけ呼ぶ) */
    private var appCallback: (() -> Unit)? = null

    /**
     * 利用者情報の開示画面を表示
     */
    fun show(activity: Activity, type: PP3CUserInformationDisclosureType, callback: () -> Unit) {
        PP3CLog.d("[PP3CUserInformationDisclosureManager][show] type: $type")
        // Overwrites any callback left pending by an earlier show; that earlier callback is then
        // never called.
        appCallback = callback
        val model = PP3CUserInformationDisclosureModel(activity, type)
        if (type == PP3CUserInformationDisclosureType.WebView) {
            // WebView表示: ページはWebView画面が読み込む
            val intent = Intent(activity, PP3CUserInformationDisclosureWebViewActivity::class.java)
            intent.putExtra("INTENT_KEY_HTML_URL_PATH", model.urlPath)
            activity.startActivity(intent)
            return
        }
        // ダイアログ・下半分表示: Jsonを取得してから画面を表示
        model.requestUserInformationDisclosureJson { entity ->
            val screen = if (type == PP3CUserInformationDisclosureType.Dialog) {
                PP3CUserInformationDisclosureDialogActivity::class.java
            } else {
                PP3CUserInformationDisclosureLowerHalfActivity::class.java
            }
            // This runs inside the model's callback, so nothing opens until the request reports
            // back.
            val intent = Intent(activity, screen)
            intent.putExtra("INTENT_KEY_DATA_ENTITY", entity)
            activity.startActivity(intent)
        }
    }

    /**
     * アプリに通知
     */
    fun callAppCallback() {
        PP3CLog.d("[PP3CUserInformationDisclosureManager][callAppCallback]")
        // The callback is read and cleared before it is invoked, so a second call, even one made
        // from inside the callback, finds null and does nothing.
        val callback = appCallback
        appCallback = null
        callback?.invoke()
    }
}
