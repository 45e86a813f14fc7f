/*
 * Keeps batch execution timestamps in the "pp_batch_pref" preference file, writing each change
 * with commit(), which blocks until the write finishes. Network and non-network batches keep
 * separate last-run times, chosen by the same flag on read and write. getBatchTimes returns the
 * three batch.* times that resetFeedbackTime and setBatchLong update.
 */
package jp.evvetro.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;

/**
 * バッチ設定ストア関連管理
 */
public final class BatchPrefsStore {

	/**
	 * バッチジョブ実行日時を取得
	 */
	public static long getBatchJobDoTime(Context context, boolean isNetworkBatch) {

		if (context == null) {

			return 0;
		}
		
		SharedPreferences sp = context.getSharedPreferences("pp_batch_pref", Context.MODE_PRIVATE);
		// setBatchJobDoTime chooses between the same two keys, so reads and writes for one batch
		// type always meet.
		String key = isNetworkBatch ? "pp_network_batch_job_do_time" : "pp_not_network_batch_job_do_time";
		
		return sp.getLong(key, 0);
	}

	/**
	 * フィードバックバッチの実行時間をリセットする。
	 */
	public static synchronized void resetFeedbackTime(Context context) {

		if (context == null) {

			return;
		}

		// Writing 0 makes the feedback batch look as if it never ran, matching the default
		// returned when the key is absent.
		context.getSharedPreferences("pp_batch_pref", Context.MODE_PRIVATE)
				.edit()
				.putLong("batch.feedback", 0)
				.commit();
	}

	/**
	 * S3ファイルリストを最後に取得した時間を保存
	 */
	public static void setS3ListRequestTime(Context context, long time) {

		if (context == null) {

			return;
		}

		context.getSharedPreferences("pp_batch_pref", Context.MODE_PRIVATE)
				.edit()
				.putLong("pp_s3_list_request_time", time)
				.commit();
	}

	/**
	 * バッチジョブ実行日時を保存する。
	 */
	public static void setBatchJobDoTime(Context context, long time, boolean isNetworkBatch) {

		if (context == null) {

			return;
		}
		
		SharedPreferences sp = context.getSharedPreferences("pp_batch_pref", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		String key = isNetworkBatch ? "pp_network_batch_job_do_time" : "pp_not_network_batch_job_do_time";
		
		editor.putLong(key, time).commit();
	}

	/**
	 * 引数に指定されるキー(更新日時)を更新する.
	 */
	public static synchronized void setBatchLong(Context context, String key, long value) {

		// A null key or context is ignored silently. The key is free-form, so this can update any
		// of the batch.* times read by getBatchTimes.
		if (context == null || key == null) {

			return;
		}

		context.getSharedPreferences("pp_batch_pref", Context.MODE_PRIVATE)
				.edit()
				.putLong(key, value)
				.commit();
	}

	/**
	 * 各バッチの実行時間をまとめて返す
	 */
	public static HashMap<String, Long> getBatchTimes(Context context) {

		// Context must not be null here. Each time is 0 when its key has never been written.
		HashMap<String, Long> times = new HashMap<>();

		times.put("batch.feedback"
		        , context.getSharedPreferences("pp_batch_pref", Context.MODE_PRIVATE).getLong("batch.feedback", 0));

		times.put("batch.date"
		        , context.getSharedPreferences("pp_batch_pref", Context.MODE_PRIVATE).getLong("batch.date", 0));

		times.put("batch.three.hour",
		        context.getSharedPreferences("pp_batch_pref", Context.MODE_PRIVATE).getLong("batch.three.hour", 0));

		return times;
	}

	/**
	 * S3リストを最後に取得した時間を取得
	 */
	public static long getS3ListRequestTime(Context context) {

		if (context == null) {

			return 0;
		}

		return context.getSharedPreferences("pp_batch_pref", Context.MODE_PRIVATE).getLong("pp_s3_list_request_time", 0);
	}
}
