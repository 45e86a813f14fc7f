/*
 * Uploads pending log records to an HTTPS server as a zipped CSV file and reports the outcome as a
 * boolean to one AlogSendEndListener. As a Thread, run checks the subscriber ID and the
 * domestic-network result, then asks LogIOManager to read the send table; onRead passes the CSV
 * text to a SendlogTask on AsyncTask's thread pool. The task writes the CSV into a temporary
 * directory, zips it, starts two scheduled timers that can cancel it, and PUTs the zip using Basic
 * authentication built from decrypted server and credential strings. Both completion and
 * cancellation end in sendResult, which stops the timers, removes the temporary directory, and
 * then either deletes the sent logs or reports false. A result reaches the caller only if a
 * listener is set when it is produced.
 */
package com.android.alog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * 送信ログ・送信ができるログファイルを送信する
 */
class AlogSendManager extends Thread implements AlogLib.ReadResultListener, InternalListener.AlogSendEndListener {

    private static final String TAG = "AlogSendManager";
    /**
     * Fixed first part of every upload file name, placed before the timestamp.
     */
    private static final String SEND_LOG_OS_IDENTIFIER = "0_";
    /**
     * Lowest value of the six-digit suffix; with RANDOM_MAX the suffix range is 100000 to 999999.
     */
    private static final int LOG_SEND_FILENAME_BASE = 100000;
    private static final int LOG_SEND_FILENAME_RANDOM_MAX = 899999;
    /**
     * Connect timeout for the HTTPS connection; the connection timer in sendData uses the same
     * 10000 ms as a literal.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Used both as the read timeout and as the delay of the send timer, so a slow upload is
     * cancelled after 30 s whatever the socket is doing.
     */
    private static final int SEND_TIMEOUT = 30000;

    /**
     * Needed for the subscriber check, log read and delete, the temporary directory and zipping.
     */
    private Context mContext = null;

    /**
     * Held only by clearInstance; the timer and task callbacks clear the same fields without
     * taking it.
     */
    private final Object objLock = new Object();

    /**
     * Task for the current upload; created in onRead and cancelled by either timer or by
     * clearInstance.
     */
    private SendlogTask mSendlogTask = null;
    /**
     * The only receiver of results; every success and failure path ends in onSendResult on it when
     * it is non-null.
     */
    private InternalListener.AlogSendEndListener mAlogSendEndListner = null;

    /**
     * Connection timer and its executor; the clear helper acts only when both are non-null and
     * then nulls both.
     */
    private UploadConnectionTimerTask mUploadConnectionTimer;
    private ScheduledExecutorService mScheduleUploadConnectionTimer;

    /**
     * Send timer pair, handled in the same way as the connection timer pair.
     */
    private UploadSendTimerTask mUploadSendTimer;
    private ScheduledExecutorService mScheduleUploadSendTimer;

    /**
     * コンストラクタ
     *
     * @param context コンテキストクラス
     */
    public AlogSendManager(final Context context) {
        // Only stores the context; no work starts until the thread is started.
        this.mContext = context;
    }

    /**
     * 結果通知を受けるリスナーを設定する
     * 本メソッドは受けるリスナーが一つであるため、未設定時のみ有効
     *
     * @param listener ログ送信結果通知リスナ
     */
    public void setResultListener(final InternalListener.AlogSendEndListener listener) {
        DebugLog.debugLog(TAG, "start - setResultListener(AlogSendEndListener)");
        // 未設定時のみListenerを設定する。
        if (mAlogSendEndListner == null) {
            // The first listener wins; to replace it, call clearResultListener first, otherwise
            // the new one is silently ignored.
            mAlogSendEndListner = listener;
        }
        DebugLog.debugLog(TAG, "end - setResultListener(AlogSendEndListener)");
    }

