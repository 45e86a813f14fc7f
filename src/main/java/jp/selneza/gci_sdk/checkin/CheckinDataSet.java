/*
 * Holds the result of one check-in callback, built from its JSON string. Shop id, name and point
 * come from a BeaconCheckinParam parsed from the same JSON, while the message, coupon flag and
 * check-in id are read directly. The fields are public, and the getters return them unchanged.
 */
package jp.selneza.gci_sdk.checkin;

import gci.internal.beacon.param.BeaconCheckinParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CheckinDataSet
 */
public class CheckinDataSet {
    /**
     * ビーコンチェックインパラメータ。
     */
    public BeaconCheckinParam beaconCheckinParam;
    /**
     * チェックインID。
     */
    public int checkinId;
    /**
     * メッセージ。
     */
    public String message;
    /**
     * クーポン。
     */
    public boolean coupon;

    /**
     * ビーコンチェックインパラメータ取得。
     * @return ビーコンチェックインパラメータ
     */
    public BeaconCheckinParam getBeaconCheckinParam() {
        return beaconCheckinParam;
    }

    public String getShopId() {
        // The shop getters read through beaconCheckinParam, which the constructor always sets.
        return beaconCheckinParam.shopId;
    }

    public String getPoint() {
        return beaconCheckinParam.point;
    }

    public String getShopName() {
        return beaconCheckinParam.shopName;
    }
    /**
     * チェックインID取得。
     * @return チェックインID
     */
    public int getCheckinId() {
        return checkinId;
    }

    /**
     * メッセージ取得。
     * @return メッセージ
     */
    public String getMessage() {
        return message;
    }

    /**
     * クーポン有無取得。
     * @return true: 有り, false: 無し
     */
    public boolean hasCoupon() {
        return coupon;
    }

    /**
     * コンストラクタ。
     * @param json コールバック引数のjson文字列
     */
    public CheckinDataSet(String json)
    {

        beaconCheckinParam = new BeaconCheckinParam();
        beaconCheckinParam.parse(json);

        try {
            JSONObject obj = new JSONObject(json);
            message = obj.optString("message", "");
            // Only the integer 1 counts as a coupon, so has_coupon 0 or 2 gives false. Missing
            // keys give "", false and 0.
            coupon = obj.optInt("has_coupon", 0) == 1;
            checkinId = obj.optInt("checkin_id", 0);
        } catch (JSONException ignored) {
            // checkinId keeps its default of 0 here.
            message = "";
            coupon = false;
        }
    }
}
