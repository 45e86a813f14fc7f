/*
 * Reads the stored crypt id and rebuilds a key by changing only its first hex digit, or returns
 * null when nothing is stored. Read errors are swallowed and treated as empty. The subtraction
 * wraps within 0 to 15, so "3abc" gives 3 - 7 = -4, masked to 12, which gives "cabc". A non-hex
 * first character makes parseInt throw out of the method.
 */
package jp.evvetro.android.logger.identity;

import android.content.Context;
import android.text.TextUtils;

import jp.evvetro.android.logger.settings.prefs.SettingsReader;

/**
 * Restores the stored id by shifting its first hex digit back by 7.
 */
public final class DeviceIdDecoder {

	public static String decode(Context ctx) throws Exception {
		String key = null;
		SettingsReader sharedPrefs = new SettingsReader(ctx);
		String cryptId = null;
		try {
			cryptId = sharedPrefs.readCryptId();
		} catch (Exception e) {
			// do nothing.
		}
		if (TextUtils.isEmpty(cryptId)) {
			return null;
		}

		String head = cryptId.substring(0, 1);
		int tmp = Integer.parseInt(head, 16);
		tmp = tmp - 7;
		tmp = tmp & 0xf;
		head = Integer.toHexString(tmp);
		key = head + cryptId.substring(1);
		return key;
	}
}