    /**
     * 結果通知を受けるリスナーを設定解除する
     */
    public void clearResultListener() {
        DebugLog.debugLog(TAG, "start - clearResultListener()");

        if (mAlogSendEndListner != null) {
            // After clearing, results from an upload still in progress are dropped.
            mAlogSendEndListner = null;
        }
        DebugLog.debugLog(TAG, "end - clearResultListener()");
    }

    /**
     * スレッド処理本体
     * 一回のみ処理されるので、処理結了とともにスレッド廃棄される
     */
    @Override
    public void run() {
        // Runs once per Thread start: either starts the asynchronous read, whose result arrives in
        // onRead, or reports false straight away.
        DebugLog.debugLog(TAG, "start - run() thread name = " + Thread.currentThread().getName());

        // SubscriberIDが取得でき、国内網判定結果が0の場合のみ送信する
        String subscriberID = UtilSystem.getSubscriberId(mContext);
        // Uploads only when a subscriber ID is present and the domestic-network check returns 0;
        // any other value, or a null ID, takes the else branch.
        if (subscriberID != null && UtilSystem.isDomesticNetwork(mContext) == 0) {
            // Gives this thread a Looper before the read starts; Looper.prepare throws if the
            // thread already has one.
            Looper.prepare();

            // 送信ログを取得するため、ログ読み出し処理を行う
            LogIOManager.getLogIOManager().read(mContext, this, null, "alogsendtable");
        } else {
            // Reached both for a missing subscriber ID and for a non-zero network result, even
            // though the log text names only the first.
            DebugLog.debugLog(TAG, "SubscriberID get error !");

            // 結果を通知する
            if (mAlogSendEndListner != null) {
                // False here means nothing was attempted, not that an upload failed.
                mAlogSendEndListner.onSendResult(false);
            }
        }
        DebugLog.debugLog(TAG, "end - run()");
    }

    public void clearInstance() {
        DebugLog.debugLog(TAG, "start - clearInstance()");

        // Stops both timers first so neither can fire against a task that is being cancelled, then
        // cancels the task itself.
        synchronized (objLock) {
            // 呼び出し元からインスタンスを解除されるため明示的に破棄を行う
            clearUploadConnectionTimer();

            clearUploadSendTimer();

            // 呼び出し元からインスタンスを解除されるため明示的に破棄を行う
            clearSendlogTask();
        }
        DebugLog.debugLog(TAG, "end - clearInstance()");
    }

    private void clearSendlogTask() {
        if (mSendlogTask != null) {
            // cancel(true) may interrupt the background thread; AsyncTask then calls onCancelled
            // rather than onPostExecute, which runs sendResult(false) and notifies the listener.
            mSendlogTask.cancel(true);
            mSendlogTask = null;
            DebugLog.debugLog(TAG, "clearInstance - mSendlogTask");
        }
    }

    @Override
    public void onRead(final int resultCode, final AlogReadLogs readLogs) {
        // Three outcomes report false without any network work: null logs, a null ID list, and an
        // empty ID list; only a non-empty list starts an upload.
        DebugLog.debugLog(TAG, "onRead resultCode:" + resultCode);

        if (readLogs == null) {
            if (mAlogSendEndListner != null) {
                mAlogSendEndListner.onSendResult(false);
            }
            // 送信対象ログなし
            Log.d(TAG, "onRead readLogs null");
        } else {
            List<String> logidList = readLogs.getLogIDList();
            if (logidList != null) {
                if (logidList.size() > 0) {
                    // 送信ログ(csv形式)を取得する
                    String logs = readLogs.getLog();

                    // 送信ログのログデータをログに表示する
                    DebugLog.debugLog(TAG, "onRead logs:" + logs);
                    // 送信ログのログIDをログに表示する
                    for (int i = 0; i < logidList.size(); i++) {
                        DebugLog.debugLog(TAG, "onRead logid:" + logidList.get(i));
                    }

                    // A new task per read; an earlier reference is overwritten without being
                    // cancelled.
                    mSendlogTask = new SendlogTask(logs);
                    // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead
                    // of on the default serial executor.
                    mSendlogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    // 送信ログなし判定のため、false値設定
                    if (mAlogSendEndListner != null) {
                        mAlogSendEndListner.onSendResult(false);
                    }
                    DebugLog.debugLog(TAG, "onRead No send logs!!");
                }
            } else {
                // 送信ログなし判定のため、false値設定
                if (mAlogSendEndListner != null) {
                    mAlogSendEndListner.onSendResult(false);
                }
                DebugLog.debugLog(TAG, "onRead No send logs!!");
            }
        }
    }

