/*
 * Runs HTTP requests on a single-thread executor and blocks each caller until its result is ready,
 * so requests from different threads execute one at a time. Each request checks connectivity,
 * delegates to a new HttpRequester, and copies that requester's server time into the shared
 * singleton. The static lock guards both the singleton and the replacement of the executor after
 * shutdownExecutor.
 */
package jp.evvetro.android.network;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.NetworkUtil;

import org.json.JSONObject;

public final class NetworkManager {

    private final static Object lock = new Object();
    private Context context;
    /**
     * Written on the executor thread and read by callers without synchronization.
     */
    private long serverTime = 0;

    private static NetworkManager instance;

    private static ExecutorService executor = null;

    private NetworkManager(final Context context) {
        this.context = context;
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Each call replaces the stored Context with the one passed in, so the latest caller's Context
     * is used by later requests.
     */
    public static NetworkManager getInstance(final Context context) {
        synchronized (lock) {
            if (null == instance) {
                instance = new NetworkManager(context);
            } else {
                instance.context = context;
            }
            return instance;
        }
    }

    /**
     * shutdownNow also interrupts a running request; the next request call creates a fresh pool.
     */
    public static void shutdownExecutor() {
        executor.shutdown();
        executor.shutdownNow();
    }

    public final long getServerTime() {
        return serverTime;
    }

    /**
     * A null jsonObjects selects GET; any non-null list, even an empty one, selects POST. Returns
     * "" on any failure.
     */
    public final String request(final ArrayList<Pair<String, String>> requestHeaders,
                          final ArrayList<String> jsonObjects,
                          final String url,
                          final String filterKey) {
        // 未生成またはシャットダウン済みの場合は生成し直す
        final ExecutorService current;
        synchronized (lock) {
            if(executor == null || executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(1);
            }
            current = executor;
        }

        final Future<String> future = current.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {

                return doRequest();
            }

            private String doRequest() {
                String result = "";
                try {
                    // Offline, no request is made and the caller gets status_code as the string
                    // "10001" rather than a number.
                    if (!NetworkUtil.isNetworkConnected(context)) {
                        final JSONObject jsonResult = new JSONObject();
                        jsonResult.put("status_code", "10001");
                        jsonResult.put("message", "network is disconnected");
                        result = jsonResult.toString();
                    } else {
                        final HttpRequester httpRequester = new HttpRequester();
                        if (null == jsonObjects) {
                            result = httpRequester.get(context, requestHeaders, url, filterKey);
                        } else {
                            result = httpRequester.post2(context, jsonObjects, url);
                        }

                        // Overwritten after each attempt that returns normally, with 0 when that
                        // response gave no usable Date header.
                        serverTime = httpRequester.getServerTime();
                        String logText = "[PPNetworkManager] requestWithURL serverTime:" + serverTime
                                + " serverdate:" + DateUtil.formatNow("yyyy/MM/dd HH:mm:ss");

                    }
                } catch (final Exception e) {
                    // Exceptions from HttpRequester, including IOExceptions, end here and leave
                    // result as "".
                    String errorText = "[PPNetworkManager][Future] : ";
                    errorText += e.getMessage();
                }
                return result;
            }
        });

        String result = "";

        try {
            // Blocks the calling thread until the worker finishes this request and any queued
            // before it.
            result = future.get();
        } catch (final InterruptedException | ExecutionException e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        } catch (final Exception e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        }
        return result;
    }

}
