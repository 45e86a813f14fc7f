/*
 * Returns the last Wi-Fi scan results from WifiManager, or null when the ACCESS_WIFI_STATE
 * permission check fails, the service is unavailable or getScanResults throws, so callers must
 * handle null.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/*
 * WiFi スキャンに関する処理を行う
 */
public final class WifiScanUtil {

	/**
	 * WiFI スキャン結果取得
	 */
	public static List<ScanResult> getWifiScanResults(Context context) {

		List<ScanResult> scanResults = null;
		if (PackageUtil.hasManifestPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				try {
					scanResults = wm.getScanResults();
				} catch (Exception e) {
					// none

				}
			}
		}

		return scanResults;
	}
	
}