    @Override
    public void onSendResult(final boolean ret) {
        DebugLog.debugLog(TAG, "start - onSendResult()");
        if (mAlogSendEndListner != null) {
            mAlogSendEndListner.onSendResult(ret);
        }
        DebugLog.debugLog(TAG, "end - onSendResult()");
    }

    private void clearUploadConnectionTimer() {
        // ログ送信接続待ちタイマ処理中断
        if ((mUploadConnectionTimer != null) && (mScheduleUploadConnectionTimer != null)) {
            // shutdownNow drops the delayed run if it has not fired yet; nulling both fields makes
            // a second call a no-op.
            mScheduleUploadConnectionTimer.shutdownNow();
            mScheduleUploadConnectionTimer = null;
            mUploadConnectionTimer = null;
            DebugLog.debugLog(TAG, "clearInstance - mUploadConnectionTimer");
        }
    }

    private void clearUploadSendTimer() {
        // ログ送信タイマ処理中断
        if ((mUploadSendTimer != null) && (mScheduleUploadSendTimer != null)) {
            mScheduleUploadSendTimer.shutdownNow();
            mScheduleUploadSendTimer = null;
            mUploadSendTimer = null;
            DebugLog.debugLog(TAG, "clearInstance - mUploadSendTimer");
        }
    }


    //送信ログ送信接続待ちタイマ
    private class UploadConnectionTimerTask implements Runnable {

        @Override
        public void run(){
            // Fires 10 s after scheduling unless uploadLog clears it after connecting, so it
            // bounds connection setup. It cancels the upload and stops the send timer, because the
            // cancellation path already reports failure.
            DebugLog.debugLog(TAG, "start - UploadConnectionTimerTask:run() thread name = " + Thread.currentThread().getName());

            // ログ送信中断
            mSendlogTask.cancel(true);

            //ログ送信タイマ終了
            clearUploadSendTimer();

            DebugLog.debugLog(TAG, "end - UploadConnectionTimerTask:run()");
        }
    }

    //送信ログ送信タイマ
    private class UploadSendTimerTask implements Runnable {

        @Override
        public void run(){
            // Fires after SEND_TIMEOUT unless sendResult clears it first; it bounds the whole
            // upload, including the file transfer.
            DebugLog.debugLog(TAG, "start - UploadSendTimerTask:run() thread name = " + Thread.currentThread().getName());

            // ログ送信中断
            mSendlogTask.cancel(true);

            DebugLog.debugLog(TAG, "end - UploadSendTimerTask:run()");
        }
    }

    //送信ログ送信タスク
    private class SendlogTask extends AsyncTask<String, Void, Integer> implements AlogLib.DeleteResultListener {

        /**
         * doInBackground returns one of these; onPostExecute maps SUCCESS to true and any other
         * value to false.
         */
        private static final int SUCCESS = 0;
        private static final int ERROR = -1;

        /** 送信ログデータ(CSV形式) */
        private String mSendLog = null;
        /**
         * Set in sendData and removed in sendResult, so the temporary directory lasts only for one
         * upload.
         */
        private String mTmpPath = null;

