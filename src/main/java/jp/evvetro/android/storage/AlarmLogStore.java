/*
 * Stores alarm state in the "pp_alarm" preference file: addSendLogAlarm appends one record to a
 * stored send-log alarm list by reading it, appending and rewriting the whole string, and a
 * separate boolean holds the beacon depart alarm flag.
 */
package jp.evvetro.android.storage;

import android.content.Context;
import android.text.TextUtils;

/**
 * アラーム関連ログ
 */
public final class AlarmLogStore {

	/**
	 * ログ送信のアラーム情報追加
	 */
	public static void addSendLogAlarm(Context context, long alarmTime, String pushId, long interval, String dialogCode) {

		StringBuilder sb = new StringBuilder();
		String str = PreferenceUtils.getString2(context, "pp_alarm", "pp_send_log_alarm_list");

		if (!TextUtils.isEmpty(str)) {

			// Records are separated by "|", and the separator is added only when earlier records
			// exist, so the first record has none; fields within a record are joined by "_".
			sb.append(str).append("|");
		}

		sb.append(System.currentTimeMillis()).append("_");
		sb.append(alarmTime).append("_");
		if (pushId == null) {

			sb.append("ALL").append("_");
		} else {

			sb.append(pushId).append("_");
		}

		sb.append(interval).append("_");
		if (dialogCode == null) {

			sb.append("\u500b\u5225\u901a\u77e5ID\u306a\u3057");
		} else {

			sb.append(dialogCode);
		}

		PreferenceUtils.putString(context, "pp_alarm", "pp_send_log_alarm_list", sb.toString());
	}

	/**
	 * ビーコン離脱通知アラームフラグ設定
	 */
	public static void setBeaconDepartAlarmFlag(Context context, boolean flag) {

		PreferenceUtils.putBoolean(context, "pp_alarm", "pp_beacon_depart_alarm_flag", flag);
	}

}
