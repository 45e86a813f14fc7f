package jp.evvetro.android.beacon;

/**
 * One line of the beacon tag session file: a stay within the beacons of one tag. beaconIds is the
 * comma-joined ids of the beacons seen in it.
 */
public class BeaconTagSession {
    private String tagId;
    private String tagSessionId;
    private String startTime;
    private String lastUpdateTime;
    private String beaconIds;

    public String getTagId() {
        return tagId;
    }

    public void setBeaconTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getTagSessionId() {
        return tagSessionId;
    }

    public void setBeaconTagSessionId(String tagSessionId) {
        this.tagSessionId = tagSessionId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setBeaconTagStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setBeaconTagLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getBeaconIds() {
        return beaconIds;
    }

    public void setSessionBeaconIds(String beaconIds) {
        this.beaconIds = beaconIds;
    }
}
