/*
 * Stores log records in a local database and reads or deletes them in the background. write
 * formats a DataAlogInput and turns it into UTF-8 bytes, which are encrypted unless a debug flag
 * is set. It stores them under a time-based ID in the main table, and also in the send table when
 * enabled, then trims toward each table's maximum. read and delete start AsyncTasks gated by
 * mRequestState, and each request's single listener is called once when its task ends. Database
 * work in write, getLogList, getStoreLogsNum and both tasks' background steps is serialized on the
 * shared static objLock.
 */
package com.android.alog;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * ALog機能のログ読込、削除などの制御を行うクラス<br>
 *
 */
class LogIOManager {
	private static final String TAG = "LogIOManager";

	/*private class:実処理用状態*/
	private static final int REQUEST_STATE_NONE = 0;
	/**
	 * While mRequestState holds either of these values, read and delete both return -2. It stays
	 * that way until the task's onPostExecute or onCancelled, or activeCancel, sets it back to
	 * REQUEST_STATE_NONE.
	 */
	private static final int REQUEST_STATE_READ = 1;
	private static final int REQUEST_STATE_DELETE = 2;

	/*public:削除タイプ、読込時は読込したもの削除*/
	public static final int REQUEST_DELETE_READ = 1;
	public static final int REQUEST_DELETE_SEND = 2;
	/**
	 * Delete types are bit flags tested with &, so REQUEST_DELETE_ALL is 1 | 2 = 3. That value
	 * makes DeleteAsyncTask clear the main table and, when LOG_SEND_FUNCTION is on, the send table
	 * too.
	 */
	public static final int REQUEST_DELETE_ALL = REQUEST_DELETE_READ | REQUEST_DELETE_SEND;

	/*private:filed*/
	private static LogIOManager mLogIOManager = null;								/*instance:s*/
	/**
	 * This static lock is shared by the foreground DB calls and the tasks' doInBackground, so a
	 * write cannot interleave with a read scan or a delete.
	 */
	private static Object objLock = new Object();									/*防止用同期*/
	/**
	 * It is set on the requesting thread by read, delete and activeCancel, and reset in the task
	 * callbacks, which AsyncTask runs on the main thread.
	 */
	private int mRequestState = REQUEST_STATE_NONE;									/*読込、削除中の状態*/
	/**
	 * This holds the most recently started read task. onCancelled compares itself against it to
	 * tell whether it is still the current request.
	 */
	private ReadAsyncTask mReadTask;												/*読込タスク*/
	private DeleteAsyncTask mDeleteTask;											/*削除タスク*/
	/**
	 * Each listener is set to null right after it is called, so one request produces at most one
	 * callback.
	 */
	private AlogLib.ReadResultListener mReadResultListener;							/*読込時のリスナ*/
	private AlogLib.DeleteResultListener mDeleteResultListener;						/*削除時のリスナ*/

	/**
	 * コンストラクタ<br>
	 */
	private LogIOManager() {
		DebugLog.debugLog(TAG, "LogIOManager constructor");
	}

	/**
	 * インスタンス生成処理<br>
	 *
	 * @return instance:o
	 */
	public static synchronized LogIOManager getLogIOManager() {
		DebugLog.debugLog(TAG, "getLogIOManager");
		// The instance is created lazily on the first call. Because the method is static
		// synchronized, concurrent first calls still share one instance.
		if (mLogIOManager == null) {
			mLogIOManager = new LogIOManager();
		}
		return mLogIOManager;
	}

	/**
	 * ALog本体の保存済みのALogIDのListを返す。DBから取得する。<br>
	 *
	 * @param appContext アプリケーションコンテキスト:i
	 * @return ALOGIDのList
	 */
	public List<String> getLogList(Context appContext) {
		DebugLog.debugLog(TAG, "getLogList");
		synchronized (objLock) {
			// A null context gives null rather than an empty list, so callers must handle both.
			if (appContext == null) {
				DebugLog.debugLog(TAG, "getLogList null check error");
				return null;
			}
			return DataAlogDBManager.getAlogIDList(appContext, "alogtable");
		}
	}

