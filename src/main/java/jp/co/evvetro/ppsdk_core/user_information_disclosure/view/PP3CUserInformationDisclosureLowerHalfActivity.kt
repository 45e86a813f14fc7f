/*
 * Shows the content text of an entity passed in the intent, inside a layout that stays up until
 * the close button is used. The device back key only logs here. onClickCloseBtn is never called in
 * this code. It is public and takes a View, which is the signature Android requires for an
 * android:onClick handler. The close path and the error path both go through screenFinish, which
 * finishes without a transition animation and calls the manager callback.
 */
package jp.co.evvetro.ppsdk_core.user_information_disclosure.view

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import jp.co.evvetro.ppsdk_core.R
import jp.co.evvetro.ppsdk_core.debug.PP3CLog
import jp.co.evvetro.ppsdk_core.user_information_disclosure.PP3CUserInformationDisclosureManager
import jp.co.evvetro.ppsdk_core.user_information_disclosure.entity.PP3CUserInformationDisclosureEntity

/**
 * 下半分表示画面
 */
class PP3CUserInformationDisclosureLowerHalfActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // The layout is inflated first because findViewById below needs it. A bad extra then
            // fails after inflation and still reaches screenFinish.
            setContentView(R.layout.pp3c_user_information_disclosure_lower_half)

            val entity = intent.getSerializableExtra("INTENT_KEY_DATA_ENTITY") as PP3CUserInformationDisclosureEntity
            PP3CLog.d("[${javaClass.simpleName}] content: ${entity.content}")
            val mContentText = findViewById<TextView>(R.id.mContentText)
            mContentText.text = entity.content
        }
        catch (e: Exception) {
            PP3CLog.e("[${javaClass.simpleName}] 下半分表示画面でエラー", e)
            // 処理完了
            screenFinish()
        }
    }

    /**
     * Without a call to super, the back key never finishes this screen. The close button is left
     * as the user's way out.
     */
    override fun onBackPressed() {
        PP3CLog.d("[${PP3CUserInformationDisclosureWebViewActivity::class.java.simpleName}][${object{}.javaClass.enclosingMethod.name}] 端末バックキー無効")
    }

    /**
     * ×ボタンクリックイベント
     */
    fun onClickCloseBtn(view: View) {
        PP3CLog.d("[${javaClass.simpleName}][onClick] ×ボタン")
        // 処理完了
        screenFinish()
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
