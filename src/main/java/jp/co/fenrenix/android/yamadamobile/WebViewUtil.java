/*
 * Routes WebView navigation for the app. It also prepares WebViews to show HTML strings with
 * JavaScript enabled. getWebViewClient sends every navigation to shouldOverrideUrlLoading, which
 * first sets the user agent and then either hands the URL to another app or screen (mail, dial,
 * settings, StartupActivity, external schemes, the standard browser) and returns true, or returns
 * false so the WebView loads it itself. The same client reports each finished page to an optional
 * EventHandler.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class WebViewUtil {
    /**
     * Callback whose default does nothing; callers override onUrlLoaded to hear about each
     * finished page. Because it is an inner, non-static class, creating one needs an enclosing
     * WebViewUtil instance.
     */
    public class EventHandler {
        public void onUrlLoaded(String url) {
        }
    }

    /**
     * The activity is captured so that intents started from navigation run in its context; handler
     * may be null.
     */
    private static WebViewClient getWebViewClient(
        final Activity activity,
        final EventHandler handler) {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(
                WebView view,
                String url) {
                return WebViewUtil.shouldOverrideUrlLoading(view, activity, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // When a blank page (or a null URL) finishes, back history is cleared, so going
                // back cannot return to a document shown before.
                if (url == null || url.equals("about:blank")) {
                    view.clearHistory();
                }
                // handler is optional, so a null handler just skips the notification.
                if (handler != null) {
                    handler.onUrlLoaded(url);
                }
            }
        };
    }

    /**
     * JavaScript must be on for page scripts to reach the JavaScript object, which is registered
     * under the name "android".
     */
    public static void webViewSettings(WebView view) {
        WebSettings webSettings = view.getSettings();
        view.setVerticalScrollbarOverlay(true);
        view.setHorizontalScrollbarOverlay(true);
        webSettings.setJavaScriptEnabled(true);
        view.addJavascriptInterface(new JavaScript(view.getContext()), "android");
    }

    public static void showHtmlInWebView(
        final Activity activity,
        WebView view,
        String content,
        EventHandler handler) {
        WebViewUtil.webViewSettings(view);

        view.setWebViewClient(WebViewUtil.getWebViewClient(activity, handler));

        // Loading the blank page first makes its onPageFinished clear history before the new
        // content arrives. The content is then loaded with a fixed base URL, so relative links in
        // it resolve against that base, with an empty history URL.
        view.loadUrl("about:blank");
        view.loadDataWithBaseURL("https://sp.shop.example/smrt/index.php?", content, "text/html", "UTF-8", "");

        // Moves focus into the WebView so it gets key and scroll input.
        view.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Reads the default user agent by building a WebSettings through its hidden (Context, WebView)
     * constructor with a null WebView. Any exception on that path falls back to creating a WebView
     * and reading its settings, which is the slower route.
     */
    public static String getDefaultUserAgent(Context context) {
        try {
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                WebSettings settings = constructor.newInstance(context, null);
                return settings.getUserAgentString();
            } finally {
                // Accessibility is restored in finally, so it is reset even when newInstance
                // throws.
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            return new WebView(context).getSettings().getUserAgentString();
        }
    }

    public static String getUserAgentForTwitter() {
        return "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";
    }

    public static boolean urlIsTwitter(String url) {
        URL target = null;

        try {
            target = new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }

        // This is a substring test on the host, so "mobile.twitter.com" matches; a malformed or
        // relative URL returns false above.
        return target.getHost().contains("twitter.com");
    }

    public static boolean shouldOverrideUrlLoading(
        WebView view,
        Activity activity,
        String url) {
        // The user agent is set on every navigation, including ones handed to other apps, before
        // the URL is routed. Twitter hosts get the fixed mobile agent and all other URLs get the
        // default one.
        String ua = null;

        if (WebViewUtil.urlIsTwitter(url)) {
            ua = WebViewUtil.getUserAgentForTwitter();
        } else {
            ua = WebViewUtil.getDefaultUserAgent(activity);
        }
        view.getSettings().setUserAgentString(ua);

        if (MailTo.isMailTo(url)) {
            // URL が mailto: で始まる場合はメーラを起動

            MailTo mailto = MailTo.parse(url);

            String to      = mailto.getTo();
            String cc      = mailto.getCc();
            String body    = mailto.getBody();
            String subject = mailto.getSubject();

            String[] toList = null;
            if (to != null) {
                toList = to.split("[,\\s]+");
            }

            String[] ccList = null;
            if (cc != null) {
                ccList = cc.split("[,\\s]+");
            }

            // Each extra is added only when the mailto URL had that field, so missing parts are
            // simply left out of the send intent.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("text/plain");
            if (toList != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, toList);
            }
            if (subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (ccList != null) {
                intent.putExtra(Intent.EXTRA_CC, ccList);
            }
            if (body != null) {
                intent.putExtra(Intent.EXTRA_TEXT, body);
            }
            activity.startActivity(intent);
            return true;
        }
        else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        }
        else if (url.startsWith("ymd:settings_bluetooth")) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            activity.startActivity(intent);
            return true;
        }
        else if (url.startsWith("ymd:settings_gps")) {
            // 位置情報の設定画面へ
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // From Android M on, location settings open only when both fine and coarse
                // location are granted. Otherwise both are requested with request code 2000, and
                // the outcome goes to the activity's onRequestPermissionsResult.
                if(activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    //位置情報の権限が許可されている場合
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(intent);
                }
                else{
                    //位置情報の権限が許可されていない場合は要求する
                    activity.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 2000);
                }
            }
            else {
                // Below M, permissions are granted at install time, so the settings screen opens
                // directly.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
            }
            return true;
        }
        else if (url.startsWith("ymd:gmocheckin")) {
            // WebView 内でそのまま読み込む
            return false;
        }
        else if (url.startsWith("ymd:")) {
            // その他の ymd: スキームはスタートアップ画面から開き直す
            Intent intent = new Intent(activity, StartupActivity.class);
            // The "ymd:gmocheckin" test must stay before this generic "ymd:" branch. If it came
            // after, that URL would restart the app instead of loading. CLEAR_TOP removes
            // activities above an existing StartupActivity, and this activity finishes too.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
        else if (url.startsWith("face-app-dev:")) {
            // 対応する外部アプリを起動
            Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(url));
            // The external app is started only if some activity resolves the URL, but this
            // activity finishes either way.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
            activity.finish();
            return true;
        }
        else if (url.startsWith("payment:")) {
            // 対応する外部アプリを起動
            Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
            activity.finish();
            return true;
        }
        else if (url.startsWith("paypay:")) {
            Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
            activity.finish();
            return true;
        }

        // URLs with no known scheme are parsed as ordinary URLs. If a URL cannot be parsed, the
        // method returns false and the WebView loads it normally.
        URL urlObj = null;
        List<NameValuePair> params = null;

        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }

        try {
            // Query parameters are decoded as UTF-8. A URI syntax error or an invalid encoding
            // also returns false.
            params = URLEncodedUtils.parse(urlObj.toURI(), "UTF-8");
        } catch (URISyntaxException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }

        // ymdsmrtbrowser=standard が付いていれば、それを除いた URL を標準ブラウザで開く
        boolean isFind = false;
        List<NameValuePair> newParams = new ArrayList<NameValuePair>();
        // Every "ymdsmrtbrowser=standard" pair is dropped and all other pairs are kept in their
        // original order.
        for (NameValuePair param : params) {
            if (param.getName().equals("ymdsmrtbrowser") &&
                    param.getValue().equals("standard")) {
                isFind = true;
            } else {
                newParams.add(param);
            }
        }

        if (isFind) {
            // The URL is rebuilt without that marker. For example, path /p with query
            // a=1&ymdsmrtbrowser=standard and fragment top becomes /p?a=1#top. A query that only
            // had the marker leaves no "?".
            String newUrl = urlObj.getProtocol() + "://" + urlObj.getAuthority() + urlObj.getPath();

            if (newParams.size() > 0) {
                newUrl = newUrl + "?" + URLEncodedUtils.format(newParams, "UTF-8");
            }

            if (urlObj.getRef() != null && urlObj.getRef().length() > 0) {
                newUrl = newUrl + "#" + urlObj.getRef();
            }

            Uri uri = Uri.parse(newUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            // The rebuilt URL goes to whichever app handles ACTION_VIEW, and the WebView does not
            // load the page.
            activity.startActivity(intent);
            return true;
        }

        // Pages without the marker load inside the WebView.
        return false;
    }
}
