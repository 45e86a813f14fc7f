/*
 * Sends a service-start marker under the same "ibeacon_proximity" log type that per-beacon events
 * use. It has the fixed proximity value "servicestart" plus the OS release and device model. Only
 * the context is needed.
 */
package jp.evvetro.android.events;

import android.content.Context;
import android.os.Build;

/**
 * iBeaconServiceStart Request Class
 */
public final class IBeaconServiceStartRequest extends BaseRequest {

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public IBeaconServiceStartRequest(final Context context) {
        super(context);
	}

    @Override
    protected final String getLogType() {
        // This log type is shared with IBeaconProximityRequest, so only the cp_proximity value
        // tells the two kinds of event apart.
        return "ibeacon_proximity";
    }

	@Override
	protected final void appendParams() {
		// proximity
		uriBuilder.appendQueryParameter("cp_proximity", "servicestart");

		// os
		String os = Build.VERSION.RELEASE;
		uriBuilder.appendQueryParameter("cp_os", os);

		// terminal
		String terminal = Build.MODEL;
		uriBuilder.appendQueryParameter("cp_ter", terminal);
	}
}