	/**
	 * ALOG読み込み要求<br>
	 * 呼び出し方の注意点<br>
	 * １．要求時特に利用したいListがない場合、必ずnullを入れること<br>
	 * ２．要求時特に利用したいListがある場合、必ずコピーした内容を渡すこと。既存のListを直接渡すと変更が反映されるため、internalErrorで正しくキャンセルされない。<br>
	 *
	 * @param appContext アプリケーションコンテキスト:i
	 * @param listener ALOGIDのListを利用する処理側のリスナ:i
	 * @param list nullの場合、全てのログ、正しければその時点でDBにあるリスト、それ以外はエラーとする。<br>
	 * @param tablename 読み込み、削除するテーブル名の指定:i
	 * @return 0:成功 -1:引数不正 -2:読み込み、削除中
	 */
	public synchronized int read(Context appContext, AlogLib.ReadResultListener listener, List<String> list, String tablename) {
		DebugLog.debugLog(TAG, "start - read logIDList");

		/*null check*/
		if(listener == null) {
			return -1;
		}

		/*現在削除中、読み込み中はエラーを返す。*/
		if(mRequestState != REQUEST_STATE_NONE) {
			return -2;
		}

		// The state is set before the task starts, so a second call made before doInBackground
		// runs already sees the busy state.
		mRequestState = REQUEST_STATE_READ;

		/*処理の実装*/
		mReadResultListener = listener;
		// The task keeps the given list reference and table name as they are; a null list is
		// passed on unchanged to DataAlogDBManager.getAlogCursor.
		mReadTask = new ReadAsyncTask(list, tablename);
		// appContext becomes the only varargs element read by doInBackground. If it is null,
		// readLogs returns null and the listener receives -99.
		mReadTask.execute(appContext);

		DebugLog.debugLog(TAG, "end - read logIDList");
		return 0;
	}

	/**
	 * 削除<br>
	 * 呼び出し方の注意点<br>
	 * １．要求時特に利用したいListがない場合、必ずnullを入れること<br>
	 * ２．要求時特に利用したい時は、読み込んだログで削除がしたい時。読み込んだログはログユーティリティで管理されており、<br>
	 * 		削除をするときは基本的にそこから直接参照しないようにし、削除要求Listにputする際のパラメータはコピーをして渡すこと。<br>
	 * 		でないと、読み込んだログと削除のログが同一なので、内部エラーで正しく削除されない。<br>
	 *
	 * @param appContext アプリケーションコンテキスト:i
	 * @param listener ALOGIDのListを利用する処理側のリスナ:i
	 * @param list nullの場合、全てのログ、正しければその時点でDBにあるリスト、それ以外はエラーとする。<br>
	 * @param deleteType 削除タイプ:i
	 * @return 0:成功 -1:引数不正 -2:読み込み、削除中
	 */
	public int delete(Context appContext, AlogLib.DeleteResultListener listener, List<String> list, int deleteType) {
		DebugLog.debugLog(TAG, "start - delete");

		/*null check*/
		if(listener == null) {
			return -1;
		}

		/*現在削除中、読み込み中はエラーを返す。*/
		if(mRequestState != REQUEST_STATE_NONE) {
			return -2;
		}

		// The state is set before execute, as in read, so overlapping read and delete calls are
		// refused with -2.
		mRequestState = REQUEST_STATE_DELETE;

		/*処理の実装*/
		mDeleteResultListener = listener;
		// The deleteType bits decide which tables are cleared. A null list is resolved at run time
		// to every ID then in the main table.
		mDeleteTask = new DeleteAsyncTask(list, deleteType);
		mDeleteTask.execute(appContext);

		DebugLog.debugLog(TAG, "end - delete");
		return 0;
	}

	/**
	 * キャンセル要求<br>
	 * <p>
	 * 読み込み、削除の処理のキャンセル。キャンセル後処理側でALogリストなどのnull check処理は必要ない。<br>
	 * キャンセル時は処理側のリスナに返り値で-3を渡す。<br>
	 *
	 * @param appContext アプリケーションコンテキスト:i
	 */
	public synchronized void cancel(Context appContext) {
		DebugLog.debugLog(TAG, "start - cancel");

		/*読み込み、削除中のタスクキャンセル要求*/
		if(mReadTask != null && mRequestState == REQUEST_STATE_READ) {
			DebugLog.debugLog(TAG, "cancel read");
			mReadTask.cancel(true);
		}

		/*読み込み、削除中のタスクキャンセル要求*/
		if(mDeleteTask != null && mRequestState == REQUEST_STATE_DELETE) {
			DebugLog.debugLog(TAG, "cancel delete");
			mDeleteTask.cancel(true);
		}
		DebugLog.debugLog(TAG, "end - cancel");
	}

