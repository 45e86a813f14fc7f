/*
 * Restarts the logger's scheduling from broadcasts. It first reads the logger_enable sys flag
 * through PPLoggerCfgManager and stops if the flag is off; if reading fails, it reports the error
 * through EventSender and stops. Boot, package replacement and time or time zone changes set an
 * alarm 120 seconds ahead. The custom logger action works on a background thread: on Android M and
 * later it schedules or checks jobs and sets the job check alarm, and on older versions it sets an
 * alarm at the next task time.
 */
package jp.evvetro.android.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.logger.task.LoggerTaskScheduler;

public class PPLoggerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			/* ロガーの有効フラグを確認 */
			PPLoggerCfgManager setMgr = null;
			try {
				setMgr = PPLoggerCfgManager.getManager(context);
				// An unset flag falls back to the defaults and reads as false if it is absent
				// there too, so the receiver then does nothing.
				boolean loggerEnable = setMgr.getSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE);

				if (!loggerEnable) {
					return;
				}
			} catch (NullPointerException npe) {
				try {
					EventSender.reportMessage(context, ExceptionWrapper.wrap(npe));
				} catch (Exception e) {
					//レポート送信の失敗は無視する
				}

				return;
			} catch (Exception e) {
				// 何かしら取得処理に障害がある場合は止めている
				try {
					EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
				} catch (Exception e2) {
					//レポート送信の失敗は無視する
				}

				return;
			}


			// All four system actions share the same 120000 ms delay from the current time.
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
				|| Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
				// 起動・更新・時刻変更時は120秒後にアラームを設定しなおす
				LoggerAlarm.scheduleAt(context, Calendar.getInstance(Locale.ENGLISH).getTimeInMillis() + 120000L);

			} else {
				if ("jp.evvetro.android.logger.action.PP_LOGGER_ACTION".equals(intent.getAction())) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// The job_check_alarm extra selects the check path; without it,
								// the jobs are scheduled.
								if (intent.getBooleanExtra("job_check_alarm", false)) {
									//Android M以降はジョブの確認を行う
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										LoggerTaskScheduler.checkJobAlarm(context);
										//アラームは基本的に常に発行しておく
										LoggerAlarm.scheduleJobCheck(context);
									}
								} else {

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										LoggerTaskScheduler.scheduleJobs(context);
										//アラームは基本的に常に発行しておく
										LoggerAlarm.scheduleJobCheck(context);
									} else {
										// -1 means no task time is known, so no alarm is set.
										long nextScheduledTime = LoggerTaskScheduler.getNextScheduledTime(context.getApplicationContext());
										if (-1 != nextScheduledTime) {
											//アラーム時刻は現在時刻の20秒後より前にしない
											long DELAY_SEC = 20;
											// The alarm is never earlier than 20 s from now.
											// Example: a task due in 5 s gets an alarm 20 s ahead,
											// while one due in 60 s keeps its own time.
											nextScheduledTime = Math.max(nextScheduledTime, Calendar.getInstance(Locale.ENGLISH).getTimeInMillis() + (DELAY_SEC * 1000));
											LoggerAlarm.scheduleAt(context, nextScheduledTime);
										}
									}

								}
							} catch (Exception e) {
								// 問題なし
							}
						}
					}).start();
				} // end if ACTION_PP_LOGGER.equals
			}
		} catch (Exception e) {
			//未知のエラーに対しては特に何もしない。
		}
	}
}
