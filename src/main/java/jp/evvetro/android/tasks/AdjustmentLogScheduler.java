/*
 * Keeps delayed log-send jobs consistent with the stored job list and registers new ones.
 * registerLog looks in SchedulePreferences for an entry of the same type. Only when none exists
 * does it pick a send time and hand it to LogJobScheduler. confirmAdjustmentLogs later walks the
 * same stored list, sending overdue entries at once through RequestExecutor and scheduling the
 * rest again. One shared instance keeps the Context it was created with.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.Build;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import jp.evvetro.android.events.AdjustmentLogEntry;
import jp.evvetro.android.events.RequestExecutor;
import jp.evvetro.android.schedule.LogJobScheduler;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.AlarmLogStore;
import jp.evvetro.android.storage.SchedulePreferences;

/**
 * 調整が必要なログを登録、調整、送信要求を行うクラス
 */

public final class AdjustmentLogScheduler {
	private static AdjustmentLogScheduler instance = null;
	/**
	 * Guards both instance creation and registerLog, so a registration never runs while the
	 * singleton is being built and two registrations never interleave their read-then-schedule
	 * steps.
	 */
	private static final Object lock = new Object();

	private Context context = null;

	private AdjustmentLogScheduler(Context context) {
		this.context = context;
	}

	/**
	 * Contexts passed after the first call are ignored; the instance keeps the first one, and if
	 * that was null, registerLog always returns false.
	 */
	public static synchronized AdjustmentLogScheduler getInstance(android.content.Context context) {
		synchronized (lock) {
			if (instance == null) {
				instance = new AdjustmentLogScheduler(context);
			}
			return instance;
		}
	}

	/**
	 * 調整が必要なログのデータ整合性を確認して必要であればスケジューリングするメソッド
	 */
	public final void confirmAdjustmentLogs () {
		String logLog = "";
		// Below API 21 nothing is checked, sent or scheduled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<AdjustmentLogEntry> logList = SchedulePreferences.getSendLogJobs(context);
			long currentTime = System.currentTimeMillis(); // 現在時刻を取得
			for (AdjustmentLogEntry logDto : logList) {
				int jobId = logDto.getJobId();
				long sendTime = logDto.getSendTime();
				String logType = logDto.getLogType();
				logLog = "##### [confirmSendAdjustmentLog]"
						+ " jobId:" + jobId
						+ ", 送信時間:" + sendTime
						+ ", ログ種別:" + logType;

				// The comparison is strict, so an entry whose send time equals the current
				// millisecond is scheduled again rather than sent.
				if (currentTime > sendTime) {
					// 送信時間を過ぎているので送信し、ジョブを破棄する
					String result = RequestExecutor.getInstance(context).sendRequest(logType);
					logLog = "##### [confirmSendAdjustmentLog]"
							+ " jobId:" + jobId
							+ " 送信時間時間が過ぎているので送信"
							+ " [結果]:" + result;

					LogJobScheduler.getInstance(context).cancelJob(jobId);
				} else {
					// Not yet due: the job is scheduled again at its stored send time, not at a
					// newly chosen one.
					LogJobScheduler.getInstance(context).scheduleJob(logType, sendTime);
				}
			}
		}
	}

	/**
	 * データ整合性を確認、調整した上でスケジューリングなどの登録を行うメソッド
	 * 
	 * @param type            スケジューリング対象のtype
	 * @param scheduledTime   スケジューリングすべき時間
	 * @param key             スケジューリング対象を指し示すキー
	 * @return                実行結果
	 */
	public final boolean registerLog(final String type, final long scheduledTime, final  String key) {
		if (context == null) {
			return false;
		}
		long alarmTime = 0;
		boolean isRegistered = false;

		synchronized (lock) {
			try {
				List<AdjustmentLogEntry> logList = SchedulePreferences.getSendLogJobs(context);
				Iterator<AdjustmentLogEntry> it = logList.iterator();
				while (it.hasNext()) {
					AdjustmentLogEntry logDto = it.next();
					// The first stored entry with the same type wins: its send time is kept and no
					// new job is scheduled, so repeated registrations of one type collapse into a
					// single send.
					if (logDto.getLogType().equals(type)) {
						alarmTime = logDto.getSendTime();
						isRegistered = true;
						break;
					}
				}

				if (!isRegistered) {
					if (type == null) {
						// typeがnullの場合、現在時刻を基準に1時間後にスケジュール
						Calendar calender = Calendar.getInstance(TimeZone.getDefault());
						calender.add(Calendar.HOUR,1);
						alarmTime = calender.getTimeInMillis();
					} else {
						// ログ送信のためのスケジュール
						int addtime = new Random().nextInt(30 * 60 + 1); // 0～1800秒(30分)の数値をランダムに取得
						// For a non-null type, the offset is 0 to 1800 seconds inclusive, because
						// nextInt excludes its bound of 1801; for example, an offset of 600 puts
						// the send ten minutes after now.
						Calendar cal = Calendar.getInstance(TimeZone.getDefault());
						cal.add(Calendar.SECOND,addtime);
						alarmTime = cal.getTimeInMillis();
					}

					LogJobScheduler.getInstance(context).scheduleJob(type, alarmTime);
				}

				// Debug history is written even when an existing entry was reused, and it then
				// carries that entry's send time; scheduledTime and key are used only here.
				if (SdkFlags.isDebugSendLogHistory(context)) {
					AlarmLogStore.addSendLogAlarm(context, alarmTime, type, scheduledTime, key);
				}

			} catch (Exception e) {
				// Any failure while reading, scheduling or recording yields false, but a job
				// already scheduled before the failure stays scheduled.
				return false;
			}
		}
		return true;
	}
}
