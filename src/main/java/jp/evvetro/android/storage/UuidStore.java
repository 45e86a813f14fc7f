/*
 * Stores the UUID in "tccm.cfg" with its first hex digit rotated by 7, and keeps the FCM
 * registration ID and other shared strings in "pp_common_data". setUuid encodes before writing and
 * getUuid decodes after reading, so the two rotations cancel for the first digit.
 */
package jp.evvetro.android.storage;

import android.content.Context;
import android.text.TextUtils;

/**
 * uuid, fcm_registration_id 関連ストア
 */
public final class UuidStore {

	/**
	 * UUID を取得
	 */
	public static String getUuid(Context context) {
		
		String uuid = PreferenceUtils.getString2(context, "tccm.cfg", "uuid");
		// An empty or absent stored value is returned unchanged, without decoding.
		if (!TextUtils.isEmpty(uuid)) {
			
			uuid = decodeUuid(uuid);
		}
		
		return uuid;
	}

	/**
	 * UUID を SharedPreferences に保存
	 */
	public static void setUuid(Context context, String uuid) {
		
		uuid = encodeUuid(uuid);
		PreferenceUtils.putString(context, "tccm.cfg", "uuid", uuid);
	}
	
	/**
	 * 先頭1桁の16進数を7ずらして保存用に変換する
	 */
	private static String encodeUuid(String uuid) {
	
		String	encodedUUID	= null;
	
		try {
			// The digit is shifted modulo 16: "a" (10) becomes (10+7)&15 = 1, and decodeUuid turns
			// 1 back into (1-7)&15 = 10, which is "a". The output digit is always lowercase.
			int	iFirst	= Integer.parseInt(uuid.substring(0, 1), 16);
			encodedUUID = Integer.toHexString((iFirst + 7) & 15) + uuid.substring(1);
	
		} catch (NumberFormatException e) {
	
		} catch (IndexOutOfBoundsException e) {
	
		}
	
		// Null is returned when the first character is not a hex digit or the string is empty.
		return encodedUUID;
	}
	
	/**
	 * 共通で使用する情報を保存
	 */
	public static void setCommonData(Context context, String key, String value) {
		
		PreferenceUtils.putString(context, "pp_common_data", key, value);
	}

	/**
	 * ログイン時に使用するFCM登録IDを取得
	 */
	public static String getFcmRegistrationId(Context context) {
		
		String fcmRegistrationId = PreferenceUtils.getString2(context, "pp_common_data", "fcm_registration_id");

		return fcmRegistrationId;
	}
	
	/**
	 * 保存用に変換された UUID を元に戻す
	 */
	private static String decodeUuid(String uuid) {
		
		String	decodedUUID	= null;
		
		try {
			int	iFirst		= Integer.parseInt(uuid.substring(0, 1), 16);
			decodedUUID	= Integer.toHexString((iFirst - 7) & 15) + uuid.substring(1);
		
		} catch (NumberFormatException e) {
		
		} catch (IndexOutOfBoundsException e) {
		
		}
		
		return decodedUUID;
	}

	/**
	 * ログイン時に使用するFCM登録IDを保持
	 */
	public static void setFcmRegistrationId(Context context, String registrationId) {
		
		if (context == null) {
			
			return;
		}

		PreferenceUtils.putString(context, "pp_common_data", "fcm_registration_id", registrationId);
	}
}