        private static final String TAG = "";
        /**
         * コンストラクタ
         *
         * @param sendLog 送信ログデータ
         */
        private SendlogTask(final String sendLog) {

            DebugLog.debugLog(TAG, "start - SendlogTask");

            mSendLog = sendLog;

            DebugLog.debugLog(TAG, "end - SendlogTask");
        }

        /* (非 Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {

            DebugLog.debugLog(TAG, "start - SendLogTask::onPreExcecute()");

            super.onPreExecute();

            DebugLog.debugLog(TAG, "無線ログデータ送信開始契機 - ");

            DebugLog.debugLog(TAG, "end - SendLogTask::onPreExcecute()");
        }

        /* (非 Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Integer doInBackground(String... params) {

            // The execute params are ignored; the data comes from the constructor.
            Integer ret = SUCCESS;

            DebugLog.debugLog(TAG, "start - sendlogTask: doInBackground(Stirng...)");

            ret = sendData();

            if (ret == SUCCESS) {

                DebugLog.debugLog(TAG, "!!!!! sent data successfly !!!!!!");
            }

            DebugLog.debugLog(TAG, "end - sendlogTask: doInBackground(Stirng...)");

            return ret;
        }

        @Override
        public void onDelete(final int result, final List<String> logidList) {
            // Reports true whatever the delete result code is, because the upload itself has
            // already succeeded by the time deletion is requested.
            DebugLog.debugLog(TAG, "start - onDelete()");

            if (mAlogSendEndListner != null) {
                mAlogSendEndListner.onSendResult(true);
            }

            DebugLog.debugLog(TAG, "end - onDelete()");
        }

        /**
         * ログ送信結果を通知する。
         *
         * @param blnRet true=成功、false=失敗
         */
        private void sendResult(boolean blnRet) {

            // Reached exactly once per task, from onPostExecute or from onCancelled, so timer
            // cleanup and directory removal happen on both paths.
            DebugLog.debugLog(TAG, "start - sendlogTask: sendResult(boolean) result=" + blnRet);

            // ログ送信接続待ち成功を確認するタイマ処理中断
            clearUploadConnectionTimer();

            //ログ送信タイマ中断
            clearUploadSendTimer();

            //tmpフォルダ削除
            UtilFile.removeDirectoryAndFile(mTmpPath);

            // Sent records are deleted only on success, so after a failure they stay in the table
            // and are sent again on the next run.
            if (blnRet) {
                //結果が成功の場合、送信済みログを削除する
                LogIOManager.getLogIOManager().delete(mContext, this, null, 2);
            } else {
                //結果が失敗の場合、リスナーに通知する
                if (mAlogSendEndListner != null) {
                    mAlogSendEndListner.onSendResult(false);
                }
            }

            DebugLog.debugLog(TAG, "end   - sendlogTask: sendResult(boolean)");
        }

        /* (非 Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Integer result) {

            DebugLog.debugLog(TAG, "start - sendlogTask: onPostExecute(Integer) result=" + result);

            // Runs only when the task was not cancelled.
            sendResult((result == SUCCESS));

            DebugLog.debugLog(TAG, "SendlogTask -> end result=" + result);
            DebugLog.debugLog(TAG, "" + result);

            DebugLog.debugLog(TAG, "end - sendlogTask: onPostExecute(Integer)");
        }

        /* (非 Javadoc)
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled() {

            DebugLog.debugLog(TAG, "start - sendlogTask::onCancelled()");

            // Every cancellation counts as failure, even one that comes after the server has
            // already accepted the file.
            sendResult(false);
            DebugLog.debugLog(TAG, "SendlogTask -> canceled");
            DebugLog.debugLog(TAG, "無線ログデータ送信完了契機 - ret=false");

            DebugLog.debugLog(TAG, "end - sendlogTask::onCancelled()");
        }

        /**
         * UUIDのハッシュ値を種として6桁の乱数文字列を生成する。
         *
         * @return ランダムな文字列(UUID取得失敗時は空文字)
         */
        private String getRandamLogSendName() {
            DebugLog.debugLog(TAG, "start - getRandamLogSendName()");

            // 一意なUUID値の取得
            UUID uuid;

            // Without a UUID no name can be built, and the empty return makes sendData fail.
            uuid = UtilSystem.getUuid();

            if (uuid == null) {
                DebugLog.debugLog(TAG, "end1 - getRandamLogSendName() ");
                return "";
            }

            // The int hash is widened to a long seed, so the same UUID always yields the same
            // suffix.
            long lngSeed = uuid.hashCode();
            Random objRandom = new Random(lngSeed);

            // nextInt(900000) gives 0 to 899999; adding 100000 gives 100000 to 999999, for example
            // 0 becomes "100000" and 899999 becomes "999999", which is always six digits.
            int intNum = objRandom.nextInt(LOG_SEND_FILENAME_RANDOM_MAX + 1) + LOG_SEND_FILENAME_BASE;

            DebugLog.debugLog(TAG, "getRandamLogSendName() ret=" + intNum);
            DebugLog.debugLog(TAG, "end - getRandamLogSendName()");

            return Integer.valueOf(intNum).toString();
        }

