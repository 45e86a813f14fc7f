/*
 * Bridge object whose annotated methods a WebView page can call to store member ID, API key, app
 * ID and profile values in YamadaApplication.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * WebView の JavaScript から "android" として呼ばれるインターフェース
 * ページから渡された会員情報を YamadaApplication に保持する.
 */
public class JavaScript {
    private final Context context;

    public JavaScript(Context context) {
        this.context = context;
    }

    private YamadaApplication app() {
        // Uses the application context, so any context passed in, including an activity, reaches
        // the same YamadaApplication.
        return (YamadaApplication) context.getApplicationContext();
    }

    /**
     * Calls from the page arrive on the WebView's JavaBridge thread, not on the main thread.
     */
    @JavascriptInterface
    public void setMemberID(String memberID) {
        app().setMemberID(memberID);
    }

    @JavascriptInterface
    public void setApiKey(String apiKey) {
        app().setApiKey(apiKey);
    }

    @JavascriptInterface
    public void setAppID(String appID) {
        app().setAppID(appID);
    }

    /**
     * 会員のプロフィール (生年月日 yyyyMMdd・性別コード・職業コード)
     */
    @JavascriptInterface
    public void setProfile(String birthday, String gender, String occupation) {
        app().setBirthday(birthday);
        app().setGender(gender);
        app().setOccupation(occupation);
    }
}
