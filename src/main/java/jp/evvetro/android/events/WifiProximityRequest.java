package jp.evvetro.android.events;

import android.content.Context;

/**
 * Wifi proximity Request Class
 */
public final class WifiProximityRequest extends BaseRequest {

	/**
	 * BSSID
	 */
	private final String bssid;

	/**
	 * RSSI
	 */
	private final String rssi;

	/**
	 * セッションID
	 */
	private final String sessionId;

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
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param bssid BSSID
	 * @param rssi RSSI
	 * @param sessionId セッションID
	 * @param startTime 開始時間
	 * @param updateTime 更新時間
	 * @param dwell 滞在時間
	 * @param proximity proximity
	 */
	public WifiProximityRequest(final Context context,
					final String bssid,
					final String rssi,
					final String sessionId,
					final String startTime,
					final String updateTime,
					final String dwell,
					final String proximity) {
        super(context);
		this.bssid = bssid;
		this.rssi = rssi;
		this.sessionId = sessionId;
		this.startTime = startTime;
		this.updateTime = updateTime;
		this.dwell = dwell;
		this.proximity = proximity;
	}

    @Override
    protected final String getLogType() {
        // Shares "wifi_proximity" with WifiServiceStartRequest. The cp_proximity value tells a
        // detection from a service start.
        return "wifi_proximity";
    }

	@Override
	protected final void appendParams() {
		// BSSID and RSSI come before the session id. rssi is appended without an emptiness check.
		uriBuilder.appendQueryParameter("cp_proximity", proximity)
			.appendQueryParameter("cp_bssid", bssid)
			.appendQueryParameter("cp_rssi", rssi)
			.appendQueryParameter("cp_sessionid", sessionId)
			.appendQueryParameter("cp_start", startTime)
			.appendQueryParameter("cp_update", updateTime);

        // dwellが"0"であれば設定しない
        if (!("0".equals(this.dwell))) {
            // Only the exact string "0" is skipped. Any other value, such as "00", is sent as
            // given.
            uriBuilder.appendQueryParameter("cp_dwell", dwell);
        }
	}

}
