/*
 * Builds a location-history entry with log type "to_be_location". appendParams sends act
 * "history", the stored location and point strings, and the device's current UTC offset.
 */
package jp.evvetro.android.events;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * save location history Request Class
 */
public final class LocationHistoryRequest extends BaseRequest {

	/**
	 * 緯度・経度
	 */
	private String location;

	/**
	 * 取得ポイント
	 */
	private String point;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param location 緯度・経度
	 * @param point 取得ポイント
	 */
	public LocationHistoryRequest(final Context context,
					final String location,
					final String point) {
        super(context);
		this.location = location;
		this.point = point;
	}

    @Override
    protected final String getLogType() {
        return "to_be_location";
    }

	@Override
	protected final void appendParams() {
		// The tz value comes from the default time zone when the parameters are built.
		// SimpleDateFormat "Z" gives RFC 822 form, for example "+0900" for nine hours ahead of
		// UTC. Locale.US keeps the digits ASCII.
		uriBuilder.appendQueryParameter("cp_act", "history")
			.appendQueryParameter("loc", location)
			.appendQueryParameter("tz", new SimpleDateFormat("Z", Locale.US).format(new Date()))
			.appendQueryParameter("point", point);
	}
}
