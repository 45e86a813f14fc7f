/*
 * Routes WebView navigation so that only SDK-host pages load inside the WebView while other URLs
 * passed to the String overload are handed to an external app, and swaps failed page loads for a
 * bundled error page. That overload also makes sure the user agent carries the gci-sdk prefix
 * before any routing. isGciHost decides by host alone which URLs stay in the WebView.
 */
package jp.selneza.gci_sdk.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/**
 * WebViewClient
 * <p>
 * SDK用に仕様変更された画面表示のためにカスタマイズする。
 * User Agentを変更し、GCI UI用の動的コンテンツであるかを判断する。
 * また、エラー時の遷移先を制御することで、ユーザに遷移を意識させない。
 */
public class GCIWebViewClient extends WebViewClient {

    public Context context = null;
    public boolean mIsRequestError;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public GCIWebViewClient(final Context context) {
        // A null context leaves the field null; it is what starts the external viewer activity.
        if (context != null) {
            this.context = context;
        }
    }

    /**
     * 遷移の可否
     * <p>
     * 以下の動作とした
     * <ul>
     * <li>リダイレクトのURLがGCIUIである場合のみGCIWebViewで読み込む</li>
     * <li>GCIUI化の遷移時にUser Agentを書き換えて取得する</li>
     * <li>GCIUI以外は外部アプリで開く</li>
     * </ul>
     *
     * @param webView WebView
     * @param url     URL
     * @return 常にtrue（既定の読み込みは行わない）
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        String ua = webView.getSettings().getUserAgentString();
        if (!ua.startsWith("gci-sdk")) {
            String userAgent = String.format("gci-sdk/%s; Android; %s; ",
                    "4.0.0", Build.FINGERPRINT);
            webView.getSettings().setUserAgentString(userAgent + ua);
        }

        // Non-SDK URLs open through ACTION_VIEW in whatever app handles them, and when none does
        // the WebView stays on its current page.
        if (!isGciHost(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // 開けるアプリがない場合は何もしない
            }
        } else {
            // Returning true cancels the WebView's own load, so the explicit loadUrl is what
            // actually loads SDK URLs, now with the rewritten user agent.
            super.shouldOverrideUrlLoading(webView, url);
            webView.loadUrl(url); // リダイレクト
        }
        return true;
    }

    /**
     * Compares the lowercased host with the SDK domain, accepting an exact match or a subdomain;
     * an upper-case subdomain host passes after lowercasing, while a host that only ends in the
     * same letters without the dot, or a URL with no host such as a relative path, returns false.
     * Locale.US keeps locale-specific case rules from changing the result.
     */
    private static boolean isGciHost(final String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("gmocheck.in") || host.endsWith(".gmocheck.in");
    }

    /**
     * 遷移の可否
     * <p>
     * 既定の処理に委ねる。
     *
     * @param webView WebView
     * @param request リクエスト
     * @return 既定の処理の戻り値
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
        // Hands this overload straight to WebViewClient's default rather than to the host check
        // above.
        return super.shouldOverrideUrlLoading(webView, request);
    }

    /**
     * Webリソースの読み込み失敗発生時
     * <p>
     * android_asset/gmocheckin/error.htmlを呼び出し、エラーを通知する。
     *
     * @param webView         WebView
     * @param errorCode       エラーコード
     * @param description     エラー内容概要
     * @param failingUrl      読み出し元URL
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        // Returns at once from Marshmallow on, leaving error pages to the WebResourceRequest
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }
        webView.loadUrl("file:///android_asset/gmocheckin/error.html");
        super.onReceivedError(webView, errorCode, description, failingUrl);
    }

    /**
     * Webリソースの読み込み失敗発生時
     * <p>
     * android_asset/gmocheckin/error.htmlを呼び出し、エラーを通知する。
     *
     * @param webView   WebView
     * @param request   リクエスト
     * @param error     エラー
     */
    @Override
    public void onReceivedError(final WebView webView, final WebResourceRequest request, final WebResourceError error) {
        // Only a failed main-frame load swaps in the error page; failures of images, scripts or
        // other subresources leave the current page shown.
        if (request.isForMainFrame()) {
            webView.loadUrl("file:///android_asset/gmocheckin/error.html");
        }
        super.onReceivedError(webView, request, error);
    }

}
