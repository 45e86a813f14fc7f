/*
 * Keeps the scheduled log-send jobs as one JSON array under
 * "pp_schedule"/"pp_send_log_job_id_list". Each element holds jobID, logType and sendTime. One
 * method appends an element, another rewrites the array without a given id, and two readers return
 * either the ids alone or full AdjustmentLogEntry objects. The public methods are synchronized on
 * the class, so one read-modify-write cannot interleave with another. Parse failures are caught:
 * writers leave the stored array unchanged, and readers return whatever they built before the
 * failure.
 */
package jp.evvetro.android.storage;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.events.AdjustmentLogEntry;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchedulePreferences {

    /**
     * ログ送信JobIDリストを取得する.
     *
     * @param context コンテキスト
     * @return 送信ジョブID
     */
    public static synchronized List<Integer> getSendLogJobIds(final Context context) {
        // The list keeps the stored order and any duplicate ids.
        final List<Integer> result = new ArrayList<Integer>();
        try {
            JSONArray list;
            final String json = getSendLogJobIdListJson(context);
            if (!TextUtils.isEmpty(json)) {
                list = new JSONArray(json);
            } else {
                list = new JSONArray();
            }
            for (int i = 0; i < list.length(); i++) {
                final JSONObject jobObj = list.getJSONObject(i);
                // optInt yields 0 when "jobID" is missing or not numeric.
                result.add(jobObj.optInt("jobID"));
            }
        } catch (Exception e) {
            // A failure partway through leaves the entries read so far in the result. Unparsable
            // JSON gives an empty list.
            e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * JobIDリストから指定したJobIDを削除する
     * @param context コンテキスト
     * @param jobId ジョブID
     */
    public static synchronized void removeSendLogJobId(final Context context, final int jobId){
        try {
            final String json = getSendLogJobIdListJson(context);
            // With nothing stored there is nothing to remove, and no write happens.
            if (!TextUtils.isEmpty(json)) {
                final JSONArray list = new JSONArray(json);
                final JSONArray newList = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    final JSONObject jobObj = list.getJSONObject(i);
                    // Every entry with the id is dropped, not just the first. Entries without
                    // "jobID" read as 0, so removing id 0 drops them too.
                    if (jobId != jobObj.optInt("jobID")) {
                        newList.put(jobObj);
                    }
                }
                // The array is rewritten even when no entry matched.
                PreferenceUtils.putString(
                        context,
                        "pp_schedule",
                        "pp_send_log_job_id_list",
                        newList.toString());
            }
        } catch (Exception e) {
            // JSONエラー
            e.getLocalizedMessage();
        }
    }

    /**
     * ログ送信指定時刻をリストへ追加する.
     *
     * @param context コンテキスト
     * @param jobId ジョブID
     * @param time 送信時刻
     * @param type ログタイプ
     */
    public static synchronized void addSendLogJob(final Context context, final int jobId, final long time,
                                                  final String type) {
        // There is no duplicate check. Adding an id twice stores two entries, and one
        // removeSendLogJobId call later removes both.
        final JSONObject obj = new JSONObject();
        try {
            JSONArray list;
            final String json = getSendLogJobIdListJson(context);
            if (!TextUtils.isEmpty(json)) {
                list = new JSONArray(json);
            } else {
                list = new JSONArray();
            }

            obj.put("jobID", jobId);
            obj.put("logType", type);
            obj.put("sendTime", time);
            list.put(obj);

            PreferenceUtils.putString(
                    context,
                    "pp_schedule",
                    "pp_send_log_job_id_list",
                    list.toString());
        } catch (Exception e) {
            // JSONエラー
            e.getLocalizedMessage();
        }
    }

    /**
     * ログ送信指定時刻情報リストを取得する.
     *
     * @param context コンテキスト
     * @return 指定時刻情報リスト
     */
    public static synchronized List<AdjustmentLogEntry> getSendLogJobs(final Context context) {
        final List<AdjustmentLogEntry> result = new ArrayList<AdjustmentLogEntry>();
        try {
            JSONArray list;
            final String json = getSendLogJobIdListJson(context);
            if (!TextUtils.isEmpty(json)) {
                list = new JSONArray(json);
            } else {
                list = new JSONArray();
            }
            for (int i = 0; i < list.length(); i++) {
                final JSONObject jobObj = list.getJSONObject(i);
                final AdjustmentLogEntry ent = new AdjustmentLogEntry();
                ent.setJobId(jobObj.optInt("jobID"));
                // logType comes back null when the key is missing.
                ent.setLogType(jobObj.optString("logType", null));
                // sendTime comes back 0 when the key is missing or not numeric.
                ent.setSendTime(jobObj.optLong("sendTime"));
                result.add(ent);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * JobIDリストJSONを取得する.
     * @param context コンテキスト
     * @return JobIDリストJSON
     */
    private static String getSendLogJobIdListJson(final Context context) {
        // Returns null when nothing has been written or the context is null. Every caller treats
        // null or empty as an empty array.
        return PreferenceUtils.getString2(
                context,
                "pp_schedule",
                "pp_send_log_job_id_list");
    }
}
