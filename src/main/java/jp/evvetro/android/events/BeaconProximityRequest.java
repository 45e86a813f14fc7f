/*
 * Builds the query parameters for one beacon proximity event. The constructor stores every value
 * unchanged, getLogType reports the log type "ppbeacon_proximity", and appendParams writes the
 * values into the inherited uriBuilder. The dwell parameter is the only one that can be left out.
 */
package jp.evvetro.android.events;

import android.content.Context;

/**
 * beacon proximity Request Class
 */
public final class BeaconProximityRequest extends BaseRequest {

	/**
	 * BeaconID
	 */
	private final String beaconId;

	/**
	 * セッションID
	 */
	private final String sessionId;

	/**
	 * RSSI
	 */
	private final String rssi;

	/**
	 * 開始時間
	 */
	private final String startTime;

	/**
	 * 更新時間
	 */
	private final String updateTime;

	/**
	 * 滞在時間
	 */
	private final String dwell;

	/**
	 * proximity
	 */
	private final String proximity;

    /**
     * バッテリー残量
     */
    private final String batteryLevel;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
     * @param beaconId BeaconID
	 * @param sessionId セッションID
	 * @param rssi RSSI
	 * @param startTime 開始時間
	 * @param updateTime 更新時間
	 * @param dwell 滞在時間
     * @param proximity proximity
     * @param batteryLevel バッテリー残量
	 */
	public BeaconProximityRequest(final Context context,
                            final String beaconId,
                            final String sessionId,
			                final String rssi,
                            final String startTime,
                            final String updateTime,
			                final String dwell,
                            final String proximity,
                            final String batteryLevel) {
        // Hands the context to BaseRequest, which supplies the uriBuilder that appendParams fills.
        super(context);
        // Values are kept exactly as passed, with no null or format check, so times, RSSI and
        // battery level must already be text.
        this.beaconId = beaconId;
		this.sessionId = sessionId;
		this.rssi = rssi;
		this.startTime = startTime;
		this.updateTime = updateTime;
		this.dwell = dwell;
		this.proximity = proximity;
        this.batteryLevel = batteryLevel;
	}

    @Override
    protected final String getLogType() {
        return "ppbeacon_proximity";
    }

	@Override
	protected final void appendParams() {
		// The parameters are appended in a fixed order, and each value goes out exactly as the
		// caller gave it.
		uriBuilder.appendQueryParameter("cp_proximity", proximity)
			.appendQueryParameter("cp_id", beaconId)
			.appendQueryParameter("cp_sessionid", sessionId)
			.appendQueryParameter("cp_rssi", rssi)
			.appendQueryParameter("cp_start", startTime)
			.appendQueryParameter("cp_update", updateTime);

        // dwellが"0"であれば設定しない
        if (!("0".equals(this.dwell))) {
            // cp_dwell is skipped only when dwell is exactly "0". A null dwell makes the equals
            // check false, so the call is still made, and "00" or "" are appended too.
            uriBuilder.appendQueryParameter("cp_dwell", dwell);
        }

        // The battery level is always appended, and it comes after the optional dwell.
        uriBuilder.appendQueryParameter("cp_batterylevel", batteryLevel);
    }
}
