package jp.selnerex.android.ble.beacon;

/**
 * スキャン結果の通知を受けるコールバック
 */
public interface IScanCallback {
    void notifyError(BeaconRegion region, int msgId);

    void notifyOnDisplay();

    void sweep();

    /**
     * Gets one parsed result, the same input that Beacon(ParsedBeaconData) builds from.
     */
    void update(ParsedBeaconData parsedData);
}
