/*
 * Runs HTTP log requests one at a time on a single-thread executor and blocks the caller until
 * each finishes. getInstance keeps one shared instance and refreshes its context on every call.
 * sendRequest submits a task that returns a JSON error when there is no network, or "REQUEST_OK"
 * or "REQUEST_NG" from RequestTask.send. Interruption or a task failure is reported through
 * EventSender and yields "".
 */
package jp.evvetro.android.events;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.tasks.RequestTask;
import jp.evvetro.android.util.NetworkUtil;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.LogsPreferences;

/**
 * コンストラクタに渡されたcontextを利用してHTTPリクエストを投げて、その結果の文字列を返すクラス
 */
public final class RequestExecutor {
    /**
     * コンテキスト
     */
    public Context context;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    private RequestExecutor(Context context) {
        // The pool is stored in a static field, so the instance and the class share one worker
        // thread.
        this.context = context;
        // スレッドプール初期化
        executor = Executors.newFixedThreadPool(1);
    }

    /** インスタンス */
    private static RequestExecutor instance = null;

    /** ロックオブジェクト */
    private static Object lock = new Object();

    /**
     * RequestExecutorのインスタンスを返す
     *
     * @param context コンテキスト
     */
    public static RequestExecutor getInstance(final Context context) {
        // The lock makes only one instance get created. Each later call replaces its context with
        // the newest one, and a queued task reads whichever context is current when it runs.
        synchronized (lock) {

            if (instance == null) {
                instance = new RequestExecutor(context);
            } else {
                instance.context = context;
            }
            return instance;
        }
    }

    /** エグゼキュータ */
    private static ExecutorService executor = null;


    /**
     * 引数とパラメータを元にHTTPリクエストを発行する
     *
     * @param logType ログタイプ
     */
    public final String sendRequest(String logType) {
        // A time of -1 means no particular send time, with no sendId.
        return sendRequest(logType, -1L, null);
    }


    /**
     * 引数とパラメータを元にHTTPリクエストを発行する
     *
     * @param logType ログタイプ
     * @param time 送信したい時間
     * @param sendId sendId
     */
    public final String sendRequest(final String logType, final long time, final String sendId) {

        // The pool is recreated if it is missing or shut down, so sendRequest keeps working after
        // a shutdown.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }

        Future<String> future = executor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {

                // When offline, the task returns a JSON error with status_code "10001" and
                // RequestTask is never created.
                if (!NetworkUtil.isNetworkConnected(context)) {
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("status_code", "10001");
                    errorJson.put("message", "network is disconnected");

                    // 接続されていない場合は処理を抜ける
                    String result = errorJson.toString();

                    if (SdkFlags.isDebugSendLogHistory(context)) {
                        LogsPreferences.addSendLogSizeHistory(context, 0, 0, logType, true, true, false);
                    }

                    return result;
                } else {
                    RequestTask requestTask = new RequestTask();
                    long sendTime = time;
                    long requestTime;
                    String requestSendId;
                    // A time of zero or more passes both time and sendId through. A negative time
                    // sends -1 and drops sendId, so time -5 with sendId "a" sends -1 and null.
                    if (0L <= sendTime) {
                        requestTime = sendTime;
                        requestSendId = sendId;
                    } else {
                        requestTime = -1L;
                        requestSendId = null;
                    }
                    String response = requestTask.send(context, logType, requestTime, requestSendId)
                            ? "REQUEST_OK" : "REQUEST_NG";
                    return response;
                }
            }
        });

        try {
            // Blocks until the task ends. With one worker thread, requests from all callers run
            // strictly in submission order.
            return future.get();
        } catch (InterruptedException ie) {
            new StringBuilder("InterruptedException").append(ie.getMessage());
            // Interruption, task exceptions and anything else are reported through EventSender
            // before falling through to the empty-string result.
            EventSender.reportMessageDetail(context, ExceptionWrapper.wrap(ie), null);
        } catch (ExecutionException ee) {
            new StringBuilder("ExecutionException").append(ee.getMessage());
            EventSender.reportMessageDetail(context, ExceptionWrapper.wrap(ee), null);
        } catch (Exception e) {
            EventSender.reportMessageDetail(context, ExceptionWrapper.wrap(e), null);
        }

        // An empty string means the outcome is unknown, which differs from both "REQUEST_NG" and
        // the offline JSON.
        return "";
    }
}
