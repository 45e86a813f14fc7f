/*
 * Loads a light or dark HTML page under a directory path passed in the intent. Navigation requests
 * from the page are sent to an external app instead of being opened in the WebView. onCreate sets
 * up the action bar, stores the path in mUrlPath, and calls initWebView before showModeUrl. That
 * order puts the clients, settings and JavaScript bridge in place before the first load. The page
 * can close the screen through doCommand on the "Android" bridge, and the up button and back key
 * also end in screenFinish. Swipe-to-refresh reloads the page, and onPageFinished stops its
 * spinner.
 */
package jp.co.evvetro.ppsdk_core.user_information_disclosure.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import jp.co.evvetro.ppsdk_core.R
import jp.co.evvetro.ppsdk_core.debug.PP3CLog
import jp.co.evvetro.ppsdk_core.user_information_disclosure.PP3CUserInformationDisclosureManager
import jp.co.evvetro.ppsdk_core.util.PP3CUtil

/**
 * WebView画面
 */
class PP3CUserInformationDisclosureWebViewActivity : AppCompatActivity() {

    /** URLパス */
    private var mUrlPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PP3CLog.d("[${javaClass.simpleName}] onCreate.")
        try {
            setContentView(R.layout.pp3c_web_activity)

            // アクションバーに戻るボタンを表示
            val actionBar = supportActionBar
            // supportActionBar is null when the theme has no action bar. In that case page titles
            // are never shown, because onReceivedTitle also goes through a safe call.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeButtonEnabled(true)
                // The title starts blank so nothing shows until onReceivedTitle supplies the
                // page's own title.
                actionBar.title = ""
            }

