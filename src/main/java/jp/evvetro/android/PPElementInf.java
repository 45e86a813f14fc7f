package jp.evvetro.android;

/**
 * The element (beacon, area, Wi-Fi place) a tag was met at.
 */
public interface PPElementInf {

    String getKind();

    String getId();
}