        /*
         * ログ送信に使用するテンポラリーディレクトリ直下に送信ログのCSVファイルを作成し、Zip化して送信する。
         */
        private int sendData() {
            DebugLog.debugLog(TAG, "start - sendData()");

	        /*	ログ送信ファイル命名規則*/
	        /*			"接頭辞[0(固定)_]"*/
	        /*			"ログデータ取得開始日時_"*/
	        /*			"サフィックス[6桁の乱数+.csv]"*/
            String tmpLogName = null;

            // 無線ログデータ取得開始日時の取得
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateForamt = new SimpleDateFormat("", Locale.JAPAN);
            // The formatted current time forms the middle part of the file name.
            String strLogTime = dateForamt.format(calendar.getTime());

            // サフィックス(6桁の乱数).csvの生成
            String strNum = getRandamLogSendName();
            // An empty suffix means the UUID was unavailable; no file is written in that case.
            if (strNum == null || strNum.equals("")) {

                DebugLog.debugLog(TAG, "Log File Name Error ");
                return ERROR;
            }

            //ログ送信ファイル名(拡張子なし)の指定(Zipファイル名と一致)
            tmpLogName = SEND_LOG_OS_IDENTIFIER + strLogTime + "_" + strNum;

            //tmpフォルダパスの生成
            mTmpPath = UtilFile.getLocalSendDir(mContext);

            //tmpファイルパスの生成
            String strPath = mTmpPath + "/" + tmpLogName + ".csv";

            //Zipファイル名(拡張子つき)の指定
            String strZipName = tmpLogName + ".zip";

            //tmpフォルダ生成
            File tmpDirFile = new File(mTmpPath);
            // mkdir returns false if the directory already exists or its parent is missing;
            // sendResult removes the directory after each attempt so the next run can create it
            // again.
            if(tmpDirFile.mkdir() == false){
                DebugLog.debugLog(TAG, "");
                return ERROR;
            }

            File tmpFile = new File(strPath);
            FileOutputStream fos = null;
            OutputStreamWriter osw = null;
            BufferedWriter bw = null;

            try {
                // false means overwrite, so a file left over with the same name is replaced.
                fos = new FileOutputStream(tmpFile, false);
                osw = new OutputStreamWriter(fos, "UTF-8");
                bw = new BufferedWriter(osw);

                bw.write(mSendLog);
                bw.flush();
            } catch (FileNotFoundException e) {
                DebugLog.debugLog(TAG, "end1 - sendData() FileNotFoundException");
                return ERROR;
            } catch (UnsupportedEncodingException e) {
                DebugLog.debugLog(TAG, "end1 - sendData() UnsupportedEncodingException");
                return ERROR;
            } catch (IOException e) {
                DebugLog.debugLog(TAG, "end1 - sendData() IOException");
                return ERROR;
            } finally {
                // Closes the outermost writer first; each close has its own try so that one
                // failure does not skip the others.
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        DebugLog.debugLog(TAG, "end2 - sendData() IOException");
                    }
                }
                if (osw != null) {
                    try {
                        osw.close();
                    } catch (IOException e) {
                        DebugLog.debugLog(TAG, "end3 - sendData() IOException");
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        DebugLog.debugLog(TAG, "end4 - sendData() IOException");
                    }
                }
            }

