/*
 * Immutable record of one geo area session event: the session id, start and last update times,
 * dwell seconds, status and the area itself. Every value is stored as passed to the constructor.
 */
package jp.evvetro.android;

import java.util.Date;

/**
 * One at / inside / left event of a geo area session.
 */
public class PPGeoAreaResult {

    /**
     * There are three event states: at, inside and left.
     */
    public enum PPGeoAreaResultStatus {
        PP_GEO_AREA_RESULT_STATUS_AT,
        PP_GEO_AREA_RESULT_STATUS_INSIDE,
        PP_GEO_AREA_RESULT_STATUS_LEFT
    }

    /**
     * Returned by getGeoAreaSessionID.
     */
    private final String geoAreaSessionID;
    private final Date startTime;
    private final Date lastUpdateTime;
    private final long dwellTime;
    private final PPGeoAreaResultStatus status;
    /**
     * Can be either the circle or the polygon subclass; callers must check its type to reach the
     * shape-specific fields.
     */
    private final PPGeoArea ppGeoArea;

    public PPGeoAreaResult(String geoAreaSessionID, Date startTime, Date lastUpdateTime,
                           long dwellTime, PPGeoAreaResultStatus status, PPGeoArea ppGeoArea) {
        this.geoAreaSessionID = geoAreaSessionID;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.status = status;
        this.ppGeoArea = ppGeoArea;
    }

    public String getGeoAreaSessionID() {
        return geoAreaSessionID;
    }

    public Date getStartTime() {
        return startTime;
    }

    /** Seconds since the session started. */
    public long getDwellTime() {
        return dwellTime;
    }

    public PPGeoArea getPpGeoArea() {
        return ppGeoArea;
    }
}
