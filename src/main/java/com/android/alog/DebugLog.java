/*
 * Routes messages to the Android log at error, warning, info and debug level, each gated by its
 * own static flag, and optionally dumps location and pressure text to a CSV file. The flags start
 * false, so a level prints nothing until its flag is set true. exceptionInformation logs an
 * exception's class and message through errorLog, then its stack trace one frame per line through
 * STACK. STACK checks the error flag itself because it calls Log.e directly. writeLocationPressure
 * is gated separately by a flag in UtilConstants.
 */
package com.android.alog;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * デバッグログ管理クラス
 * 
 */
/* package */class DebugLog {

	/* Log出力設定 */
	private static boolean mErrorLogON; // エラーログ
	private static boolean mWarningLogON; // ワーニングログ
	private static boolean mInfoLogON; // インフォログ
	private static boolean mDebugLogON; // デバッグログ


	/* ERRORレベル */
	/**
	 * エラー情報を出力する
	 * @param mTag
	 * @param mMessage
	 */
	public static void errorLog(final String mTag, final String mMessage) {

		if (!mErrorLogON) {
			return;
		}
		Log.e(mTag, mMessage);

	}

	/**
	 * エラー情報を出力する
	 * @param mTag
	 * @param mMessage
	 * @param mThrowable
	 */
	public static void errorLog(final String mTag, final String mMessage, final Throwable mThrowable) {

		if (!mErrorLogON) {
			return;
		}

		Log.e(mTag, mMessage);
		// mThrowable must be non-null. A missing message is logged as the literal text "null", so
		// the throwable still gets a second line.
		if (mThrowable.getMessage() != null) {
			Log.e(mTag, mThrowable.getMessage());
		} else {
			Log.e(mTag, "null");
		}

	}

	/* WARNINGレベル */
	/**
	 * 警告情報を出力する
	 * @param mTag
	 * @param mMessage
	 */
	public static void warningLog(final String mTag, final String mMessage) {

		if (!mWarningLogON) {
			return;
		}
		
		Log.w(mTag, mMessage);

	}

	/* OTHERレベル */
	/**
	 * デバッグ情報を出力する
	 * @param mTag
	 * @param mMessage
	 */
	public static void debugLog(final String mTag, final String mMessage) {

		if (!mDebugLogON) {
			return;
		}
		
		Log.d(mTag, mMessage);

	}

	/**
	 * INFOレベル
	 * @param mTag
	 * @param mMessage
	 */
	public static void infoLog(final String mTag, final String mMessage) {

		if (!mInfoLogON) {
			return;
		}
		
		Log.i(mTag, mMessage);

	}
	
	/* 例外処理は検知時に個別処理する */
	/**
	 * Exception処理を実行する
	 * @param mTagName
	 * @param mException
	 */
	public static void exceptionInformation(final String mTagName, final Exception mException) {

		// エラーログ出力
		errorLog(mTagName, mException.getClass().getName() + ": " + mException.getMessage());

			// エラー発生個所を出力する
			STACK(mTagName, mException);

	}

	/**
	 * Error処理を実行する
	 * @param mTagName
	 * @param mException
	 */
	public static void exceptionInformation(final String mTagName, final Error mException) {

		// エラーログ出力
		errorLog(mTagName, mException.getClass().getName() + ": " + mException.getMessage());

			// エラー発生個所を出力する
			STACK(mTagName, mException);

	}

	/**
	 * エラー発生箇所のスタックトレースを出力する
	 * @param mTagName
	 * @param mException
	 */
	private static void STACK(final String mTagName, final Exception mException) {

		if (!mErrorLogON) {
			return;
		}

		// getStackTrace returns a StackTraceElement array, so the cast back from Object[]
		// succeeds; each frame is logged as "at " followed by its text.
		Object[] ste = mException.getStackTrace();
		StackTraceElement[] lste = (StackTraceElement[]) ste;

		for (int i = 0; i < lste.length; i++) {

			Log.e(mTagName, "at " + lste[i]);

		}

	}

	/**
	 * エラー発生箇所のスタックトレースを出力する
	 * @param mTagName
	 * @param mException
	 */
	private static void STACK(final String mTagName, final Error mException) {

		if (!mErrorLogON) {
			return;
		}

		Object[] ste = mException.getStackTrace();
		StackTraceElement[] lste = (StackTraceElement[]) ste;

		for (int i = 0; i < lste.length; i++) {

			Log.e(mTagName, "at " + lste[i]);

		}

	}

	/**
	 * 位置情報/気圧情報をファイルに保存する
	 * @param mLogID
	 * @param mLocation
	 * @param mPressure
	 */
	public static void writeLocationPressure(final String mLogID, final String mLocation, final String mPressure) {

		if (!UtilConstants.mDebugLocationPressureSave) {
			return;
		}

		// The output is the location text and the pressure text, each under its header, with a
		// blank line between them.
		String write_text = new String();
		// 位置情報
		write_text += "★位置情報";
		write_text += "time,latitude,longitude,accuracy,type\n";
		write_text += mLocation;
		write_text += "\n\n";
		// 気圧情報
		write_text += "★気圧情報";
		write_text += "time,data\n";
		write_text += mPressure;

		// 外部ストレージディレクトリ

		String filePath = "/LocationPressureData_LogID_" + mLogID + ".csv";
		// The file sits directly under DEBUG_EXTERNAL_DIRECTORY and is named by the log ID, so a
		// second call with the same ID replaces it.
		filePath = UtilConstants.DEBUG_EXTERNAL_DIRECTORY + filePath;

		File file = new File(UtilConstants.DEBUG_EXTERNAL_DIRECTORY);
		// mkdir creates only the final directory level and its result is not checked; any failure
		// surfaces as an exception when the file is opened.
		if (!file.exists()) {
			file.mkdir();
		}
		file = new File(filePath);

		FileOutputStream outStream = null;
		try {
			// false opens the file for overwrite rather than append.
			outStream = new FileOutputStream(file, false);
			OutputStreamWriter osw = new OutputStreamWriter(outStream, "UTF-8");
			BufferedWriter bw = new BufferedWriter(osw);
			bw.write(write_text);
			bw.flush();
			bw.close();
			outStream.close();
		} catch (Exception e) {
		} finally {
			// Any exception is swallowed, and the stream is closed again here so that it is
			// released even when writing fails partway; closing an already closed FileOutputStream
			// has no effect.
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {
				}
			}
		}

	}

}
