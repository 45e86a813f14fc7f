/*
 * Runs the logger's scheduled jobs. onStartJob hands the work to a new thread; for job kind 1,
 * that thread records the start time under a network or non-network key and then runs
 * LoggerTaskScheduler's tasks.
 */
package jp.evvetro.android.logger;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import java.util.Date;

import jp.evvetro.android.logger.data.prefs.JobPreferences;
import jp.evvetro.android.logger.task.LoggerTaskScheduler;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.LogsPreferences;

public class PPLoggerJobService extends JobService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onStartJob(final JobParameters params) {
		/* 基本的に処理は必ず別スレッドにする */
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					PersistableBundle extras = params.getExtras();

					// getInt gives 0 when the extra is absent, so such a job only finishes.
					int job_kind = extras.getInt("BUNDLE_JOB_KIND");

					if (SdkFlags.isSdkDevelop(getApplicationContext())) {
						// Each job id is recorded only in the develop SDK mode.
						LogsPreferences.addJobHistoryInfo(getApplicationContext(), params.getJobId());
					}

					if (1 == job_kind) {
						boolean isNetworkJob = true;
						// A job without the flag is treated as a network job.
						if (extras.containsKey("BUNDLE_JOB_TASK_NETWORK_FLAG")) {
							isNetworkJob = (Boolean) extras.get("BUNDLE_JOB_TASK_NETWORK_FLAG");
						}

						String key = (isNetworkJob) ? "do_task_network_job" : "do_task_not_network_job";
						JobPreferences jPrefs = new JobPreferences(getApplicationContext());
						jPrefs.putJobTime(key, new Date().getTime());
						LoggerTaskScheduler.runTask(getApplicationContext(), isNetworkJob);
					}
				} catch (Exception e) {
					// 何か起きていても何もしない
				} finally {
					// Always reports completion without asking for a reschedule, even when the
					// task threw.
					jobFinished(params, false);
				}
			}
		}).start();
		// True tells the system the job continues on the worker thread until jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters parameters) {
		PersistableBundle extras = parameters.getExtras();

		int job_kind = extras.getInt("BUNDLE_JOB_KIND");

		boolean isNetworkJob = true;
		if (extras.containsKey("BUNDLE_JOB_TASK_NETWORK_FLAG")) {
			isNetworkJob = (Boolean) extras.get("BUNDLE_JOB_TASK_NETWORK_FLAG");
		}

		return true; // 再スケジュールを要求する
	}
}
