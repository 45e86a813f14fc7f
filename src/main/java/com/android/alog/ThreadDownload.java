/*
 * Downloads one file over HTTP on an AsyncTask worker and reports connection time, end time,
 * received size and a result code to one listener. The URL comes from getDec, which digests a key
 * string and decrypts a value with it, unless a debug flag lets a non-empty URL read from a file
 * on external storage replace it. A listener must be set before execute, because download returns
 * -1 when none is present. Callbacks run onConnectionStart, onConnectionEnd, onDownloadDSize per
 * chunk, then a single onDownloadedEnd from onPostExecute or onCancelled.
 */
package com.android.alog;

import android.os.AsyncTask;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class ThreadDownload {
    private static final String TAG = "ThreadDownload";

    /**
     * Created once in the constructor, so execute can succeed only once per ThreadDownload, since
     * AsyncTask throws on a second execute of the same instance.
     */
    private DownloadFileTask mTask = null;

    // Download Listener
    private InternalListener.DownloadResultListener mDownloadResultListener;

    /**
     * Matched against the exact runtime class name, so a subclass of the timeout exception counts
     * as another I/O error (code 3), not as a timeout.
     */
    private static final String TIMEOUT_EXCEPTION_VALUE = "java.net.SocketTimeoutException";

    // Constructor
    public ThreadDownload() {
        DebugLog.debugLog(TAG, "start - DownloadFileHTTP()");

        mTask = new DownloadFileTask();

        DebugLog.debugLog(TAG, "end - DownloadFileHTTP(Context, int, int)");
    }

    /**
     * Start file download process.
     * - AsyncTaskの実行
     */
    public void execute() {
        DebugLog.debugLog(TAG, "start - execute(String)");

        // From API 11 on, plain execute() uses a serial executor, so the thread pool executor is
        // chosen to keep this download from waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT < 11) {
            mTask.execute();
        } else {
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        DebugLog.debugLog(TAG, "end - execute(String)");
    }

    /**
     * Cancel the file download process.
     */
    public void cancel() {
        // cancel(true) interrupts the worker, and download polls isCancelled between steps; a
        // cancelled task ends in onCancelled instead of onPostExecute, so the listener gets code 1
        // or 2 rather than download's own return value.
        DebugLog.debugLog(TAG, "start - cancel");

        // ダウンロード処理の中断
        mTask.cancel(true);

        DebugLog.debugLog(TAG, "end - cancel");
    }

    /**
     * setResultListener
     *
     * @param listener リスナクラスインスタンス
     */
    public void setResultListener(InternalListener.DownloadResultListener listener) {
        DebugLog.debugLog(TAG, "start - setResultListener(DownloadResultListener)");

        // The first listener wins: a second call is ignored until clearResultListener empties the
        // slot.
        if (mDownloadResultListener == null) {
            mDownloadResultListener = listener;
        }

        DebugLog.debugLog(TAG, "end - setResultListener(DownloadResultListener)");
    }

    /**
     * clearResultListener
     *
     */
    public void clearResultListener() {
        DebugLog.debugLog(TAG, "start - clearResultListener()");

        // Clearing during a transfer makes the read loop return -1 at its next chunk, and no
        // onDownloadedEnd is sent afterwards.
        if (mDownloadResultListener != null) {
            mDownloadResultListener = null;
        }

        DebugLog.debugLog(TAG, "end - clearResultListener()");
    }

    /**
     * Internal class that processes the download file.
     */
    private class DownloadFileTask extends AsyncTask<String, Void, Integer> {
        private static final String TAG = "DownloadFileTask";

        // ダウンロード接続のタイムアウト設定
        private static final int CONNECT_TIMEOUT = 5000;
        /**
         * Both timeouts are in milliseconds, so connecting may take 5 s and each read may block up
         * to 20 s before SocketTimeoutException.
         */
        private static final int READ_TIMEOUT = 20000;
        // デバッグ用ダウンロードURLファイル名
        private final String READ_FILE_NAME = UtilConstants.DEBUG_EXTERNAL_DIRECTORY + "/download_filename.txt";

        /**
         * Becomes true only after onConnectionEnd accepts an HTTP 200, and onCancelled uses it to
         * choose code 2 over 1; the three values below are reset at the start of each download and
         * passed to every onDownloadedEnd.
         */
        private boolean mConnection = false;
        // HTTP_CONNECTION_END_TIME
        private long mConnectionEndTime = 0;
        // HTTP_DOWNLOAD_END_TIME
        private long mEndDownloadTime = 0;
        // HTTP_RECEIVED_DATA_SIZE
        private long mDownloadSize = 0;

        /**
         * The params are ignored; the URL is resolved inside download.
         */
        @Override
        final protected Integer doInBackground(String... params) {
            DebugLog.debugLog(TAG, "start - DownloadFileTask::doInBAckground(String...)");

            // ダウンロード処理を実行
            int retVal = download();

            DebugLog.debugLog(TAG, "doInBackground retVal : " + retVal);
            DebugLog.debugLog(TAG, "end - DownloadFileTask::doInBAckground(String...)");
            return retVal;
        }

        /**
         * バックグラウンドでの処理後に、処理結果をリスナーへ通知
         */
        @Override
        final protected void onPostExecute(Integer ret) {
            // Runs on the main thread and forwards download's code with the recorded times and
            // size unchanged, for example 404, connection time, end time, 0.
            DebugLog.debugLog(TAG, "start - DownloadFileTask::onPostExecute(String)");
            DebugLog.debugLog(TAG, "---------- onPostExecute result : " + ret);

            // ダウンロード処理終了リスナーへのコールバック
            if (mDownloadResultListener != null) {
                DebugLog.debugLog(TAG, "---------- onPostExecute ret(convert) : " + ret);
                mDownloadResultListener.onDownloadedEnd(ret, mConnectionEndTime, mEndDownloadTime, mDownloadSize);
            }

            DebugLog.debugLog(TAG, "end - DownloadFileTask::onPostExecute(String)");
        }

        /**
         * cancel()の呼び出しで、AsyncTaskが中断された時に呼ばれる処理
         */
        @Override
        final protected void onCancelled() {
            DebugLog.debugLog(TAG, "start - DownloadFileTask::onCancelled()");

            // A cancel before onConnectionEnd accepted the response reports 1, a cancel after it
            // reports 2.
            if (mDownloadResultListener != null) {
                if (mConnection) {
                    // ダウンロード中断
                    // ダウンロード処理終了リスナーへのコールバック
                    mDownloadResultListener.onDownloadedEnd(2,
                            mConnectionEndTime, mEndDownloadTime, mDownloadSize);
                } else {
                    // 接続中断
                    // ダウンロード処理終了リスナーへのコールバック
                    mDownloadResultListener.onDownloadedEnd(1,
                            mConnectionEndTime, mEndDownloadTime, mDownloadSize);
                }
            }

            DebugLog.debugLog(TAG, "end - DownloadFileTask::onCancelled()");
        }

        /**
         * Connect handling to HTTP server and download file.
         *
         * @return 0 : 正常
         * -1 : URL不正、リスナー未設定など
         * 1 : 接続時のタイムアウト、接続中断
         * 2 : ダウンロード処理の中断、受信時のタイムアウト
         * 3 : その他エラー
         * 上記以外 : HTTPレスポンスコード(200以外)
         */
        private int download() {
            // Result codes are -1 for no URL, bad URL, bad method or missing listener, 1 for
            // connect timeout or refused connection, 2 for cancel or timeout while reading, 3 for
            // other I/O errors, 0 for success, and otherwise the HTTP status itself.
            DebugLog.debugLog(TAG, "start - DownloadFileTask::download()");
            int retVal = -1;

            // Cleared here so values from an earlier run are never reported, and so the finally
            // below can use 0 to mean "connection end not yet stamped".
            mConnectionEndTime = 0;
            mEndDownloadTime = 0;
            mDownloadSize = 0;

            URL urlObject;
            try {
                String fileName = getDec();

				/* デバッグ時　SDカードにdownloadURLを記述する(.txt) */
                if (UtilConstants.mDebugDownloadFileFromSD) {
                    // An empty or missing debug URL keeps the decrypted one; only a non-empty
                    // string replaces it.
                    String tmpName = getDownloadFileNameFromSD();
                    if (tmpName != null && !tmpName.equals("")) {
                        fileName = tmpName;
                    }
                }

                if (fileName == null) {
                    DebugLog.debugLog(TAG, "end1 - DownloadFileTask::download()");
                    return retVal;
                }

                urlObject = new URL(fileName);
            } catch (MalformedURLException e) {
                DebugLog.exceptionInformation(TAG, e);
                DebugLog.errorLog(TAG, "end2 - DownloadFileTask::download()");
                return retVal;
            }

            HttpURLConnection httpConn = null;
            try {
                // openConnection failing gives 3, while a null or malformed URL above gives -1.
                httpConn = (HttpURLConnection) urlObject.openConnection();
            } catch (IOException e) {
                DebugLog.exceptionInformation(TAG, e);
                DebugLog.errorLog(TAG, "end3 - DownloadFileTask::download()");
                return 3;
            }
            // HTTPリクエストメソッドの設定
            try {
                httpConn.setRequestMethod("GET");
            } catch (ProtocolException e) {
                httpConn.disconnect();
                DebugLog.exceptionInformation(TAG, e);
                DebugLog.errorLog(TAG, "end4 - DownloadFileTask::download()");
                return retVal;
            }
            // HTTP接続のタイムアウトをミリ秒単位で設定
            httpConn.setConnectTimeout(CONNECT_TIMEOUT);
            // InputStream読み取りのタイムアウトをミリ秒単位で設定
            httpConn.setReadTimeout(READ_TIMEOUT);

            InputStream input;
            int send;
            try {
                // HTTP_DOWNLOAD_START_TIME
                // ダウンロード接続時刻
                long connectionStartTime = System.currentTimeMillis();
                // This return passes through the finally below, so mConnectionEndTime is stamped
                // even though no request was sent.
                if (mDownloadResultListener == null) {
                    // リスナーが未登録のため終了
                    return -1;
                }
                // ダウンロード開始リスナーへのコールバック
                mDownloadResultListener.onConnectionStart(connectionStartTime);

                // getResponseCode performs the connect and request, so connect timeouts surface
                // here as IOException.
                send = httpConn.getResponseCode();
                // HTTP_CONNECTION_END_TIME
                // ダウンロード接続終了時刻
                mConnectionEndTime = System.currentTimeMillis();

                // HTTP_RESPONSE_CODE
                if (HttpURLConnection.HTTP_OK == send) {
                    // onConnectionEnd decides whether to go on; returning false ends with code 1
                    // and mConnection stays false.
                    if (mDownloadResultListener != null) {
                        // オフライン判定
                        if (mDownloadResultListener.onConnectionEnd(mConnectionEndTime)) {
                            mConnection = true;
                        } else {
                            // √200系/エラーURLのため接続中断
                            DebugLog.errorLog(TAG, "end5 - DownloadFileTask::download()");
                            return 1;
                        }
                    } else {
                        // √200系/リスナーが未登録のため終了
                        return -1;
                    }
                } else {
                    // √200系以外/接続失敗のため終了
                    DebugLog.debugLog(TAG, "Response code : " + send);
                    DebugLog.errorLog(TAG, "end6 - DownloadFileTask::download()");

                    // Any non-200 status is returned as the result, e.g. 404 reaches the listener
                    // as 404, and the connection is not disconnected on this path.
                    return send;
                }

                input = httpConn.getInputStream();

            } catch (IOException e) {
                // Exceptions from the connect, the status read or getInputStream land here; only
                // SocketTimeoutException maps to 1.
                httpConn.disconnect();
                // 接続時の例外発生/タイムアウトの場合は、エラーコード1を返却
                if (TIMEOUT_EXCEPTION_VALUE.equals(e.getClass().getName())) {
                    DebugLog.errorLog(TAG, "end7 - DownloadFileTask::download()");
                    return 1;
                } else {
                    DebugLog.exceptionInformation(TAG, e);
                    DebugLog.errorLog(TAG, "end8 - DownloadFileTask::download()");
                    return 3;
                }
            } finally {
                // Stamps the end time when getResponseCode threw or was never reached, so the
                // listener still gets a non-zero connection time.
                if (mConnectionEndTime == 0) {
                    mConnectionEndTime = System.currentTimeMillis();
                }
            }

            // A cancel that arrived during connecting returns 1, although onCancelled, not
            // onPostExecute, delivers the code that is reported.
            if (isCancelled()) {
                DebugLog.debugLog(TAG, "end9 - DownloadFileTask::download()");
                return 1;
            }

            retVal = -1;
            // Reads in 10 KB chunks; each chunk adds to the running total, so chunks of 10240 and
            // 3000 bytes report 10240 then 13240.
            byte[] buf = new byte[10240];

            DebugLog.debugLog(TAG, "start - downloadtest");

            try {
                if (input != null) {
                    int size;

                    // read returns -1 only at end of stream, which is the one way to reach retVal
                    // 0.
                    while ((size = input.read(buf)) != -1) {
                        if (isCancelled()) {
                            DebugLog.debugLog(TAG, "end10 - DownloadFileTask::download()");
                            return 2;
                        }
                        mDownloadSize = mDownloadSize + size;

                        if (mDownloadResultListener != null) {
                            // 受信データサイズを通知
                            mDownloadResultListener.onDownloadDSize(mDownloadSize);
                        } else {
                            // リスナーが解除されたため中断
                            return -1;
                        }
                    }

                    // Success is reached only after the stream is fully drained; a null input
                    // skips this and leaves retVal at -1.
                    retVal = 0;

                    DebugLog.debugLog(TAG, "end - downloadtest");
                    DebugLog.debugLog(TAG, "contents size(complete) : "
                            + Long.toString(mDownloadSize));

                } else {
                    DebugLog.debugLog(TAG, "end11 - DownloadFileTask::download()");
                }
            } catch (IOException e) {
                // A timeout in mid-transfer gives 2, matching the cancel-during-transfer code,
                // while other read errors give 3.
                if (TIMEOUT_EXCEPTION_VALUE.equals(e.getClass().getName())) {
                    retVal = 2;
                    DebugLog.debugLog(TAG, "end12 - DownloadFileTask::download()");
                } else {
                    retVal = 3;
                    DebugLog.exceptionInformation(TAG, e);
                    DebugLog.debugLog(TAG, "end13 - DownloadFileTask::download()");
                }
            } finally {
                // Runs for every exit after the stream is obtained, including the early returns of
                // 2 and -1, so the connection is always disconnected there; a failing close
                // replaces any result with 3 and skips the end-time stamp.
                try {
                    if (input != null) {
                        input.close();
                    }
                    httpConn.disconnect();
                } catch (IOException e) {
                    DebugLog.errorLog(TAG, e.toString());
                    DebugLog.debugLog(TAG, "end15 - DownloadFileTask::download()");
                    return 3;
                }
                // Stamped after close and disconnect, so the end time includes teardown.
                mEndDownloadTime = System.currentTimeMillis();
            }
            if (retVal == 0) {
                DebugLog.debugLog(TAG, "end - DownloadFileTask::download()");
            }
            return retVal;
        }

        /**
         * 所定の鍵で暗号化された文字列（配信対象ファイルのURL）を復号する。
         * @return 配信対象ファイルのURL
         */
        private String getDec() {
            // Any failure in getting the digest or encoding the key returns null, which download
            // turns into -1.
            DebugLog.debugLog(TAG, "start - getDec");
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("");
            } catch (NoSuchAlgorithmException e) {
                DebugLog.errorLog(TAG, "NoSuchAlgorithmException");
                return null;
            }

            // The UTF-8 bytes of the key string are digested, and the digest is used as the key
            // for UtilEncryption.decrypt on the fixed byte arrays below.
            String keyStr = "KEY_PLACEHOLDER";
            try {
                byte[] argement = keyStr.getBytes("UTF-8");
                md.update(argement);
            } catch (UnsupportedEncodingException e) {
                DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
                return null;
            }
            String decString = null;
            byte[] text = UtilEncryption.decrypt(new byte[]{}, md.digest(), new byte[]{});
            try {
                // If UTF-8 decoding fails, decString stays null and download returns -1.
                decString = new String(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            DebugLog.debugLog(TAG, "end - getDec");
            return decString;
        }

        /**
         * デバッグ時用のダウンロードURLをSDカードから読み込む
         *
         * @return 読み込んだURL、読み込めない場合はnull
         */
        private String getDownloadFileNameFromSD() {
            DebugLog.debugLog(TAG, "★★★SDカードからダウンロードURL読み込み★★★");

            StringBuilder fileNameObject = null;
            // The path is fixed under the debug external directory; a missing file gives null so
            // download keeps the decrypted URL.
            File infile = new File(READ_FILE_NAME);
            if (!infile.exists()) {
                DebugLog.errorLog(TAG, "★★★SDカードにファイルがありません★★★");
                return null;
            }

            FileInputStream finstream = null;
            ByteArrayOutputStream out = null;
            byte[] buf = new byte[1024];
            try {
                finstream = new FileInputStream(infile);
                out = new ByteArrayOutputStream();
                int readSize;
                // Reads 1 KB at a time until read returns 0 or -1, collecting the whole file into
                // memory.
                while (true) {
                    readSize = finstream.read(buf);
                    if (readSize <= 0)
                        break;
                    // The content is decoded as UTF-8 and returned as is, with no trimming, so any
                    // newline in the file becomes part of the URL.
                    out.write(buf, 0, readSize);
                }

                // 文字コードをUTF-8に変更するのみ
                fileNameObject = new StringBuilder(new String(out.toByteArray(), "UTF-8"));
            } catch (FileNotFoundException e) {
                DebugLog.errorLog(TAG, "★★★SDカードにファイルがありません★★★");
                return null;
            } catch (IOException e) {
                DebugLog.errorLog(TAG, "");
                return null;
            } finally {
                if (finstream != null) {
                    try {
                        finstream.close();
                    } catch (IOException e) {
                        DebugLog.warningLog(TAG, "");
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        DebugLog.warningLog(TAG, "");
                    }
                }
            }
            // fileNameObject is set only when the read and decode both succeed, so every failure
            // path yields null.
            if (fileNameObject != null) {
                return fileNameObject.toString();
            }
            return null;
        }
    }
}
