/*
 * Builds form-encoded POST requests to one API URL and reads the XML replies. Callers add
 * parameters, then call perform, which hands the raw response to the caller's Handler, or
 * getInitializeInfo, which parses it and calls the listener on the main thread. Both post on a new
 * thread and honor the cancelled flag. The static analyze methods and getErrorMessage turn that
 * Bundle into screen mode numbers or a message. initCookie copies the stored mall session into the
 * WebView cookie store for each shopping site.
 */
package jp.co.fenrenix.android.yamadamobile.mobileAPI;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenrenix.android.yamadamobile.Defines;
import jp.co.fenrenix.android.yamadamobile.Log;
import jp.co.fenrenix.android.yamadamobile.MallSession;
import jp.co.fenrenix.android.yamadamobile.YamadaApplication;

/**
 * モバイル API クライアント
 * API の URL にパラメータを POST し、XML のレスポンスを Handler (Message.what == 0、Bundle の "RESPONSE") に返す.
 * 通信できなかった時の "RESPONSE" は null.
 */
public class MobileAPIClient {
    public interface OnResultListener<T> {
        /**
         * @param result 結果 (取得できなかった場合は null)
         */
        void onResult(T result);
    }

    public static final String RESPONSE = "RESPONSE";

    // レスポンスの結果コード
    private static final String RESULT_OK = "0000000000";
    private static final String RESULT_AUTH_ERROR = "1000000001";
    private static final String RESULT_DEVICE_ERROR = "1000000002";
    private static final String RESULT_MAINTENANCE = "1000000003";
    private static final String RESULT_VERSION_ERROR = "1000000004";
    private static final String RESULT_REISSUE_REQUIRED = "1000000005";

    private static final String SESSION_COOKIE = "mallsession";

    /**
     * Only the client created most recently; each getInstance call with arguments replaces it.
     */
    private static MobileAPIClient instance;

    private final Activity activity;
    private final String url;
    private final Handler handler;
    /**
     * Insertion order is kept, so parameters go out in the order they were added; adding a name
     * again replaces its value in its original place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read on the request thread and on the main thread, so a write is seen without locking.
     */
    private volatile boolean cancelled = false;

    private MobileAPIClient(Activity activity, String url, Handler handler) {
        this.activity = activity;
        this.url = url;
        this.handler = handler;
    }

    public static MobileAPIClient getInstance(Activity activity, String url, Handler handler) {
        // Each call builds a fresh client with no parameters and the cancelled flag cleared.
        instance = new MobileAPIClient(activity, url, handler);
        return instance;
    }

    /**
     * 最後に作られたクライアント
     */
    public static MobileAPIClient getInstance() {
        return instance;
    }

    private YamadaApplication app() {
        return (YamadaApplication) activity.getApplication();
    }

    public void addApiKey(String apiKey) {
        put("apikey", apiKey);
    }

    public void addPassword(String password) {
        put("password", password);
    }

    public void addMemberID(String memberID) {
        put("memberid", memberID);
    }

    public void addAppID() {
        put("appid", app().getAppID());
    }

    public void addAppVersion() {
        put("appversion", Defines.APP_VERSION);
    }

    public void addDeviceName() {
        put("devicename", Build.MODEL);
    }

    private void put(String name, String value) {
        // Null values are sent as empty strings, because URLEncoder cannot encode null.
        params.put(name, value == null ? "" : value);
    }

    /**
     * 以後のレスポンスを捨てる
     */
    public void cancellAll() {
        // Only stops delivery: a request already sent still completes, and its response is
        // dropped.
        cancelled = true;
    }

