/*
 * Immutable record of a stay within one tag's beacons: the most recent beacon visit, the tag, the
 * start and last update times, the dwell seconds and the tag session id. Each value is stored as
 * passed to the constructor.
 */
package jp.evvetro.android;

import java.util.Date;
import java.util.List;

/**
 * A stay within the beacons of one tag: the latest beacon visit, the visits it is made of and the tag.
 */
public class PPiBeaconTagVisit {
    /**
     * The single visit returned by getPpiBeaconVisit.
     */
    private final PPiBeaconVisit beaconVisit;
    private final PPiBeaconTag tag;
    private final Date startTime;
    private final Date lastUpdateTime;
    /**
     * Dwell in seconds, taken as passed; nothing here derives it from startTime and
     * lastUpdateTime.
     */
    private final long dwellTime;
    /**
     * The id of the tag-level session, separate from each beacon visit's own beaconSessionID.
     */
    private final String beaconTagSessionID;

    public PPiBeaconTagVisit(PPiBeaconVisit beaconVisit, List<PPiBeaconVisit> beaconVisits, PPiBeaconTag tag,
                             Date startTime, Date lastUpdateTime, long dwellTime, String beaconTagSessionID) {
        this.beaconVisit = beaconVisit;
        this.tag = tag;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.beaconTagSessionID = beaconTagSessionID;
    }

    public PPiBeaconVisit getPpiBeaconVisit() {
        return beaconVisit;
    }

    public PPiBeaconTag getPPiBeaconTag() {
        return tag;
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

    public String getBeaconTagSessionID() {
        return beaconTagSessionID;
    }
}