            //Zipファイルの生成
            String[] tmpPath = new String[1];
            tmpPath[0] = strPath;
            String[] tmpFileName = new String[1];
            tmpFileName[0] = tmpLogName + ".csv";
            // Single-entry arrays: the CSV path and its name inside the archive; a null return
            // means zipping failed.
            String zipUri = UtilFile.makeZipFile(mContext, tmpPath, tmpFileName, strZipName, mTmpPath);
            if (zipUri == null) {
                DebugLog.debugLog(TAG, "end5 - sendData()");
                return ERROR;
            }

            //ログ送信をテストする場合はこのブロックを有効にする
            if (UtilConstants.mDebugOutputSendLog) {
                // Debug only: copies the zip and the CSV to an external directory for inspection.
                UtilFile.copyFile(zipUri, UtilConstants.DEBUG_EXTERNAL_DIRECTORY + "/" + strZipName);
                UtilFile.copyFile(strPath, UtilConstants.DEBUG_EXTERNAL_DIRECTORY + "/" + tmpLogName + ".csv");
            }

            //タイマ処理生成
            mUploadConnectionTimer = new UploadConnectionTimerTask();
            mScheduleUploadConnectionTimer = Executors.newSingleThreadScheduledExecutor();
            // Started just before the upload, so the timeouts measure only network time, not file
            // preparation.
            mScheduleUploadConnectionTimer.schedule(mUploadConnectionTimer, 10000, TimeUnit.MILLISECONDS);

            mUploadSendTimer = new UploadSendTimerTask();
            mScheduleUploadSendTimer = Executors.newSingleThreadScheduledExecutor();
            mScheduleUploadSendTimer.schedule(mUploadSendTimer, SEND_TIMEOUT, TimeUnit.MILLISECONDS);

            //無線ログデータのWebサーバ送信
            int ret = uploadLog(zipUri, strZipName);

