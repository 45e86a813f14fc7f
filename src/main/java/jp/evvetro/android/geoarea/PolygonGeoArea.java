/*
 * Extends the session holder with the polygon's full GeoArea, so a stored polygon session reloads
 * together with its shape data.
 */
package jp.evvetro.android.geoarea;

import jp.evvetro.android.data.entity.GeoArea;

/**
 * ポリゴンエリアを扱うクラス
 */
public final class PolygonGeoArea extends GeoAreaSession {
    /**
     * This is null when the stored line had no area data.
     */
    private GeoArea polygonArea; // エリアの詳細情報

    public final void setPolygonArea(GeoArea polygonArea) {
        this.polygonArea = polygonArea;
    }

    public final GeoArea getPolygonArea() {
        return polygonArea;
    }
}
