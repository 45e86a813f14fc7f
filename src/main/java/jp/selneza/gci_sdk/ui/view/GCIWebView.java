/*
 * A WebView that turns on JavaScript, exposes a bridge object to pages as GMOCheckin, and tags
 * loads made through loadUrl with SDK identification. Each constructor runs init, which caches the
 * medium ID and hashed CUID; both loadUrl overloads then prefix the user agent once and send these
 * cached values as request headers.
 */
package jp.selneza.gci_sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import jp.selneza.gci_sdk.checkin.GCIException;
import jp.selneza.gci_sdk.checkin.GCIGlobalVariable;
import jp.selneza.gci_sdk.checkin.GCIUrl;
import jp.selneza.gci_sdk.checkin.GCIUtil;
import jp.selneza.gci_sdk.ui.GCIJavascriptInterface;
import jp.selneza.gci_sdk.ui.GCIWebViewClient;

public class GCIWebView extends WebView{

  public String mediumId;
  public String hashedCuid;

  public GCIWebView(Context context) {
    super(context);
    // The context must be an Activity, because init takes one; any other Context makes this cast
    // throw ClassCastException.
    init((Activity)context);
  }

  public GCIWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init((Activity)context);
  }

  public GCIWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init((Activity)context);
  }

  public void init(Activity activity) {
    try {
      mediumId = GCIGlobalVariable.getMediumId(activity.getApplicationContext());
    } catch (GCIException e) {
      // An empty medium ID is still sent as a header, so loads go ahead when the lookup fails.
      mediumId = "";
    }
    hashedCuid = GCIUtil.getHashedCuid(activity.getApplicationContext());

    getSettings().setJavaScriptEnabled(true);
    addJavascriptInterface(new GCIJavascriptInterface(activity, this), "GMOCheckin");
    setWebViewClient(new GCIWebViewClient(activity));
  }

  /**
   * If the top URL cannot be resolved, the GCIException is swallowed and nothing is loaded.
   */
  public void loadTopPage(Context context) {
    try {
      GCIUrl.getTopUrl(context);
      loadUrl(GCIUrl.getTopUrl(context));
    } catch (GCIException e) {
    }
  }

  @Override
  public void loadUrl(String url) {
    String userAgent = getSettings().getUserAgentString();
    // The startsWith check adds the prefix only once: "Mozilla/5.0 ..." becomes "gci-sdk/4.0.0;
    // Android; <fingerprint>; Mozilla/5.0 ...", and later loads leave it unchanged.
    if (!userAgent.startsWith("gci-sdk")) {
      getSettings().setUserAgentString(String.format("gci-sdk/%s; Android; %s; ", "4.0.0", Build.FINGERPRINT) + userAgent);
    }

    Map<String, String> map = new HashMap<String, String>();
    map.put("X-GCI-SDK-Version",    "A/" + "4.0.0");
    map.put("X-GCI-SDK-MediumID",    mediumId);
    map.put("X-GCI-SDK-Hashed-Cuid", hashedCuid);

    super.loadUrl(url, map);
  }

  @Override
  public void loadUrl(String url, Map<String, String> map) {
    String userAgent = getSettings().getUserAgentString();
    if (!userAgent.startsWith("gci-sdk")) {
      getSettings().setUserAgentString(String.format("gci-sdk/%s; Android; %s; ", "4.0.0", Build.FINGERPRINT) + userAgent);
    }

    // Only the version key is checked, so a caller map that already has it keeps whatever medium
    // ID and CUID entries it carries, or none. The caller's map itself gets the new entries.
    if (map.containsKey("X-GCI-SDK-Version") == false) {
      map.put("X-GCI-SDK-Version",    "A/" + "4.0.0");
      map.put("X-GCI-SDK-MediumID",    mediumId);
      map.put("X-GCI-SDK-Hashed-Cuid", hashedCuid);
    }

    super.loadUrl(url, map);
  }

}
