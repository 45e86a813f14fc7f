/*
 * Sends a Wi-Fi service-start marker under the same "wifi_proximity" log type as per-network
 * events. It has the fixed proximity value "servicestart_wifi" plus the OS release and device
 * model. Only the context is needed.
 */
package jp.evvetro.android.events;

import android.content.Context;
import android.os.Build;

/**
 * WifiServiceStart Request Class
 */
public final class WifiServiceStartRequest extends BaseRequest {

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public WifiServiceStartRequest(final Context context) {
        super(context);
	}

    @Override
    protected final String getLogType() {
        // This log type is shared with WifiProximityRequest, so only the cp_proximity value tells
        // the two kinds of event apart.
        return "wifi_proximity";
    }

	@Override
	protected final void appendParams() {
		// proximity
		uriBuilder.appendQueryParameter("cp_proximity", "servicestart_wifi");

		// os
		String os = Build.VERSION.RELEASE;
		uriBuilder.appendQueryParameter("cp_os", os);

		// terminal
		String terminal = Build.MODEL;
		uriBuilder.appendQueryParameter("cp_ter", terminal);
	}
}
