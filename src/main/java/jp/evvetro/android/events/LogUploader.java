/*
 * Sends stored log entries to the server in batches. uploadLogs joins entry contents into text
 * bodies of just over 100 KiB each and posts them one by one through postLog. After each
 * successful batch it deletes that batch's rows, from RecordStore for "ppm2_error" and from
 * EventStore otherwise. It stops at the first failed post. The returned UploadResult lists the
 * sent ids, the failed batch's ids and a "true" or "false" status, and debug builds also record
 * size history in LogsPreferences.
 */
package jp.evvetro.android.events;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.store.EventStore;
import jp.evvetro.android.store.RecordStore;
import jp.evvetro.android.db.entity.LogEntity;
import jp.evvetro.android.util.EventQueue;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.LogsPreferences;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * ログアップローダー
 */
public final class LogUploader {

    /** URLのホスト名を組み立てる際に使います。 */
    private static final String CP_API_HOST_PRODUCTION = "r.service.example";
    /** URLのホスト名を組み立てる際に使います。 */
    private static final String CP_API_HOST_DEBUG = "r.dev.service.example";
    /** URLのホスト名を組み立てる際に使います。 */
    private static final String CP_API_HOST_STAGING = "staging-r.service.example";

    /** ビルド構成 */
    private static final String BUILD_FLAVOR = "PRO";

    /** 1回の送信にまとめるログの最大サイズ */
    private static final long MAX_LOG_SIZE_LIMIT = 100 * 1024;


    /**
     * 蓄積されたログを送信する
     *
     * @param context コンテキスト
     * @param logs ログ一覧
     * @param logType ログ種別
     * @return 送信結果。ログが空の場合はnullを返す
     */
    @SuppressWarnings({"PMD.AvoidThrowingNullPointerException"})
    public static UploadResult uploadLogs(final Context context,
                                          final List<LogEntity> logs,
                                          final String logType)
            throws IOException, NullPointerException {

        // Holds the outcome of the most recent post. It stays false when no batch is posted.
        boolean result = false;
        List<List<Long>> savedList = new ArrayList<>();

        // An empty list returns null with nothing sent or deleted. A null list throws
        // NullPointerException here.
        if (logs.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        List<String> postLog = new ArrayList<>();
        List<Long> idList = new ArrayList<>();

        for (LogEntity el : logs) {
            idList.add(el.id);
            String log = el.content;
            // The first character of each entry is dropped before it is joined, with one line per
            // entry. An entry with null or empty content adds no text, but its id still joins the
            // batch and is deleted with it.
            if (log != null && log.length() > 0) {
                sb.append(log.substring(1));
                sb.append("\n");
            }
            // The size is checked after appending, so a batch closes on the entry that pushes it
            // past 102400 characters. For example, 102300 + 500 gives a 102800-character body. The
            // limit counts characters, not bytes.
            if (MAX_LOG_SIZE_LIMIT < sb.length()) {
                postLog.add(sb.toString());
                savedList.add(idList);
                idList = new ArrayList<>();
                sb = new StringBuilder();
            }
        }

        // The leftover entries form the last batch only if they added text. When every trailing
        // entry is empty, their ids land in no batch and in neither result list.
        if (sb.length() > 0 && idList.size() > 0) {
            postLog.add(sb.toString());
            savedList.add(idList);
        }

        List<Long> sendIdList = new ArrayList<>();
        List<Long> failIdList = new ArrayList<>();
        int deleteSize = 0;

        // Batches are posted in order. On the first failure, only that batch's ids go to
        // failIdList and the loop ends, so later batches are neither sent nor listed as failed.
        for (int i = 0; i < postLog.size(); i++) {
            String log = postLog.get(i);
            result = postLog(context, log);
            if (!result) {
                failIdList.addAll(savedList.get(i));
                break;
            }

            List<Long> savedTmpList = savedList.get(i);
            sendIdList.addAll(savedTmpList);
            deleteSize += log.length();

            // Rows are deleted right after their own batch succeeds. Earlier batches stay deleted
            // even if a later batch fails.
            if ("ppm2_error".equals(logType)) {
                for (long s : savedTmpList) {
                    RecordStore.deleteByRowId(context, s);
                }
            } else {
                for (long s : savedTmpList) {
                    EventStore.deleteEvent(context, s);
                }
            }

            // Per-batch history is written only when the logs were split into more than one batch.
            if (SdkFlags.isDebugSendLogHistory(context) && 1 < postLog.size()) {
                LogsPreferences.addSendLogSizeHistory(context, log.length(), 0, logType, false, false, true);
            }
        }

        if (SdkFlags.isDebugSendLogHistory(context)) {
            int logsLength = 0;
            for (String log : postLog) {
                logsLength += log.length();
            }

            // Records sent characters, unsent characters and a failure flag.
            LogsPreferences.addSendLogSizeHistory(context, deleteSize, logsLength - deleteSize, logType, !result, false, false);
        }

        String status = result ? "true" : "false";
        return new UploadResult(sendIdList, failIdList, status);
    }


    /**
     * ログをポストする。
     * @param context コンテキスト
     * @param log 保存ログ
     * @return 送信に成功した場合はtrue
     */
    private static boolean postLog(final Context context, final String log) {
        // Each call builds a new client with 65-second connect and read timeouts.
        Response response = null;
        try {
            // The target is always the "ppm2_log" path, whatever logType the caller passed.
            URL url = new URL(getPostHostAddress("ppm2_log"));
            //送信タイムアウト時間を65秒とする。
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(65, TimeUnit.SECONDS)
                    .readTimeout(65, TimeUnit.SECONDS).build();

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody requestBody = RequestBody.create(mediaType, log);

            Request.Builder builder = new Request.Builder();
            EventQueue.applyHeaders(context, builder);
            response = client.newCall(builder.url(url).post(requestBody).build()).execute();

            // OkHttp counts only 2xx status codes as successful.
            return response.isSuccessful();

        } catch (UnknownHostException uhe) {
            uhe.getMessage();
        } catch (IOException ioe) {
            ioe.getMessage();
        } catch (Exception es) {
            // 何もしない
        } finally {
            // The response is closed in every case, including after a successful return.
            if (null != response) {
                try {
                    response.close();
                } catch (Exception fe) {
                    fe.getMessage();
                }
            }
        }
        return false;
    }

    /**
     * APIへのアクセス用URLを返す。
     * この値はビルド構成ごとに可変とする
     *
     * @param type アクセスしたいAPIのアプリタイプ
     * @return https://APIホスト/type/
     */
    private static String getPostHostAddress(final String type) {

        // BUILD_FLAVOR is "PRO", which maps to 2. The second switch sends 2 to its default branch,
        // so the production host is chosen.
        int flavor;
        switch (BUILD_FLAVOR) {
            case "PRO" :
                flavor = 2;
                break;
            default:
                flavor = -1;
                break;
        }

        String host;
        switch (flavor) {
            case 0 :
                host = CP_API_HOST_DEBUG;
                break;
            case 1 :
                host = CP_API_HOST_STAGING;
                break;
            default:
                host = CP_API_HOST_PRODUCTION;
                break;
        }

        //組み立て
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(host);
        sb.append("/");
        sb.append(type);
        sb.append("/");

        return sb.toString();
    }
}
