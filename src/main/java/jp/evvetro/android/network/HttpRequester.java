/*
 * Performs one blocking HTTP GET or JSON POST with OkHttp and returns the response body as a
 * string. A successful response also updates serverTime from its Date header and, for GETs given a
 * filterKey, stores its Last-Modified time in LogsPreferences. Non-2xx responses become a small
 * JSON string with the status code and message instead of an exception. get and post2 both funnel
 * into executeRequest, and callers read getServerTime from the same instance afterwards.
 */
package jp.evvetro.android.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import jp.evvetro.android.util.EventQueue;
import jp.evvetro.android.storage.LogsPreferences;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP GET/POSTリクエストを担当するクラス。
 * OkHttpを使用したネットワーク通信とサーバー時刻の取得を行う。
 */
public final class HttpRequester {

    /** サーバーから取得した時刻（UNIX時間） */
    private long serverTime = 0;

    /**
     * Any requestType other than "GET" (case ignored) is sent as a POST. Returns "" when the host
     * cannot be resolved or when a JSON or other non-IO exception occurs before the result is set;
     * other IOExceptions propagate to the caller.
     */
    private String executeRequest(final Context context, final ArrayList<Pair<String, String>> requestHeaders, final ArrayList<String> jsonStrings, final String requestURLStr, final String requestType, final String filterKey) throws IOException {
        String resultString = "";

        final OkHttpClient httpClient;
        final Request request;
        Response response = null;
        try {
            final URL requestURL = new URL(requestURLStr);
            // A new client is built for each call, with 60-second connect and read timeouts.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60000, TimeUnit.MILLISECONDS)
                    .readTimeout(60000, TimeUnit.MILLISECONDS).
                            build();
            if(requestType.equalsIgnoreCase("GET")) {
                final Request.Builder requestBuilder = new Request.Builder();
                if (null != requestHeaders) {
                    for (final Pair<String, String> headerPair : requestHeaders) {
                        final String header = headerPair.first;
                        final String value = headerPair.second;
                        // Caller header values are trimmed before being added.
                        requestBuilder.addHeader(header, value.trim());
                    }
                }

                // Shared headers from EventQueue are added on both paths, after any caller
                // headers.
                EventQueue.applyHeaders(context, requestBuilder);
                request = requestBuilder.url(requestURL).build();
                final Call call = httpClient.newCall(request);
                response = call.execute();
            } else {
                RequestBody body = null;

                final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                // 複数指定された場合は最後の要素を本文とする
                if (null != jsonStrings) {
                    // Each string replaces the previous body, so with ["{a}","{b}"] only "{b}" is
                    // sent.
                    for (final String jsonString : jsonStrings) {
                        body = RequestBody.create(JSON, jsonString);
                    }
                }

                final Request.Builder requestBuilder = new Request.Builder();
                EventQueue.applyHeaders(context, requestBuilder);
                request = requestBuilder.url(requestURL).post(body).build();
                final Call call = httpClient.newCall(request);
                response = call.execute();
            }

            if (response.isSuccessful()) {
                final Headers headers = response.headers();
                final String serverDateStr = headers.get("date");
                long serverDate = 0;
                if (null != serverDateStr) {
                    try {
                        // Date.parse returns epoch milliseconds; an unparsable header leaves
                        // serverDate at 0.
                        serverDate = Date.parse(serverDateStr);
                    } catch (IllegalArgumentException e) {
                        e.getMessage();
                    }
                }
                // Only a positive time replaces serverTime, so a missing or unparsable header
                // keeps the previous value.
                if (0 < serverDate) {
                    this.serverTime = serverDate;
                }
                final InputStream inputStream = response.body().byteStream();
                BufferedReader bufferedReader = null;
                // Only GET bodies from URLs containing ".json.gz" are gunzipped; every body is
                // decoded as UTF-8.
                if (request.method().equalsIgnoreCase("GET")) {
                    // URLから文字列取得対応として圧縮対応 アクセス指定が.json.gzの場合解凍させる
                    if (requestURLStr.contains(".json.gz")) {
                        final InputStreamReader streamReader = new InputStreamReader(new GZIPInputStream(inputStream),
                                "utf-8");
                        bufferedReader = new BufferedReader(streamReader);
                    } else {
                        final InputStreamReader streamReader = new InputStreamReader(inputStream,
                                "utf-8");
                        bufferedReader = new BufferedReader(streamReader);
                    }
                } else {
                    final InputStreamReader streamReader = new InputStreamReader(inputStream,
                            "utf-8");
                    bufferedReader = new BufferedReader(streamReader);
                }
                final StringBuffer responseStringBuffer = new StringBuffer();
                String line;
                // readLine drops line terminators, so a body "a\nb" comes back as "ab".
                while ((line = bufferedReader.readLine()) != null) {
                    responseStringBuffer.append(line);
                }
                resultString = responseStringBuffer.toString();

                // With a filterKey, a Last-Modified header is stored under that key after the
                // body has been read.
                if (!TextUtils.isEmpty(filterKey) && null != headers.get("last-modified")) {
                    // If this header cannot be parsed, Date.parse throws, the body already read is
                    // still returned, and no stamp is stored.
                    final String lastModified = headers.get("last-modified");
                    final long modified = Date.parse(lastModified);
                    LogsPreferences.putLogStamp(context, filterKey, modified);
                }

            } else {
                // Example: a 404 with reason "Not Found" yields {"status_code":404,"message":"Not
                // Found"}; a null message becomes "".
                final JSONObject jsonResult = new JSONObject();
                jsonResult.put("status_code", response.code());
                if (response.message() != null) {
                    jsonResult.put("message", response.message());
                } else {
                    jsonResult.put("message", "");
                }
                resultString = jsonResult.toString();
            }
        } catch (UnknownHostException e) {
            // UnknownHostException is an IOException, so it is caught before the rethrow below and
            // yields "" instead.
            e.getMessage();
        } catch (IOException e) {
            throw e;
        } catch (JSONException e) {
        } catch (Exception e) {
        } finally {
            // The response is closed on every path, releasing its connection; errors while closing
            // are ignored.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        return resultString;
    }

    /**
     * サーバーから取得した時刻(UNIX時間)を取り出す
     *
     * @return long サーバー時刻
     */
    public final long getServerTime() {
        return this.serverTime;
    }

    /**
     * Sends without caller headers and without Last-Modified tracking.
     */
    public final String post2(final Context context, final ArrayList<String> jsonStrings, final String requestURLStr) throws IOException {
        return executeRequest(context, null, jsonStrings, requestURLStr, "POST", null);
    }

    /**
     * A non-empty filterKey makes a successful response's Last-Modified time be stored under that
     * key.
     */
    public final String get(final Context context, final ArrayList<Pair<String, String>> requestHeaders, final String requestURLStr, final String filterKey) throws IOException {
        return executeRequest(context, requestHeaders, null, requestURLStr, "GET", filterKey);
    }

}
