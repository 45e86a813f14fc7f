/*
 * Immutable record of one beacon visit event: the beacon, the start and last update times, the
 * dwell seconds, the session id and the status. Each value is stored as passed to the constructor.
 */
package jp.evvetro.android;

import java.util.Date;

/**
 * One arrival at, sighting of or departure from a beacon.
 */
public class PPiBeaconVisit {

    /**
     * There are three states: arrive, sighting and depart.
     */
    public enum PPiBeaconVisitStatus {
        PP_IBEACON_VISIT_STATUS_ARRIVE,
        PP_IBEACON_VISIT_STATUS_SIGHTING,
        PP_IBEACON_VISIT_STATUS_DEPART
    }

    /**
     * Can be a PPAppleiBeacon or a PPPPBeacon; the two differ only in how the id was formed.
     */
    private final PPiBeacon beacon;
    private final Date startTime;
    private final Date lastUpdateTime;
    /**
     * Dwell in seconds, taken as passed and not computed from the two dates.
     */
    private final long dwellTime;
    private final String beaconSessionID;
    private final PPiBeaconVisitStatus status;

    public PPiBeaconVisit(PPiBeacon beacon, int rssi, Date startTime, Date lastUpdateTime, long dwellTime,
                          String beaconSessionID, PPiBeaconVisitStatus status) {
        this.beacon = beacon;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.beaconSessionID = beaconSessionID;
        this.status = status;
    }

    public PPiBeacon getPPiBeacon() {
        return beacon;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    /** seconds */
    public long getDwellTime() {
        return dwellTime;
    }

    public String getBeaconSessionID() {
        return beaconSessionID;
    }

    public PPiBeaconVisitStatus getPPiBeaconVisitStatus() {
        return status;
    }
}
