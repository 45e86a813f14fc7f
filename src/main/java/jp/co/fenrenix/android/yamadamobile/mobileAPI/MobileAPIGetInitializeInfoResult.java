/*
 * Wraps a parsed XML response and exposes its values through getters. The constructor reads the
 * URL lists, shopping sites and menu items once into lists kept for the object's life. Scalar
 * values are read again from the document element on every getter call, through text and number.
 * The is...Url checks test URLs against those lists by prefix, except isHomeUrl, which needs an
 * exact match.
 */
package jp.co.fenrenix.android.yamadamobile.mobileAPI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

/**
 * GetInitializeInfo API の結果 (初期化情報)
 */
public class MobileAPIGetInitializeInfoResult {
    /**
     * Kept after construction because every scalar getter searches it again on each call.
     */
    private final Element root;

    private final ArrayList<String> gpsUrls;
    private final ArrayList<String> gpsSettingUrls;
    private final ArrayList<String> bleSettingUrls;
    private final ArrayList<String> onlyymdlogoUrls;
    private final ArrayList<String> secureUrls;
    private final ArrayList<NamedSite> shoppingUrls = new ArrayList<NamedSite>();
    private final ArrayList<HamburgerMenuItem> menuItems = new ArrayList<HamburgerMenuItem>();

    /**
     * @param doc GetInitializeInfo のレスポンス XML
     */
    public MobileAPIGetInitializeInfoResult(Document doc) {
        root = doc.getDocumentElement();
        gpsUrls = urls("gpsurls");
        gpsSettingUrls = urls("gpssettingurls");
        bleSettingUrls = urls("blesettingurls");
        onlyymdlogoUrls = urls("onlyymdlogourls");
        secureUrls = urls("secureurls");

        // A site without a name attribute gets an empty name, since DOM getAttribute returns an
        // empty string for an absent attribute; the same holds for the menu item attributes below.
        for (Element site : children("shoppingurls", "site")) {
            shoppingUrls.add(new NamedSite(site.getAttribute("name"), site.getTextContent().trim()));
        }
        for (Element item : children("menu", "item")) {
            menuItems.add(new HamburgerMenuItem(item.getAttribute("group"), item.getAttribute("title"),
                    item.getAttribute("icon"), item.getAttribute("link")));
        }
    }

    /**
     * Takes the first element with this tag anywhere below the root, in document order. An absent
     * tag gives null, while an empty element gives an empty string after trimming.
     */
    private String text(String tagName) {
        NodeList list = root.getElementsByTagName(tagName);
        if (list.getLength() == 0) {
            return null;
        }
        return list.item(0).getTextContent().trim();
    }

    /**
     * An absent or empty tag counts as 0, so callers cannot tell it apart from an explicit 0. Text
     * such as " 30 " is trimmed to "30" and gives 30, while non-numeric text throws
     * NumberFormatException from parseLong.
     */
    private long number(String tagName) {
        String value = text(tagName);
        if (value == null || value.length() == 0) {
            return 0;
        }
        return Long.parseLong(value);
    }

    /**
     * Only the first element with the list tag is used, and only its direct children of the item
     * tag are kept. Deeper descendants, text and comment nodes are skipped; a missing list gives
     * an empty list.
     */
    private ArrayList<Element> children(String listTag, String itemTag) {
        ArrayList<Element> result = new ArrayList<Element>();
        NodeList lists = root.getElementsByTagName(listTag);
        if (lists.getLength() > 0) {
            NodeList nodes = lists.item(0).getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element && itemTag.equals(node.getNodeName())) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    private ArrayList<String> urls(String listTag) {
        ArrayList<String> result = new ArrayList<String>();
        for (Element url : children(listTag, "url")) {
            result.add(url.getTextContent().trim());
        }
        return result;
    }

    private static boolean contains(ArrayList<String> urls, String url) {
        if (url == null) {
            return false;
        }
        for (String u : urls) {
            if (url.startsWith(u)) {
                return true;
            }
        }
        return false;
    }

    public String getTapTrackFlg() {
        return text("taptrackflg");
    }

    public long getTapStoreLogLimit() {
        return number("tapstoreloglimit");
    }

    public long getTapAlarmInterval() {
        return number("tapalarminterval");
    }

    public String getTapUUID() {
        return text("tapuuid");
    }

    public ArrayList<String> getGpsUrls() {
        return gpsUrls;
    }

    public ArrayList<String> getGpsSettingUrls() {
        return gpsSettingUrls;
    }

    public ArrayList<String> getBleSettingUrls() {
        return bleSettingUrls;
    }

    /**
     * Only the exact text "1" counts as true; an absent tag gives null and so false.
     */
    public boolean useAuth3() {
        return "1".equals(text("useauth3"));
    }

    public ArrayList<NamedSite> getShoppingUrls() {
        return shoppingUrls;
    }

    public long getShoppingSessionDurationSeconds() {
        return number("shoppingsessionduration");
    }

    public String getAuth3Url() {
        return text("auth3url");
    }

    public String getAppTopUrl() {
        return text("apptopurl");
    }

    public String getBarcodeUrl() {
        return text("barcodeurl");
    }

    public String getHomeUrl() {
        return text("homeurl");
    }

    public String getIconBaseUrl() {
        return text("iconbaseurl");
    }

    public String getNfcTopUrl() {
        return text("nfctopurl");
    }

    public String getBarcodeJanUrl() {
        return text("barcodejanurl");
    }

    public String getPriceTouchMsg() {
        return text("pricetouchmsg");
    }

    public String getPriceScanMsg() {
        return text("pricescanmsg");
    }

    /**
     * The long is cast to int, so a value outside the int range wraps instead of failing.
     */
    public int getSessionKeepMinutes() {
        return (int) number("sessionkeepminutes");
    }

    public ArrayList<HamburgerMenuItem> getMenuItems() {
        return menuItems;
    }

    public boolean getQrReaderFlag() {
        return "1".equals(text("qrreaderflg"));
    }

    /**
     * Needs an exact match, unlike the prefix checks; a null URL is false even when the home URL
     * tag is absent.
     */
    public boolean isHomeUrl(String url) {
        return url != null && url.equals(getHomeUrl());
    }

    public boolean isOnlyymdlogoUrl(String url) {
        return contains(onlyymdlogoUrls, url);
    }

    public boolean isNfcTopUrl(String url) {
        // Both sides are checked for null before the prefix test, so a response without the NFC
        // top URL tag makes this false for every URL.
        return url != null && getNfcTopUrl() != null && url.startsWith(getNfcTopUrl());
    }

    public boolean isSecureUrl(String url) {
        return contains(secureUrls, url);
    }
}