            // The ERROR or SUCCESS from uploadLog becomes the task result.
            DebugLog.debugLog(TAG, "end - sendData()");
            return ret;
        }

        /**
         * アップロードする。
         *
         * @param path_zip  アップロードするファイルパス
         * @param fileName  アップロード先のファイル名
         * @return 0=成功、-1=失敗
         */
        private int uploadLog(final String path_zip, final String fileName) {
            String raw_urlString = null;

            DebugLog.debugLog(TAG, "start - uploadLog(String, String)");

            //送信先URLの取得
            raw_urlString = getDecServerInfo();
            // A null from decoding stops the upload before any connection is opened.
            if (raw_urlString == null) {
                DebugLog.debugLog(TAG, "end1 - DownloadFileTask::download()");
                return ERROR;
            }

            URL url = null;
            try {
                //サーバーへファイル送信
                raw_urlString = raw_urlString + ("" + "/") + fileName;
                // The URL is the decoded base plus "/" plus the zip file name, so each upload goes
                // to its own name under the base.
                url = new URL(raw_urlString);
            } catch (MalformedURLException e) {
                DebugLog.exceptionInformation(TAG, e);
                DebugLog.errorLog(TAG, "end2 - DownloadFileTask::download()");
                return ERROR;
            }

            HttpsURLConnection connection = null;
            try {
                // The cast requires the decoded base to be an https URL.
                connection = (HttpsURLConnection) url.openConnection();  //URLへ接続(HTTPS)
                connection.setConnectTimeout(CONNECT_TIMEOUT);   //Connection timeout値
                connection.setReadTimeout(SEND_TIMEOUT);         //Read timeout値
                connection.setRequestProperty("Translate", "");             //Translateヘッダ追加
                connection.setRequestProperty("Content-Encoding", "zip");   //接続ヘッダにzipファイルを指定

                connection.setDoOutput(true);                               //Outputを指定
                connection.setRequestMethod("PUT");                         //PUT指定
                // Chunk length 0 selects the default chunk size, so the body streams without a
                // Content-Length.
                connection.setChunkedStreamingMode(0);                 //チャンクモードに設定

                String auth_username = getDecUserName();
                String auth_pass = getDecPassword();
                // A null user name or password, from a failed decode, fails the upload before
                // connect.
                if ((auth_username == null) || (auth_pass == null)) {
                    DebugLog.errorLog(TAG, "end3 - getConnection(String)");
                    return ERROR;
                }

                //接続ヘッダに認証情報を指定
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((auth_username + ":" + auth_pass).getBytes("UTF-8"), Base64.NO_WRAP));

                // After this point the connection timer is still running and may already have
                // cancelled the task.
                connection.connect();

                DebugLog.debugLog(TAG, "connection complete!");
            } catch (IOException e) {
                DebugLog.exceptionInformation(TAG, e);
                DebugLog.errorLog(TAG, "end3 - DownloadFileTask::download()");
                return ERROR;
            }

            // Checked after connecting: if a timer has cancelled the task, stop here; otherwise
            // the connection timer is cleared, leaving only the send timer to bound the transfer.
            if (isCancelled()) {
                DebugLog.errorLog(TAG, "end4 - DownloadFileTask::download()");
                return ERROR;
            }

            //タイマの処理をストップさせる
            clearUploadConnectionTimer();

            FileInputStream fis = null;
            OutputStream outStream = null;
            try {
                //送信処理
                try {
                    outStream = connection.getOutputStream();

                    fis = new FileInputStream(path_zip);

                    // Copies the zip 4096 bytes at a time until read returns -1.
                    byte[] buffer = new byte[4096];

                    int size;

                    while (true) {
                        size = fis.read(buffer);
                        if (size == -1) {
                            break;
                        }
                        outStream.write(buffer, 0, size);
                    }
                    outStream.flush();

				    /*  サーバーからのレスポンスコードを取得する	*/
                    int responseCode = connection.getResponseCode();
                    DebugLog.debugLog(TAG, "responseCode = " + responseCode);

                    // Any status of 300 or above, including redirects, counts as failure; lower
                    // codes count as success.
                    if (responseCode >= 300) {
                        DebugLog.debugLog(TAG, "responseCode error!");
                        DebugLog.errorLog(TAG, "end5 - DownloadFileTask::download()");
                        return ERROR;
                    }

                } catch (IOException e) {
                    DebugLog.exceptionInformation(TAG, e);
                    DebugLog.errorLog(TAG, "end6 - DownloadFileTask::download()");
                    return ERROR;
                }

            } finally {
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                    // Runs on success and on every failure inside the send block, releasing the
                    // connection.
                    connection.disconnect();
                } catch (IOException e) {
                    DebugLog.exceptionInformation(TAG, e);
                    DebugLog.errorLog(TAG, "end7 - DownloadFileTask::download()");
                }
            }
            // A cancellation during the transfer turns even a completed upload into ERROR.
            if (isCancelled()) {
                DebugLog.errorLog(TAG, "end8 - DownloadFileTask::download()");
                return ERROR;
            }

            DebugLog.debugLog(TAG, "end - uploadLog(String, String)");
            return SUCCESS;
        }

        /**
         * 暗号化したURL情報を復号化して返却する。
         *
         * @return URL文字列
         */
        private String getDecServerInfo() {
            DebugLog.debugLog(TAG, "start - getDecServerInfo");

            String strDecData;

            byte[] iv = {};
            byte[] encryption = {};
            byte[] key;

            //暗号化用のKey
            String strKeyTmp = "COMMON_KEY_PLACEHOLDER";

            // Keyのハッシュ値を生成する
            MessageDigest objMsgDigest;
            try {
                objMsgDigest = MessageDigest.getInstance("");
            } catch (NoSuchAlgorithmException e) {
                DebugLog.errorLog(TAG, "NoSuchAlgorithmException", e);
                return null;
            }
            try {
                objMsgDigest.update(strKeyTmp.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
                return null;
            }

            // The digest of the key string, not the string itself, is used as the decryption key.
            key = objMsgDigest.digest();

            // 暗号化データを復号する
            byte[] strRet = UtilEncryption.decrypt(iv, key, encryption);
            try {
                // Decrypted bytes are read as UTF-8; a null from decrypt is not handled here.
                strDecData = new String(strRet, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
                return null;
            }

            // The debug flag chooses which folder suffix is appended to the decoded base URL.
            if (UtilConstants.mDebugSendLog) {
                strDecData += "test";
            } else {
                strDecData += UtilConstants.LOG_SEND_FOLDER;
            }

            DebugLog.debugLog(TAG, "end - getDecServerInfo");

            return strDecData;
        }

        /**
         * 暗号化したユーザ情報を復号化して返却する。
         *
         * @return ユーザ名文字列
         */
        private String getDecUserName() {
            DebugLog.debugLog(TAG, "start - getDecUserName");

            String strDecData = null;

            byte[] iv = {};
            byte[] encryption = {};
            byte[] key;

            //暗号化用のKey
            String strKeyTmp = "COMMON_KEY_PLACEHOLDER";

            // Keyのハッシュ値を生成する
            MessageDigest objMsgDigest = null;
            try {
                objMsgDigest = MessageDigest.getInstance("");
            } catch (NoSuchAlgorithmException e) {
                DebugLog.errorLog(TAG, "NoSuchAlgorithmException", e);
                return null;
            }
            try {
                objMsgDigest.update(strKeyTmp.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
                return null;
            }

            // Same key derivation as getDecServerInfo; only the encrypted input differs.
            key = objMsgDigest.digest();

            // 暗号化データを復号する
            byte[] strRet = UtilEncryption.decrypt(iv, key, encryption);
            try {
                // Unlike getDecServerInfo, an encoding failure leaves null and returns it, which
                // uploadLog treats as failure.
                strDecData = new String(strRet, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
            }
            DebugLog.debugLog(TAG, "end - getDecUserName");

            return strDecData;
        }

        /**
         * 暗号化したパスワード情報を復号化して返却する。
         *
         * @return パスワード文字列
         */
        private String getDecPassword() {
            DebugLog.debugLog(TAG, "start - getDecPassword");

            String strDecData = null;

            byte[] iv = {};
            byte[] encryption = {};
            byte[] key;

            //暗号化用のKey
            String strKeyTmp = "COMMON_KEY_PLACEHOLDER";

            // Keyのハッシュ値を生成する
            MessageDigest objMsgDigest = null;
            try {
                objMsgDigest = MessageDigest.getInstance("");
            } catch (NoSuchAlgorithmException e) {
                DebugLog.errorLog(TAG, "NoSuchAlgorithmException", e);
                return null;
            }
            try {
                objMsgDigest.update(strKeyTmp.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
                return null;
            }

            // Same derivation as the other two decoders.
            key = objMsgDigest.digest();

            // 暗号化データを復号する
            byte[] strRet = UtilEncryption.decrypt(iv, key, encryption);
            try {
                // A null result on encoding failure makes uploadLog return ERROR before
                // connecting.
                strDecData = new String(strRet, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
            }
            DebugLog.debugLog(TAG, "end - getDecPassword");

            return strDecData;
        }
    }
}
