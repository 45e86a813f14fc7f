package com.android.alog;

import java.util.List;

/**
 * ALog機能の公開クラス<br>
 * ログ読み込み、削除の結果を受け取るリスナを定義する。
 */
public class AlogLib {

	/**
	 * ログ読み込み結果通知<br>
	 */
	public interface ReadResultListener {
		/**
		 * @param resultCode 0:成功 -3:キャンセル -99:エラー
		 * @param readLogs 読み込んだログ(成功時以外はnull)
		 */
		public void onRead(int resultCode, AlogReadLogs readLogs);
	}

	/**
	 * ログ削除結果通知<br>
	 */
	public interface DeleteResultListener {
		/**
		 * @param result 0:成功 -3:キャンセル -99:エラー
		 * @param logidList 削除したALOGIDのList
		 */
		public void onDelete(int result, List<String> logidList);
	}
}