	/**
	 * キャンセル要求<br>
	 * <p>
	 * 読み込み、削除の処理のキャンセル。キャンセル後処理側から、即座に次のALOGのdeleteやreadなどの<br>
	 * 処理を許可する。<br>
	 *
	 * @param appContext アプリケーションコンテキスト:i
	 */
	public synchronized void activeCancel(Context appContext) {
		DebugLog.debugLog(TAG, "start - activeCancel");

		/*読み込み、削除中のタスクキャンセル要求*/
		if(mReadTask != null && mRequestState == REQUEST_STATE_READ) {
			DebugLog.debugLog(TAG, "activeCancel read");
			// The state and listener are cleared before cancelling, so the caller can start
			// another request at once. The cancelled task's onCancelled then finds either no
			// listener or a different current task, and reports nothing.
			mRequestState = REQUEST_STATE_NONE;
			mReadResultListener = null;
			mReadTask.cancel(true);
		}

		/*読み込み、削除中のタスクキャンセル要求*/
		if(mDeleteTask != null && mRequestState == REQUEST_STATE_DELETE) {
			DebugLog.debugLog(TAG, "activeCancel delete");
			mRequestState = REQUEST_STATE_NONE;
			mDeleteResultListener = null;
			mDeleteTask.cancel(true);
		}

		// The state is reset here unconditionally, so it ends as NONE even when neither task
		// matched the state checks above.
		mRequestState = REQUEST_STATE_NONE;
		DebugLog.debugLog(TAG, "end - activeCancel");
	}

	/**
	 * Alogを書き込み<br>
	 *
	 * @param appContext アプリケーションコンテキスト:i
	 * @param setLogData 保存するデータ:i
	 * @param maxStoreNumberOfLogs 最大保存可能数:i
	 * @param maxStoreNumberOfSendLogs 最大送信用保存可能数:i
	 * @return 成功か失敗か
	 */
	public synchronized boolean write(Context appContext, DataAlogInput setLogData, int maxStoreNumberOfLogs, int maxStoreNumberOfSendLogs) {
		DebugLog.debugLog(TAG, "start - write");
		boolean isWriteSuccess;

		// Null inputs return false before objLock is taken.
		if (setLogData == null || appContext == null) {
			return false;
		}

		synchronized (objLock) {

			/*送信用のalog data*/
			String logData = LogIOFormatter.formatLogData(setLogData);
			DebugLog.debugLog(TAG, "write formatLogData: [" + logData + "]");
			// A null or empty formatted record is rejected, so nothing is stored for it.
			if(logData == null || logData.equals("")) {
				return false;
			}

			/*暗号化*/
			byte[] logDataByte;
			// With DEBUG_FLAG_UNENCODE set, the plain UTF-8 bytes are stored. Otherwise the same
			// bytes go through getEnc, and readLogs applies the matching getDec.
			if (UtilConstants.DEBUG_FLAG_UNENCODE) {
				/* 暗号化しない場合、byteデータに変換のみ */
				try {
					logDataByte = logData.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					DebugLog.debugLog(TAG, "write UnsupportedEncodingException getBytes(UTF-8)");
					return false;
				}
			} else {
				/* 暗号化する場合、byteデータに変換して暗号化 */
				byte[] logDataByteOrigin;
				try {
					logDataByteOrigin = logData.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					DebugLog.debugLog(TAG, "write UnsupportedEncodingException getBytes(UTF-8)");
					return false;
				}
				logDataByte = getEnc(logDataByteOrigin);
			}

			/*暗号化エラーチェック*/
			if (logDataByte == null) {
				DebugLog.debugLog(TAG, "write encrypt err");
				return false;
			}

			/*logIDの生成*/
			String logID = createLogID();

			/*ALOG全体保存専用のDB処理 */
			isWriteSuccess = DataAlogDBManager.setAlog(appContext, logID, logDataByte, "alogtable");
			// Trimming and the send-table copy happen only after a successful main-table insert.
			// The returned value reflects only that main-table insert; the send-table setAlog
			// result is not checked.
			if(isWriteSuccess) {

				/*debug:位置情報、気圧取得のログ保存*/
				if (UtilConstants.mDebugLocationPressureSave) {
					DebugLog.writeLocationPressure(logID, setLogData.getDebugLocationData(), setLogData.getDebugPressuerData());
				}

				/*maxLog数の超えた時の処理。超えてる数分のalog削除*/
				int storeNumberOfLogs = getStoreLogsNum(appContext, "alogtable");
				/*log数保存デバッグ*/
				DebugLog.debugLog(TAG, "write maxStoreNum:" + maxStoreNumberOfLogs);
				DebugLog.debugLog(TAG, "write storeNum:" + storeNumberOfLogs);

				/*現在の保存数が最大保存数を超えた場合、一番古いものから削除する*/
				if(maxStoreNumberOfLogs < storeNumberOfLogs) {
					// The oldest row is deleted once per excess row. For example, with a maximum
					// of 100 and 103 stored, the loop runs 3 times and leaves 100.
					for(int i = 0; i < ((storeNumberOfLogs - maxStoreNumberOfLogs)); i++) {
						DataAlogDBManager.deleteMostOldAlog(appContext, "alogtable");
					}
				}

				// The same ID and bytes are stored in the send table, so a record shares its ID
				// across both tables.
				if(UtilConstants.LOG_SEND_FUNCTION){
					/*送信用のalog保存専用のDB処理 */
					DataAlogDBManager.setAlog(appContext, logID, logDataByte, "alogsendtable");

					/*maxLog数の超えた時の処理。一番古いalogを1件削除*/
					int storeSendNumberOfLogs = getStoreLogsNum(appContext, "alogsendtable");
					/*送信用保存数保存デバッグ*/
					DebugLog.debugLog(TAG, "write maxStoreSendNum:" + maxStoreNumberOfSendLogs);
					DebugLog.debugLog(TAG, "write storeSendNum:" + storeSendNumberOfLogs);

					/*現在の保存数が最大保存数を超えた場合、一番古いものから削除する*/
					if(maxStoreNumberOfSendLogs < storeSendNumberOfLogs) {
						// Only one oldest row is removed per write here, unlike the loop for the
						// main table. With a maximum of 50 and 53 stored, 52 remain after this
						// call.
						DataAlogDBManager.deleteMostOldAlog(appContext, "alogsendtable");
					}
				}
			}
		}
		DebugLog.debugLog(TAG, "end - write :" + isWriteSuccess);
		return isWriteSuccess;
	}

