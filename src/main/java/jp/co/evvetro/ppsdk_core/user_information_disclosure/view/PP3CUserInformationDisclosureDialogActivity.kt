/*
 * Shows a non-cancelable alert dialog whose title and message come from an entity passed in the
 * launching intent. When OK is pressed, it closes itself and calls the manager's app callback.
 * onCreate reads the serialized entity and hands it to showDialogView. showDialogView gets a
 * themed builder from getAlertDialogBuilder and keeps the shown dialog in a field so onDestroy can
 * dismiss it. Any exception while reading the extra or building the dialog goes straight to
 * screenFinish, so the callback also runs on the error path.
 */
package jp.co.evvetro.ppsdk_core.user_information_disclosure.view

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import jp.co.evvetro.ppsdk_core.debug.PP3CLog
import jp.co.evvetro.ppsdk_core.user_information_disclosure.PP3CUserInformationDisclosureManager
import jp.co.evvetro.ppsdk_core.user_information_disclosure.entity.PP3CUserInformationDisclosureEntity
import jp.co.evvetro.ppsdk_core.util.PP3CUtil

/**
 * ダイアログ表示画面
 */
class PP3CUserInformationDisclosureDialogActivity : AppCompatActivity() {

    /** ダイアログ */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing or of another type, the non-null cast throws. The catch below
        // then logs it and finishes the screen.
        try {
            // ダイアログ表示
            val entity = intent.getSerializableExtra("INTENT_KEY_DATA_ENTITY") as PP3CUserInformationDisclosureEntity
            showDialogView(entity)
        }
        catch (e: Exception) {
            PP3CLog.e("[${javaClass.simpleName}] ダイアログ表示画面でエラー", e)
            // 処理完了
            screenFinish()
        }
    }

    /**
     * ダイアログ表示
     */
    private fun showDialogView(data: PP3CUserInformationDisclosureEntity) {
        PP3CLog.d("[${javaClass.simpleName}][${object{}.javaClass.enclosingMethod.name}] title: ${data.title}")
        PP3CLog.d("[${javaClass.simpleName}][${object{}.javaClass.enclosingMethod.name}] content: ${data.content}")
        // setCancelable(false) stops back presses and outside taps from closing the dialog. In
        // this class, screenFinish and the callback run only from the OK button or the error path.
        dialog = getAlertDialogBuilder(this)
            .setTitle(data.title)
            .setMessage(data.content)
            .setCancelable(false)
            .setPositiveButton("OK") {
                    _, _ ->
                PP3CLog.d("[${javaClass.simpleName}][onClick] OKボタン")
                // 処理完了
                screenFinish()
            }
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog window from outliving a destroyed activity. Destruction
        // without OK does not call the app callback.
        dialog?.dismiss()
    }

    /**
     * ダイアログ取得(バージョン別)
     */
    private fun getAlertDialogBuilder(activity: Activity): AlertDialog.Builder {
        // Above API 28 (P), so from 29 up, the theme follows PP3CUtil.isDarkMode and picks the
        // dark or light DeviceDefault alert theme. On 28 and below, the builder uses the
        // activity's default dialog theme.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (PP3CUtil.isDarkMode(applicationContext)) {
                AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            }
            else {
                AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
            }
        }
        else {
            AlertDialog.Builder(activity)
        }
    }

    /**
     * 処理完了
     */
    private fun screenFinish() {
        // 処理完了
        finish()
        // アプリに通知
        PP3CUserInformationDisclosureManager.callAppCallback()
        // 画面遷移アニメーション無効
        overridePendingTransition(0, 0)
    }
}
