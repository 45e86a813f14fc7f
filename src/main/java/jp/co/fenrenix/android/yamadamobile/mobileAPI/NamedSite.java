/*
 * Immutable pair of a site's name and URL, filled from each site element's name attribute and
 * trimmed text.
 */
package jp.co.fenrenix.android.yamadamobile.mobileAPI;

/**
 * 名前付きのサイト (ショッピングサイトのホスト)
 */
public class NamedSite {
    private final String name;
    private final String url;

    public NamedSite(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
