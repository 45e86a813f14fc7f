package jp.evvetro.android.events;

/**
 * The advertising id and the limit-ad-tracking flag as text ("true", "false" or "error_" plus the
 * failure's class name).
 */
public class AdvertisingIdInfo {
    private String advertisingId;
    private String limitAdTracking;

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }

    public void setLimitAdTracking(String limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
    }
}
