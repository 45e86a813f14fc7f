package sdk.core.lib.checkin;

/**
 * QRコードチェックインパラメータ
 */
public class QrCheckinParam {
    public String userId;
    public String mediumId;
    public String shopId;
    public double latitude;
    public double longitude;
}
