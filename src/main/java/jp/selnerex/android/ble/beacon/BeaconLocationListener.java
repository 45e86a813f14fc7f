/*
 * Callbacks of beacon monitoring and ranging. Each one gets the reporting BeaconLocationManager
 * and the region concerned; they cover ranged beacons, start of monitoring, enter, exit,
 * determined state, and ranging or monitoring failures with an Error.
 */
package jp.selnerex.android.ble.beacon;

import java.util.ArrayList;

/**
 * Receives the monitoring and ranging results of a {@link BeaconLocationManager}.
 */
public interface BeaconLocationListener {
    /**
     * Delivers the list of beacons ranged in region.
     */
    void notifyRangeBeaconsInRegion(BeaconLocationManager manager, ArrayList<Beacon> beacons, BeaconRegion region);

    void failedRangingBeaconsInRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error);

    void failedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error);

    void notifyStartedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region);

    void notifyEnterRegion(BeaconLocationManager manager, BeaconRegion region);

    void notifyExitRegion(BeaconLocationManager manager, BeaconRegion region);

    void notifyDeterminedStateForRegion(BeaconLocationManager manager, BeaconRegion.RegionState state, BeaconRegion region);
}
