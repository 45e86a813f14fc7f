/*
 * Mutable bean for one beacon's current stay, with times kept as formatted strings rather than
 * dates. The session id setter is named setBeaconSessionId while its getter is getSessionId, so
 * callers must pair those two names.
 */
package jp.evvetro.android.beacon;

/**
 * One line of the beacon session file: a beacon's current stay. Times are yyyy/MM/dd HH:mm:ss.SSS.
 */
public class BeaconSession {
    private String beaconId;
    private String sessionId;
    private String startTime;
    private String lastUpdateTime;

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setBeaconSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
