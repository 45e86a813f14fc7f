/*
 * Immutable value for one hamburger menu entry: group, title, icon and link URL are set once in
 * the constructor and only read back through getters.
 */
package jp.co.fenrenix.android.yamadamobile.mobileAPI;

/**
 * ハンバーガーメニューの項目
 */
public class HamburgerMenuItem {
    private final String group;
    private final String title;
    private final String icon;
    private final String linkUrl;

    public HamburgerMenuItem(String group, String title, String icon, String linkUrl) {
        this.group = group;
        this.title = title;
        this.icon = icon;
        this.linkUrl = linkUrl;
    }

    public String getGroup() {
        return group;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
