package sdk.core.internal.entity;

/**
 * ビーコンチェックイン情報
 */
public class CheckinRecord {
    public String mediumId;
    public String cuid;
    public String shopId;
    public String onetimeToken;
    public int beaconId;
    public String notifyTime;
    public String extraValue;
    public String requestToken;
}
