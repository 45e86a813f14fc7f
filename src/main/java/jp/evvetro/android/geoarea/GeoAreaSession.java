/*
 * Mutable holder for one visit to an area: session ID, area ID, entry time and last update time,
 * all kept as strings. GeoAreaSessionOperator fills it when it parses a stored line and reads it
 * back when it rebuilds that line.
 */
package jp.evvetro.android.geoarea;

public class GeoAreaSession {
    private String sessionId;
    private String startTime; //  エリア内進入時間
    private String lastUpdateTime; // 最終更新時間
    private String areaId;

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public final String getStartTime() {
        return startTime;
    }

    public final void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public final String getAreaId() {
        return areaId;
    }

    public final void setAreaId(String areaId) {
        this.areaId = areaId;
    }
}
