package sdk.core.internal.data.model;

import java.util.List;

/**
 * ビーコンチェックインAPIの結果
 */
public class CheckinResult {
    public ShopInfo shop;
    public String extraValue;
    public String onetimeToken;
    public List<BeaconEntry> entries;

    public CheckinResult(ShopInfo shop, String extraValue, String onetimeToken, List<BeaconEntry> entries) {
        this.shop = shop;
        this.extraValue = extraValue;
        this.onetimeToken = onetimeToken;
        this.entries = entries;
    }

    /**
     * @return major, minor が一致するビーコン。なければnull
     */
    public BeaconEntry findBeacon(int major, int minor) {
        for (BeaconEntry entry : entries) {
            if (entry.major == major && entry.minor == minor) {
                return entry;
            }
        }
        return null;
    }
}
