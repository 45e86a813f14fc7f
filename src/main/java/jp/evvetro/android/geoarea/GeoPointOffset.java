/*
 * Computes the point reached by moving a fixed angular distance from a Location along a given
 * bearing, using great-circle destination formulas. It returns a new Location with the given
 * provider and coordinates rounded to six decimal places.
 */
package jp.evvetro.android.geoarea;

import android.location.Location;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * 位置情報に方位角のオフセットを加えた位置情報を生成するためのクラス
 */
public final class GeoPointOffset {
    /**
     * 渡された位置情報に、固定の距離と任意の方位角のオフセットを加え、Location を返す。
     *
     * @param location 操作対象となる Location
     * @param bearing  方位角
     * @param distance 距離 (計算には固定の角距離を用いる)
     * @param provider 生成する Location のプロバイダ名
     * @return オフセットが付与された Location
     */
    public static Location offsetLocation(Location location, int bearing, double distance, String provider) {
        // ラジアンに変換
        double latRad = Math.toRadians(location.getLatitude());
        double lonRad = Math.toRadians(location.getLongitude());
        double bRad = Math.toRadians(bearing);

        // 経度・緯度を求める
        // 角距離 (ラジアン)
        double radD = 1.5695785540320357e-05;
        double lat = Math.asin(Math.sin(latRad) * Math.cos(radD)
                + Math.cos(latRad) * Math.sin(radD) * Math.cos(bRad));
        double lon;

        // 北極、南極でない場合
        if (0 != Math.cos(lat)) {
            // Adding π, taking the remainder by 2π and subtracting π wraps a non-negative sum into
            // [-π, π), so a sum just past 180° east comes back as just past -180°.
            lon = (lonRad + Math.asin(Math.sin(bRad) * Math.sin(radD)
                    / Math.cos(lat)) + Math.PI) % (2 * Math.PI)
                    - Math.PI;
        } else {
            lon = lonRad;
        }

        // 小数点以下の桁数を調整
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(6);

        // 変換できなかった値は 0 のまま
        double offLat = 0;
        double offLon = 0;
        try {
            offLat = Double.valueOf(numberFormat.format(Math.toDegrees(lat)));
            offLon = Double.valueOf(numberFormat.format(Math.toDegrees(lon)));
        } catch (NumberFormatException e) {
        }

        Location offLocation = new Location(provider);
        offLocation.setLongitude(offLon);
        offLocation.setLatitude(offLat);

        return offLocation;
    }
}