    /**
     * リクエストを送信し、レスポンスを Handler に返す
     */
    public void perform() {
        new Thread(new Runnable() {
            public void run() {
                String response = post();
                // A request cancelled while in flight, or a client built without a Handler,
                // discards the response here.
                if (cancelled || handler == null) {
                    return;
                }
                Message msg = handler.obtainMessage(0);
                Bundle data = new Bundle();
                data.putString(RESPONSE, response);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 初期化情報を取得する
     */
    public void getInitializeInfo(final OnResultListener<MobileAPIGetInitializeInfoResult> listener) {
        // Adds to whatever parameters were set before, so an API key added earlier is sent too.
        addAppVersion();
        addDeviceName();
        new Thread(new Runnable() {
            public void run() {
                MobileAPIGetInitializeInfoResult result = null;
                Document doc = parse(post());
                // A failed request, unparsable XML or any result code other than the success code
                // all give the listener null.
                if (doc != null && RESULT_OK.equals(text(doc, "result"))) {
                    result = new MobileAPIGetInitializeInfoResult(doc);
                }
                final MobileAPIGetInitializeInfoResult finalResult = result;
                mainHandler.post(new Runnable() {
                    public void run() {
                        // Cancellation is checked on the main thread just before delivery, so a
                        // cancel made after the response arrived still suppresses it.
                        if (!cancelled) {
                            listener.onResult(finalResult);
                        }
                    }
                });
            }
        }).start();
    }

    private String post() {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Example: apikey with value a b, then memberid with value 1, produce
            // apikey=a+b&memberid=1.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("POST");
            // setDoOutput makes the body writable; the request goes out when the response code is
            // read.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 returns null without reading the body; finally still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the body 4096 bytes at a time until read reports end of stream with -1.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The whole body is decoded as UTF-8 in one step, so a multibyte character split
            // across two reads stays intact.
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            // Any exception, including a 30-second timeout, is logged through the app's Log and
            // reported as null.
            Log.d("MobileAPIClient", url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Document parse(String response) {
        if (response == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded instead of being replaced by their content.
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(response)));
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Document doc, String tagName) {
        NodeList list = doc.getElementsByTagName(tagName);
        // Only the first element with that tag counts, wherever it sits in the document. Its text
        // is trimmed, and a missing tag gives null.
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /**
     * 結果コードを画面モードにする (通信不可 5、端末 6、メンテナンス 7、バージョン 8、その他のエラー 10)
     */
    private static int errorMode(Document doc) {
        if (doc == null) {
            // No document means the request or the parse failed.
            return 5;
        }
        String result = text(doc, "result");
        if (RESULT_DEVICE_ERROR.equals(result)) {
            return 6;
        } else if (RESULT_MAINTENANCE.equals(result)) {
            return 7;
        } else if (RESULT_VERSION_ERROR.equals(result)) {
            return 8;
        }
        // Any other code, including the auth error code and a missing result element, gets the
        // generic mode.
        return 10;
    }

    /**
     * 認証3の結果: 1 有効 (MallSession を保存)、4 認証エラー、20 再発行が必要、その他はエラー画面のモード
     */
    public static int analyzeAuthResult(Bundle data, Activity activity) {
        // A null RESPONSE from a failed request parses to null and ends in errorMode's mode 5.
        Document doc = parse(data.getString(RESPONSE));
        String result = doc == null ? null : text(doc, "result");
        // If the sessionid element is missing, the stored MallSession has isValid false.
        if (RESULT_OK.equals(result)) {
            ((YamadaApplication) activity.getApplication()).setMallSession(new MallSession(text(doc, "sessionid")));
            return 1;
        } else if (RESULT_AUTH_ERROR.equals(result)) {
            return 4;
        } else if (RESULT_REISSUE_REQUIRED.equals(result)) {
            return 20;
        }
        return errorMode(doc);
    }

    /**
     * 再発行の結果: 0 成功 (API キー・会員ID・アプリIDを保存して初期化へ)、11 入力エラー、その他はエラー画面のモード
     */
    public static int analyzeReissueResult(Bundle data, Activity activity) {
        Document doc = parse(data.getString(RESPONSE));
        String result = doc == null ? null : text(doc, "result");
        if (RESULT_OK.equals(result)) {
            YamadaApplication app = (YamadaApplication) activity.getApplication();
            app.setApiKey(text(doc, "apikey"));
            app.setMemberID(text(doc, "memberid"));
            // A missing element stores null for that value.
            app.setAppID(text(doc, "appid"));
            return 0;
        } else if (RESULT_AUTH_ERROR.equals(result)) {
            return 11;
        }
        return errorMode(doc);
    }

    /**
     * レスポンスのエラーメッセージ
     */
    public static String getErrorMessage(Bundle data, Activity activity) {
        Document doc = parse(data.getString(RESPONSE));
        String message = doc == null ? null : text(doc, "message");
        // Also used when the request failed or the reply had no message element.
        if (message == null || message.length() == 0) {
            return "通信エラーが発生しました。";
        }
        return message;
    }

    /**
     * WebView の Cookie に認証3のセッションをショッピングサイトごとに設定する
     */
    public void initCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        MobileAPIGetInitializeInfoResult initInfo = app().getInitInfo();
        MallSession session = app().getMallSession();
        // Without init info or a valid session nothing is set, and cookies already stored stay as
        // they are.
        if (initInfo == null || session == null || !session.isValid()) {
            return;
        }
        for (NamedSite site : initInfo.getShoppingUrls()) {
            cookieManager.setCookie("https://" + site.getUrl(), SESSION_COOKIE + "=" + session.getSessionId());
        }
    }

    /**
     * ページで更新された Cookie を保存する
     */
    public void checkCookieUpdate() {
        // flush writes the cookies held in memory to persistent storage.
        CookieManager.getInstance().flush();
    }

    public void loadUrl(WebView webView, String url) {
        // Logged only in debuggable builds, through the app's Log.
        Log.d("MobileAPIClient", "loadUrl " + url);
        webView.loadUrl(url);
    }
}