	/**
	 * 現在保存してあるalog数を返す。<br>
	 *
	 * @param appContext アプリケーションコンテキスト:i
	 * @param tablename ログをカウントするテーブル名:i
	 * @return alog保存数
	 */
	public int getStoreLogsNum(Context appContext, String tablename) {
		DebugLog.debugLog(TAG, "getStoreLogsNum");
		int storeNum = 0;

		// write calls this method while already holding objLock, which works because Java monitors
		// are reentrant.
		synchronized (objLock) {
			storeNum = DataAlogDBManager.getAlogIDListNum(appContext, tablename);
		}
		
		DebugLog.debugLog(TAG, "getStoreLogsNum num:" + storeNum);
		return storeNum;
	}
	
	/**
	 * LogID生成。<br>
	 * 
	 * @return createLogID
	 */
	private String createLogID() {
		DebugLog.debugLog(TAG, "start - createLogID");

		// The ID is derived only from the current time in milliseconds, formatted by
		// UtilSystem.getDateTime.
		Calendar time = Calendar.getInstance();
		long longtime = time.getTimeInMillis();

		String createLogID = UtilSystem.getDateTime(longtime);
		DebugLog.debugLog(TAG, "end - createLogID logID:" + createLogID);

		return createLogID;
	}

	/**
	 * 暗号化<br>
	 *
	 * @param data 暗号化対象データ:i
	 * @return data 暗号化したデータ:o
	 */
	private byte[] getEnc(byte[] data) {
		DebugLog.debugLog(TAG, "start - getEnc");
		// A null input returns null, which write treats as an encryption failure.
		if(data == null) {
		DebugLog.debugLog(TAG, "getEnc param error end");
			return null;
		}
		MessageDigest md;

		/*MessageDigestにUTF-8で暗号化のkeyを設定*/
		try {
			md = MessageDigest.getInstance("");
		} catch (NoSuchAlgorithmException e) {
			DebugLog.errorLog(TAG, "NoSuchAlgorithmException");
			return null;
		}

		try {
			md.update("".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
			return null;
		}

		/*暗号化*/
		byte[] bKey = md.digest();
		byte[] iv = new byte[] {};
		// Whatever UtilEncryption.encrypt returns is passed straight back to write; a null return
		// makes write store nothing.
		byte[] newData = UtilEncryption.encrypt(data, bKey, iv);
		DebugLog.debugLog(TAG, "end - getEnc");

		/*暗号化されたデータを返す*/
		return newData;
	}

	/**
	 * 復号<br>
	 *
	 * @param data 復号対象データ:i
	 * @return data 復号したデータ:o
	 */
	private byte[] getDec(byte[] data) {
		DebugLog.debugLog(TAG, "start - getDec");
		// A null input returns null, and readLogs then deletes that row as undecryptable.
		if(data == null) {
			DebugLog.debugLog(TAG, "getDec param error end");
			return null;
		}
		MessageDigest md;

		/*MessageDigestにUTF-8で復号のためのkeyを設定*/
		try {
			md = MessageDigest.getInstance("");
		} catch (NoSuchAlgorithmException e) {
			DebugLog.errorLog(TAG, "NoSuchAlgorithmException");
			return null;
		}

		try {
			md.update("".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
			return null;
		}

		/*復号*/
		byte[] bKey = md.digest();
		byte[] iv = new byte[] {};
		byte[] newData = UtilEncryption.decrypt(data, bKey, iv);
		DebugLog.debugLog(TAG, "end - getDec");

		/*復号されたデータを返す*/
		return newData;
	}

	/**
	 * 直列化したデータのバージョンと、現在アプリに設定しているバージョンが違うか確認する。<br>
	 * 
	 * @param appContext アプリケーションコンテキスト:i
	 * @param deserialData String:i
	 * @return true:m 一致 false:u 不一致
	 */
	private boolean checkLogVersion(Context appContext, String deserialData) {
		DebugLog.debugLog(TAG, "start - checkLogVersion");

		/*バージョンチェック、deserialDataからversion取り出す。*/
		String[] splitData = deserialData.split(",");
		int deserialVersion = Integer.valueOf(splitData[0]);
		int currentVersion = UtilSharedPreferences.getLogVersion(appContext);
		
		if(deserialVersion != currentVersion) {
			/*バージョンが違う*/
			DebugLog.debugLog(TAG, "end1 - checkLogVersion");
			return false;
		}
		DebugLog.debugLog(TAG, "end - checkLogVersion");
		return true;
	}
	
	/**
	 * 読み込み時に実行する処理<br>
	 */
	public class ReadAsyncTask extends AsyncTask<Context, Integer, Integer> {
		/*private sttaic 状態定義*/
		private static final String TAG = "ReadAsyncTask";
		/**
		 * Only SUCCESS_END maps to 0 in onPostExecute; any other code becomes -99. A task that
		 * returns after being cancelled goes to onCancelled instead of onPostExecute.
		 */
		private static final int SUCCESS_END = 0;
		private static final int CANCEL_END = 1;
		private static final int ERROR_END = 2;
		
		/*private field*/
		private List<String> mRequestIDList;					/*特定のALOG読み込み時のALOGID*/
		private String mReadTabelName;							/*読み込み先テーブル名*/
		/**
		 * This list is filled in doInBackground and read in onPostExecute, which AsyncTask runs
		 * after the background step finishes.
		 */
		private List<DataAlogOutput> mAlogList;					/*読み込んだalogリスト*/

		/**
		 * コンストラクタ<br>
		 * <p>
		 *
		 * @param logIDList 読み込み対象のALOGIDリスト:i
		 * @param readTabelName 読み込み対象の保存先テーブル名:i
		 */
		public ReadAsyncTask(List<String> logIDList, String readTabelName) {
			mRequestIDList = logIDList;
			mReadTabelName = readTabelName;
		}

		/**
		 * バックグランドで起動する処理の実装<br>
		 * <p>
		 * 
		 * @param appContexs アプリケーションコンテキスト　読み込みなどの際に必要。:i
		 * @return 実行結果
		 */
		@Override
		protected Integer doInBackground(Context... appContexs) {
			DebugLog.debugLog(TAG, "doInBackground");
			Context appContext;

			/*readALoglist*/
			appContext = appContexs[0];
			// The whole scan and its cancellation checks run under objLock, so a concurrent write
			// waits until the read finishes.
			synchronized (objLock) {
				mAlogList = readLogs(appContext, mRequestIDList);

				/*読み込み終わりキャンセルのcheck*/
				if(isCancelled()) {
					DebugLog.debugLog(TAG, "doInBackground isCancelled end");
					return CANCEL_END;
				}

				if(mAlogList == null) {
					return ERROR_END;
				}
			}
			return SUCCESS_END;
		}

		/**
		 * キャンセル処理時に処理<br>
		 */
		@Override
		protected void onCancelled() {
			DebugLog.debugLog(TAG, "onCancelled");
			/*activeCancel後に次の要求が始まっている場合、その状態とリスナには触れない*/
			if(mReadTask != this) {
				return;
			}
			// The state is reset before the listener runs, so onRead may start the next request.
			mRequestState = REQUEST_STATE_NONE;

			/*キャンセルされた処理後の呼び出しリスナーがあるなら呼び出し*/
			if(mReadResultListener != null) {
				// A cancelled read always reports -3 with a null log list.
				mReadResultListener.onRead(-3, null);
				mReadResultListener = null;
			}
		}

		/**
		 * 処理後実行<br>
		 * 
		 * @param result 実行結果:i
		 */
		@Override
		protected void onPostExecute(Integer result) {
			DebugLog.debugLog(TAG, "onPostExecute" + result);
			// The state is reset first, so the listener may issue a new read or delete from inside
			// onRead.
			mRequestState = REQUEST_STATE_NONE;
			int readReturnCode = -99;
			AlogReadLogs alogList = null;
			
			if (result == SUCCESS_END) {
				readReturnCode = 0;
			}
			
			/*読み込みリスナがある場合、呼び出す*/
			if (mReadResultListener != null) {

				/*成功の場合、読み込んだログを加工する*/
				if(readReturnCode == 0) {
					// The read list is wrapped only on success; on failure the listener gets -99
					// and a null AlogReadLogs.
					alogList = new AlogReadLogs(mAlogList);
					/*デバッグ用ファイル出力*/
					if(UtilConstants.DEBUG_FLAG_FILEOUTPUT)	{
						outputReadFile(alogList.getLog());
					}
				}

				mReadResultListener.onRead(readReturnCode, alogList);
				mReadResultListener = null;
			}
		}
		
		/**
		 * 実データからのALOG読み込み処理の実行<br>
		 * 
		 * @param appContext 読み込みで利用するコンテキスト:i
		 * @param deleteLogIDList 読み込みをする際に利用する、ALOGIDのリスト:i<br>
		 * @return 成功したらALOGLIst、失敗したらnull
		 */
		private List<DataAlogOutput> readLogs(Context appContext, List<String> deleteLogIDList) {			
			DebugLog.debugLog(TAG, "start - readALogDB");
			if(appContext == null) {
				DebugLog.debugLog(TAG, "readALogDB param error");
				return null;
			}

			/*DB取得*/
			boolean isOpened = DataAlogDBManager.openAlogDataBase(appContext, true);
			// If the database fails to open, or the cursor below is null, the method returns null
			// and the listener receives -99.
			if(!isOpened) {
				DebugLog.debugLog(TAG, "getAlogCursor openAlogIDDataBase error");
				return null;
			}

			/*Cursorを取得*/
			Cursor cursor = DataAlogDBManager.getAlogCursor(appContext, mRequestIDList, mReadTabelName);

			if(cursor == null) {
				return null;
			}

			/*読み込みキャンセルのcheck*/
			if(isCancelled()) {
				cursor.close();
				return null;
			}

			List<DataAlogOutput> alogList = new ArrayList<DataAlogOutput>();
			String readLogID;
			byte[] readLog;
			// The row count is taken once. Each branch below advances the cursor itself, so every
			// path through the loop must call moveToNext or the next iteration reads the same row
			// again.
			int listSize = cursor.getCount();

			/*先頭行へ移動*/
			cursor.moveToFirst();
			for (int i = 0; i < listSize; i++) {
				/*読み込みログキャンセルのcheck*/
				if(isCancelled()) {
					cursor.close();
					return null;
				}

				/*cursorから1/2列取得*/
				readLogID = cursor.getString(0);
				readLog = cursor.getBlob(1);
				DebugLog.debugLog(TAG, "readLogs alogID:" + readLogID);

				/*復号*/
				if(UtilConstants.DEBUG_FLAG_UNENCODE) {
					/* 暗号化していないので復号不要 */
				} else {
					readLog = getDec(readLog);
				}

				// A null or empty result after decryption counts as corrupt. The row is removed
				// from the main table, and from the send table when that feature is on.
				if (readLog != null && readLog.length > 0){
					String serialLog;
					try {
						serialLog = new String(readLog, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						/*変換できないログのデータを削除*/
						DebugLog.debugLog(TAG, "readLogFiles UnsupportedEncodingException i:" + i);
						e.printStackTrace();
						// A row that cannot be decoded is deleted from both tables in the same
						// way, and the loop moves to the next row.
						DataAlogDBManager.delete(appContext, readLogID, "alogtable");
						if(UtilConstants.LOG_SEND_FUNCTION) {
							DataAlogDBManager.delete(appContext, readLogID, "alogsendtable");
						}
						cursor.moveToNext();
						continue;
					}

					/*バージョンが一致しているデータかをチェック、一致してなければ、削除*/
					if(checkLogVersion(appContext, serialLog) == false) {
						DataAlogDBManager.delete(appContext, readLogID, "alogtable");
						if(UtilConstants.LOG_SEND_FUNCTION){
							DataAlogDBManager.delete(appContext, readLogID, "alogsendtable");
						}
						cursor.moveToNext();
					/*一致していたら格納*/
					} else {
						// An empty decoded string is skipped without being deleted.
						if(serialLog.length() > 0) {
							alogList.add(new DataAlogOutput(readLogID, serialLog));
						}
						cursor.moveToNext();
					}
				} else {
					/*復号に失敗したのでログを削除*/
					DebugLog.debugLog(TAG, "readLogFiles decryption err i:" + i);
					DataAlogDBManager.delete(appContext, readLogID, "alogtable");
					if(UtilConstants.LOG_SEND_FUNCTION) {
						DataAlogDBManager.delete(appContext, readLogID, "alogsendtable");
					}
					cursor.moveToNext();
				}
			}

			// The cursor and database are closed here only after a full pass through the rows.
			cursor.close();
			DataAlogDBManager.closeAlogDataBase();
			DebugLog.debugLog(TAG, "end - readLogs");
			return alogList;
		}
		
		/**
		 * DEBUG用 readデータをファイルに書き込みする<br>
		 * 
		 * @param data 書き込むデータ:i
		 */
		private void outputReadFile(String data) {
			/*ReadALog用ファイル名設定*/
			Date currentDate = new Date();
			String fileName = null;
			String filePath = null;
			String dateStr = "";
			// The file name is "/ReadALog_" followed by the formatted current date and ".csv",
			// placed under the debug directory.
			fileName = "/ReadALog_";
			SimpleDateFormat sdfYMD = new SimpleDateFormat(dateStr, Locale.JAPAN);
			fileName += (sdfYMD.format(currentDate)) + ".csv";
			filePath = UtilConstants.DEBUG_EXTERNAL_DIRECTORY + fileName;
			DebugLog.debugLog(TAG, "outputReadFile filePath:" + filePath);
			File dir = new File(UtilConstants.DEBUG_EXTERNAL_DIRECTORY);
			// mkdir creates only the last level of the path, so the parent directories must
			// already exist.
			if(dir.exists() == false) {
				dir.mkdir();
			}

			/*csvデータ出力*/
			File outputFile = new File(filePath);
			FileOutputStream fos;
			OutputStreamWriter osw;
			BufferedWriter bw;
			// Any exception from opening or writing the file is caught and ignored, and the read
			// result is still delivered.
			try {
				/*読み込みデータ書き込み*/
				fos = new FileOutputStream(outputFile, false);
				osw = new OutputStreamWriter(fos, "UTF-8");
				bw = new BufferedWriter(osw);
				bw.write(data);
				bw.flush();
				bw.close();
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 削除時に実行する処理<br>
	 */
	public class DeleteAsyncTask extends AsyncTask<Context, Integer, Integer> {
		private static final String TAG = "DeleteAsyncTask";
		private static final int SUCCESS_END = 0;
		private static final int CANCEL_END = 1;
		private static final int ERROR_END = 2;
		private int mDeletetype;							/*削除タイプ指定*/
		private List<String> mDeletedLogIDList;				/*削除したALOGIDリスト*/
		private List<String> mDeleteReqLogIDList;			/*削除要求のALOGIDリスト*/

		/**
		 * コンストラクタ<br>
		 * <p>
		 *
		 * @param deleteLogIDList 削除対象のALOGIDリスト:i
		 * @param deleteTabelName 削除タイプ:i
		 */
		public DeleteAsyncTask(List<String> deleteLogIDList, int deleteTabelName) {
			// The second argument is the deleteType bit mask passed to delete().
			mDeleteReqLogIDList = deleteLogIDList;
			mDeletetype = deleteTabelName;
		}

		/**
		 * バックグランドで起動する処理の実装<br>
		 * <p>
		 * 
		 * @param appContexs アプリケーションコンテキスト　削除などの際に必要:i
		 * @return 0:m 実行完了 1:キャンセル 2:error
		 */
		@Override
		protected Integer doInBackground(Context... appContexs) {
			DebugLog.debugLog(TAG, "doInBackground");
			int deleteReturnCode = SUCCESS_END;
			Context appContext;

			/*deleteALoglist*/
			appContext = appContexs[0];
			// All deletions run under objLock, so writes and reads wait until they finish.
			synchronized (objLock) {

				/*ALOGTABLETYPEの場合*/
				if((mDeletetype & REQUEST_DELETE_READ) == REQUEST_DELETE_READ) {
					/*削除要求リストが無い場合は全件*/
					if(mDeleteReqLogIDList == null) {
						// For a null request list, the IDs are fetched now, and that same list is
						// reported back to the listener as deleted.
						mDeleteReqLogIDList = DataAlogDBManager.getAlogIDList(appContext, "alogtable");
					}

					boolean isSuccess;
					isSuccess = DataAlogDBManager.delete(appContext, mDeleteReqLogIDList, "alogtable");
					if(isSuccess == false) {
						DebugLog.debugLog(TAG, "doInBackground delete error read table");
						deleteReturnCode = ERROR_END;
						mDeletedLogIDList = null;
					} else {
						DebugLog.debugLog(TAG, "doInBackground delete success read table");
						/*deletedLogList更新処理*/
						mDeletedLogIDList = mDeleteReqLogIDList;
					}
				}

				// The send table is always emptied completely, whatever the request list. Its
				// outcome overwrites deleteReturnCode and mDeletedLogIDList from the main-table
				// step, so with both bits set the final result reflects the send table.
				if(UtilConstants.LOG_SEND_FUNCTION) {
					/*ALOGSENDTABLETYPEの場合*/
					if((mDeletetype & REQUEST_DELETE_SEND) == REQUEST_DELETE_SEND) {

						/*送信用テーブルは全件削除*/
						List<String> deleteSendIDList = null;
						deleteSendIDList = DataAlogDBManager.getAlogIDList(appContext, "alogsendtable");

						boolean isSuccess;
						isSuccess = DataAlogDBManager.delete(appContext, deleteSendIDList, "alogsendtable");
						if(isSuccess) {
							DebugLog.debugLog(TAG, "doInBackground delete success send table");
							deleteReturnCode = SUCCESS_END;
							/*deletedLogList更新処理*/
							mDeletedLogIDList = mDeleteReqLogIDList;
						} else {
							DebugLog.debugLog(TAG, "doInBackground delete error send table");
							deleteReturnCode = ERROR_END;
							mDeletedLogIDList = null;
						}
					}
				}

				/*削除終わりキャンセルのcheck*/
				if(isCancelled()) {
					DebugLog.debugLog(TAG, "doInBackground isCancelled");
					deleteReturnCode = CANCEL_END;
				}
			}

			return deleteReturnCode;
		}

		/**
		 * キャンセル処理時に処理<br>
		 */
		@Override
		protected void onCancelled() {
			DebugLog.debugLog(TAG, "onCancelled");
			/*activeCancel後に次の要求が始まっている場合、その状態とリスナには触れない*/
			if(mDeleteTask != this) {
				return;
			}
			// This runs only when activeCancel has not cleared this request and no newer delete
			// has replaced it.
			mRequestState = REQUEST_STATE_NONE;

			/*キャンセルされた処理後の呼び出しリスナーがあるなら呼び出し*/
			if(mDeleteResultListener != null) {
				mDeleteResultListener.onDelete(-3, mDeletedLogIDList);
				mDeleteResultListener = null;
			}
		}

		/**
		 * 処理後実行<br>
		 * 
		 * @param result 実行結果:i
		 */
		@Override
		protected void onPostExecute(Integer result) {
			DebugLog.debugLog(TAG, "onPostExecute" + result);
			// The state is reset before the listener runs, so onDelete may start the next request.
			mRequestState = REQUEST_STATE_NONE;
			
			int deleteReturnCode;
			if(result == SUCCESS_END) {
				deleteReturnCode = 0;
			} else {
				// ERROR_END becomes -99; the deleted-ID list is null in that case unless a later
				// step set it.
				deleteReturnCode = -99;
			}
			
			/*削除リスナがある場合、呼び出す*/
			if (mDeleteResultListener != null) {
				mDeleteResultListener.onDelete(deleteReturnCode, mDeletedLogIDList);
				mDeleteResultListener = null;
			}
		}
	}

}
