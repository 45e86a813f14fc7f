package jp.evvetro.android.events;

import android.content.Context;

/**
 * beacon tag proximity Request Class
 */
public final class BeaconTagProximityRequest extends BaseRequest {

	/**
	 * Tag ID
	 */
	private final String tagId;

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
	 * @param tagId Tag ID
	 * @param sessionId セッションID
	 * @param startTime 開始時間
	 * @param updateTime 更新時間
	 * @param dwell 滞在時間
	 * @param proximity proximity
	 */
	public BeaconTagProximityRequest(final Context context,
					final String tagId,
					final String sessionId,
					final String startTime,
					final String updateTime,
					final String dwell,
					final String proximity) {
        super(context);
		this.tagId = tagId;
		this.sessionId = sessionId;
		this.startTime = startTime;
		this.updateTime = updateTime;
		this.dwell = dwell;
		this.proximity = proximity;
	}

    @Override
    protected final String getLogType() {
        return "ppbeacon_tag_proximity";
    }

	@Override
	protected final void appendParams() {
		// The tag id goes in cp_tag_id, and no RSSI is sent, matching the iBeacon and Wi-Fi tag
		// requests.
		uriBuilder.appendQueryParameter("cp_proximity", proximity)
			.appendQueryParameter("cp_tag_id", tagId)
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