            // URLパス取得
            mUrlPath = intent.getStringExtra("INTENT_KEY_HTML_URL_PATH")
            // WebView初期化処理
            initWebView()
            // テンプレートでモードURLにする
            showModeUrl()

        }
        catch (e: Exception) {
            PP3CLog.e("[${javaClass.simpleName}] WebView画面でエラー", e)
            // 処理完了
            screenFinish()
        }

    }

    /**
     * Returning true marks the up navigation as handled. screenFinish has already finished the
     * activity by this point.
     */
    override fun onSupportNavigateUp(): Boolean {
        PP3CLog.d("[${javaClass.simpleName}][onBackPressed] ActionBarのバックキー")
        // 処理完了
        screenFinish()
        return true
    }

    override fun onBackPressed() {
        PP3CLog.d("[${javaClass.simpleName}][${object{}.javaClass.enclosingMethod.name}] 端末バックキー")
        super.onBackPressed()
        // 処理完了
        screenFinish()
    }

    /**
     * WebView初期化処理
     */
    private fun initWebView() {
        // javascriptを有効にする。
        val webSettings = findViewById<WebView>(R.id.mWebview).settings
        // JavaScript must be on for page scripts to run and to reach the "Android" bridge
        // registered further down.
        webSettings.javaScriptEnabled = true

        // タイトルを変更したいのでWebChromeClientを作成して設定する。
        findViewById<WebView>(R.id.mWebview).webChromeClient = object: WebChromeClient() {
            /**
             * タイトル変更時処理
             */
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                PP3CLog.d("[WebChromeClient] title = ${title}")
                // A null title is skipped, so the previous title stays.
                if (title != null) {
                    supportActionBar?.title = title
                }
            }

        }

        // WebViewClientを作成して設定する。
        findViewById<WebView>(R.id.mWebview).webViewClient = object: WebViewClient() {
            /**
             * HTTPエラー時処理
             */
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                // HTTP and load errors are only logged. The screen is not closed, and the WebView
                // keeps whatever it rendered.
                super.onReceivedHttpError(view, request, errorResponse)
                PP3CLog.e("[WebChromeClient][onReceivedHttpError] statusCode : ${errorResponse?.statusCode}")
                PP3CLog.e("[WebChromeClient][onReceivedHttpError] data : ${errorResponse?.data}")
            }

            /**
             * エラー時処理
             */
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                PP3CLog.e("[WebChromeClient][onReceivedError] errorCode : ${error?.errorCode}")
                PP3CLog.e("[WebChromeClient][onReceivedError] description : ${error?.description}")
            }

            /**
             * ページ読み込み完了時
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                PP3CLog.d("[WebChromeClient][onPageFinished] : ${url}")
                // SwipeRefreshLayoutを止める
                val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.mSwipeRefresh)
                // Stops the pull-to-refresh spinner. This runs after every finished page load,
                // including the first one from showModeUrl.
                refreshLayout.isRefreshing = false
            }

            /**
             * URL読み込み時処理 (URL判定処理で使用)
             */
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Older Android versions call this String overload. From API 24 the
                // WebResourceRequest overload below is called instead, and both follow the same
                // rules.
                PP3CLog.d("[WebChromeClient][shouldOverrideUrlLoading]6系 url : ${url}")
                // With no view there is no context to start an activity from. Returning true
                // blocks the load without opening anything.
                if (view == null) {
                    return true
                }
                try {
                    // 外部アプリでURLを開き、WebView内の遷移をブロック
                    view.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    PP3CLog.e("[WebChromeClient][shouldOverrideUrlLoading] error: ${e.message}", e)
                    // If no activity can take the intent, for example an ActivityNotFoundException
                    // for an unknown scheme, false lets the WebView load the URL itself.
                    return false
                }
                // true tells the WebView not to navigate, so the current page stays on screen
                // behind the external app.
                return true
            }

            /** ↓Androidのバージョン別 */
            /**
             * URL読み込み時処理 (URL判定処理で使用)
             */
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // When request is null, the safe call passes null to toString, which returns the
                // text "null" instead of throwing. That text is then parsed as the URI.
                val url = request?.url.toString()
                PP3CLog.d("[WebChromeClient][shouldOverrideUrlLoading]7系以上 url : ${url}")
                if (view == null) {
                    return true
                }
                try {
                    // 外部アプリでURLを開き、WebView内の遷移をブロック
                    view.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    PP3CLog.e("[WebChromeClient][shouldOverrideUrlLoading] error: ${e.message}", e)
                    return false
                }
                return true
            }
        }

        // キャッシュを利用しない指定
        val webSettings2 = findViewById<WebView>(R.id.mWebview).settings
        // LOAD_NO_CACHE makes every load fetch from the network, including swipe reloads.
        webSettings2.cacheMode = WebSettings.LOAD_NO_CACHE

        // JavaScript Interfaceを利用するにはaddJavascriptInterfaceで登録
        findViewById<WebView>(R.id.mWebview).addJavascriptInterface(PP3CUserInformationDisclosureJS(this), "Android")

        // Pull to Refresh設定
        val mSwipeRefresh = findViewById<SwipeRefreshLayout>(R.id.mSwipeRefresh)
        // reload fetches the current URL again. The spinner started by the swipe is cleared in
        // onPageFinished.
        mSwipeRefresh.setOnRefreshListener {
            findViewById<WebView>(R.id.mWebview).reload()
        }
    }

    /**
     * テンプレートでモードURLにする
     */
    private fun showModeUrl() {
        PP3CLog.d("[${javaClass.simpleName}][${object{}.javaClass.enclosingMethod.name}]URLパス : $mUrlPath")
        val userInformationDiscUrl = StringBuilder()
        // A slash and a file name are appended to the path. For example, "x/y" becomes
        // "x/y/darkmode.html" in dark mode and "x/y/lightmode.html" otherwise. A trailing slash in
        // the extra therefore gives a double slash.
        if (mUrlPath != null) {
            userInformationDiscUrl.append(mUrlPath)
            if (PP3CUtil.isDarkMode(applicationContext)) {
                // ダークモード
                userInformationDiscUrl.append("/darkmode.html")
            }
            else {
                // ライトモード
                userInformationDiscUrl.append("/lightmode.html")
            }
        }
        PP3CLog.d("[${javaClass.simpleName}][${object{}.javaClass.enclosingMethod.name}]URL : $userInformationDiscUrl")
        findViewById<WebView>(R.id.mWebview).loadUrl(userInformationDiscUrl.toString())
    }

    /**
     * 処理完了
     */
    private fun screenFinish() {
        // 処理完了
        finish()
        // アプリに通知
        PP3CUserInformationDisclosureManager.callAppCallback()
    }

    /**
     * JavaScriptクラス
     */
    inner class PP3CUserInformationDisclosureJS(private val activity: PP3CUserInformationDisclosureWebViewActivity){
        /**
         * Only annotated methods are visible to page scripts. Any command string closes the
         * screen; the value is only logged.
         */
        @JavascriptInterface
        fun doCommand(command: String) {
            PP3CLog.d("[${javaClass.simpleName}][${object{}.javaClass.enclosingMethod.name}]コマンド : $command")
            // 処理完了
            activity.screenFinish()
        }
    }

}
