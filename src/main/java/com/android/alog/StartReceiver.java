/*
 * Reacts only to the location-completed broadcast action by copying its "pp_location_data" string
 * extra into a new Intent. That Intent carries the same action, targets ServiceStateManagement and
 * is started as a service. Null intents and any other action are ignored.
 */
package com.android.alog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartReceiver extends BroadcastReceiver {

	private static final String TAG = "StartReceiver";

	/**
	 * レシーバーが受信したBroadcastを受信した時に呼ばれるメソッドです。
	 * <p>
	 * 受けIntentのアクションに応じて処理をわける<br>
	 *
	 * @param context コンテキスト :i
	 * @param intent 受信した情報を含むIntent :i
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.debugLog(TAG, "start - onReceive(Context, Intent)");

		// A null intent is skipped, and the method only logs its start and end.
		if(intent != null) {

			String action = intent.getAction();
			DebugLog.debugLog(TAG, "action = " + action);

			switch(action) {

				/*位置情報取得完了時*/
				case "jp.evvetro.location.android.PP_LOCATION_ACTION":
					startAlogService(context, intent);
					break;
				default:

			}
		}
		DebugLog.debugLog(TAG, "end - onReceive(Context, Intent)");
	}

	/**
	 * ALOG機能スタート<br>
	 * <p>
	 * ALOG機能のサービスであるServiceStateManagementを起動する。<br>
	 *
	 * @param context コンテキスト :i
	 * @param intent 受信したIntent :i
	 */
	private void startAlogService(Context context, Intent intent) {
		DebugLog.debugLog(TAG, "start - startAlogService(Context, Intent)");
		// The data is forwarded only when the intent carries extras. The "pp_location_data" extra
		// itself may still be absent, in which case null is put into the new Intent.
		if(intent.getExtras() != null){

			// 受け取ったデータ
			String locData = intent.getStringExtra("pp_location_data");

			// 位置情報取得完了を通知するIntentを生成
			Intent startAlogServiceIntent = new Intent(context, ServiceStateManagement.class);
			startAlogServiceIntent.setAction("jp.evvetro.location.android.PP_LOCATION_ACTION");
			startAlogServiceIntent.putExtra("pp_location_data", locData);
			// The service receives the same action string, so its own handling can tell this
			// request apart from other starts.
			context.startService(startAlogServiceIntent);
			DebugLog.debugLog(TAG, "send Intent");
		}
		DebugLog.debugLog(TAG, "end - startAlogService(Context, Intent)");
	}
}
