package com.android.alog;

/**
 * 
 * 内部処理用リスナークラス
 * 
 */
class InternalListener {

	// アップロード完了通知
	public interface AlogSendEndListener {
		/**
		 * サーバーへのアップロード完了通知
		 * @param mResult アップロード結果
		 */
		public void onSendResult(final boolean mResult);
	}

	// ログ書き込み完了通知
	public interface AlogCollectionEndListener {
		/**
		 * ログ書き込み処理完了通知
		 * @param mResult 書き込み結果
		 */
		public void onAlogRsult(final boolean mResult);
	}

	// 位置情報取得・指定気圧取得完了通知
	public interface LocationResultListener {
		/**
		 * 
		 * @param mPressureData 気圧情報
		 */
		public void onPressure(final PressureData mPressureData);

		/**
		 * 
		 * @param is_pressure_sensor 気圧センサ有無
		 */
		public void onHasPressure(final boolean is_pressure_sensor);

		/**
		 * This callback carries no result or data; data reaches the listener only through
		 * onPressure and onHasPressure.
		 */
		public void onCollectComplete();

	}

	// Download Pushed
	public interface DownloadResultListener {
		/**
		 * ダウンロード完了通知
		 * @param mResult ダウンロード結果
		 * @param mStartNo 対象開始NO
		 * @param mEndtNo 対象終了NO
		 * @param mFileSize ダウンロードサイズ
		 */
		public void onDownloadedEnd(final int mResult, final long mStartNo, final long mEndtNo, final long mFileSize);

		/**
		 * ダウンロード接続開始通知
		 * @param mFlushSendAllStartTime 接続開始時間
		 */
		public void onConnectionStart(final long mFlushSendAllStartTime);

		/**
		 * ダウンロード接続完了通知
		 * @param mLogTimestamp 接続完了時間
		 * @return 処理正常/処理異常
		 */
		public boolean onConnectionEnd(long mLogTimestamp);

		/**
		 * ダウンロード対象数通知
		 * @param mDownloadDSize
		 */
		void onDownloadDSize(final long mDownloadDSize);
	}
}
