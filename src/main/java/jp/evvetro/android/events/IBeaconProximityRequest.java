package jp.evvetro.android.events;

import android.content.Context;
import android.text.TextUtils;

/**
 * iBeacon proximity Request Class
 */
public final class IBeaconProximityRequest extends BaseRequest {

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
	 */
	public IBeaconProximityRequest(final Context context,
								   final String beaconId,
								   final String sessionId,
								   final String rssi,
								   final String startTime,
								   final String updateTime,
								   final String dwell,
								   final String proximity) {
        super(context);
		this.beaconId = beaconId;
		this.sessionId = sessionId;
		this.rssi = rssi;
		this.startTime = startTime;
		this.updateTime = updateTime;
		this.dwell = dwell;
		this.proximity = proximity;
	}

    @Override
    protected final String getLogType() {
        // IBeaconServiceStartRequest uses the same log type. The two are told apart by
        // cp_proximity.
        return "ibeacon_proximity";
    }

	@Override
	protected final void appendParams() {
		uriBuilder.appendQueryParameter("cp_proximity", proximity)
				.appendQueryParameter("cp_id", beaconId)
				.appendQueryParameter("cp_sessionid", sessionId);
        // rssiは空でない時のみ設定する
        if (!TextUtils.isEmpty(rssi)) {
            uriBuilder.appendQueryParameter("cp_rssi", rssi);
        }
        // Start and update follow rssi, keeping the same order as the other proximity requests.
        uriBuilder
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
