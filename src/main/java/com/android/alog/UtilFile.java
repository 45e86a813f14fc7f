/*
 * Provides file helpers: building a working-directory path under the app's files directory,
 * deleting a directory's plain files and then the directory, packing files into a ZIP archive, and
 * copying one file. The methods share no state. getLocalSendDir only builds the path and does not
 * create the directory.
 */
package com.android.alog;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class UtilFile {
	private static final String TAG = "UtilFile";

	/**
	 * ログ送信用の作業ディレクトリを取得する
	 *
	 * (アプリのfilesディレクトリ)/sendlog
	 * @return 作業ディレクトリのパス
	 */
	public static String getLocalSendDir(Context context) {
		// A null context throws here, while the other helpers log the problem and return.
		if (context == null) {
			throw new IllegalArgumentException("bad argument");
		}
		return context.getFilesDir().getPath() + "/" + "sendlog";
	}

	/**
	 * 引数で指定されたパスのディレクトリとそのファイルを削除する
	 * @param targetDir 削除対象のディレクトリのパス
	 */
	public static void removeDirectoryAndFile(String targetDir) {
		DebugLog.debugLog(TAG, "start - removeDirectoryAndFile(String)");
		if (null != targetDir) {
			if (!targetDir.equals("")) {
				File dir = new File(targetDir);
				if (!dir.exists()) {
					DebugLog.debugLog(TAG, "end1 - removeDirectoryAndFile(String)");
					return;
				}

				// A path that exists but is a plain file is left in place.
				if (dir.isDirectory()) {
					File[] files = dir.listFiles();
					if (files != null) {
						for (final File file : files) {
							// Only plain files are deleted. If any subdirectory remains, the
							// directory is not empty and the delete below fails, which is only
							// logged.
							if (file.isFile()) {
								if (!file.delete()) {
									DebugLog.debugLog(TAG, "end2 - removeDirectoryAndFile(String) file delete false");
								}
							}
						}
					}
					if (!dir.delete()) {
						DebugLog.debugLog(TAG, "end3 - removeDirectoryAndFile(String)");
						return;
					}
				}
				DebugLog.debugLog(TAG, "end - removeDirectoryAndFile(String)");
			}
		}
	}

	/**
	 * ZIPファイルを作成する
	 *
	 * @param filePathsKeys ZIPファイルに含むファイルパスの配列
	 * @param storeNamesKeys ZIPファイルに含むファイルの名前
	 * @param outFilePath ZIPファイルの名前
	 * @param settingPath 作業ディレクトリのパス
	 * @return 作成されたZipファイルのフルパス
	 */
	public static String makeZipFile(Context context, String [] filePathsKeys,
			String [] storeNamesKeys, String outFilePath,
			String settingPath) {

		DebugLog.debugLog(TAG, "start - makeZipFile(Context, String[], String[], String");
		if (context == null || filePathsKeys == null ||
				storeNamesKeys == null || outFilePath == null ||
				outFilePath.equals("")) {
			DebugLog.errorLog(TAG, "makeZipFile : bad argument1");
			return null;
		}

		// Paths and store names are paired by index, so paths {a, b} with names {x} are rejected
		// here.
		if (filePathsKeys.length != storeNamesKeys.length) {
			DebugLog.errorLog(TAG, "makeZipFile : bad argument2");
			return null;
		}

		String [] filePaths = new String[filePathsKeys.length];
		String [] storeNames = new String[storeNamesKeys.length];
		int keyCnt = 0;
		for (String path : filePathsKeys) {
			filePaths[keyCnt] = path;
			storeNames[keyCnt] = storeNamesKeys[keyCnt];
			keyCnt++;
		}

		int count = filePaths.length;
		int i = 0;
		BufferedInputStream[] buffer =
			new BufferedInputStream[filePaths.length];
		byte[] data = new byte[1024];
		// settingPath is used as given. If that directory does not exist, FileOutputStream fails
		// and null is returned.
		String ZipFilePath = settingPath + "/" + outFilePath;

		ZipOutputStream zipos;
		try {
			zipos = new ZipOutputStream(new FileOutputStream(ZipFilePath));
		} catch (FileNotFoundException e) {
			DebugLog.errorLog(TAG, "FileNotFoundException1", e);
			DebugLog.debugLog(TAG, "end1 - makeZipFile(Context, String[], String[], String");
			return null;
		}

		try {
			for (String filePath : filePaths) {
				String storeName = storeNames[i];
				// Each entry takes its name from storeNames at the same index, not from the source
				// path. Duplicate names make putNextEntry throw a ZipException, which stops the
				// loop and gives a null result.
				buffer[i] = new BufferedInputStream(new FileInputStream(filePath));
				zipos.putNextEntry(new ZipEntry(storeName));
				int len;
				// A 2500-byte file is copied in writes of 1024, 1024 and 452 bytes.
				while ((len = buffer[i].read(data, 0, data.length)) != -1) {
					if (-1 != len) {
						zipos.write(data, 0, len);
					}
				}
				zipos.closeEntry();
				i++;
			}
		} catch (IOException e) {
			DebugLog.errorLog(TAG, "IOException2", e);
			// The partly written archive stays on disk, and the finally block still closes the
			// streams that were opened.
			ZipFilePath = null;
		} finally {
			try {
				for (count = 0; count < buffer.length; count++) {
					if (buffer[count] != null) {
						buffer[count].close();
					}
				}
			} catch (IOException e) {
				DebugLog.errorLog(TAG, "IOException3", e);
			}

			try {
				// Closing the stream writes the ZIP central directory, so the archive is complete
				// only after this call. A failure here is logged, but the path is still returned.
				zipos.close();
			} catch (IOException e) {
				DebugLog.errorLog(TAG, "IOException4", e);
			}
		}

		DebugLog.debugLog(TAG, "end - makeZipFile : " + ZipFilePath);

		return ZipFilePath;
	}

	/**
	 * ファイルをコピーする
	 * @param sourcePath コピー元のファイルパス
	 * @param destPath コピー先のファイルパス
	 */
	static void copyFile(String sourcePath, String destPath) {
		DebugLog.debugLog(TAG, "start - copyFile");
        try {
            FileInputStream srcFileStream = new FileInputStream(sourcePath);
            FileChannel srcFc = srcFileStream.getChannel();

            FileOutputStream destFileStream;
            try {
                destFileStream = new FileOutputStream(destPath);
            } catch (IOException e) {
                // Closes the source when the destination cannot be opened. The rethrown exception
                // reaches the outer catch.
                srcFileStream.close();
                throw e;
            }
            FileChannel destFc = destFileStream.getChannel();

            try {
                srcFc.transferTo(0, srcFc.size(), destFc);
            }finally {
                srcFileStream.close();
                srcFc.close();
                destFileStream.close();
                destFc.close();
            }
        } catch (IOException e) {
            // Failures are only logged, so the caller cannot tell whether the copy happened.
            DebugLog.errorLog(TAG, "IOException", e);
        }
        DebugLog.debugLog(TAG, "end - copyFile");
	}
}
