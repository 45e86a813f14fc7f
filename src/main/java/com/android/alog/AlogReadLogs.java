/*
 * Wraps the logs returned by a read and gives them back two ways: as a list of their log IDs in
 * list order, and as CSV text that starts with COLUMN_HEADER and holds one log per line.
 */
package com.android.alog;

import java.util.ArrayList;
import java.util.List;

/**
 * 読み込んだログの一覧<br>
 * ログIDのListと、ヘッダ付きのCSV形式のログデータを返す。
 */
public class AlogReadLogs {
	private final List<DataAlogOutput> mAlogList;	/*読み込んだalogリスト*/

	/**
	 * コンストラクタ<br>
	 *
	 * @param alogList 読み込んだalogリスト:i
	 */
	AlogReadLogs(List<DataAlogOutput> alogList) {
		mAlogList = alogList;
	}

	/**
	 * ログIDのList取得<br>
	 *
	 * @return 読み込んだログのALOGID
	 */
	public List<String> getLogIDList() {
		List<String> logIDList = new ArrayList<String>();
		for (DataAlogOutput alog : mAlogList) {
			logIDList.add(alog.getLogID());
		}
		return logIDList;
	}

	/**
	 * ログデータ取得<br>
	 *
	 * @return ヘッダ行と、1ログ1行のCSV形式のログデータ
	 */
	public String getLog() {
		// With an empty list the result is only the header, and each log is followed by a newline.
		StringBuilder log = new StringBuilder(UtilConstants.COLUMN_HEADER);
		for (DataAlogOutput alog : mAlogList) {
			log.append(alog.getLog()).append("\n");
		}
		return log.toString();
	}
}
