/*
 * Lazily created singleton whose schedule sets one wakeup alarm a minute ahead. When the alarm
 * fires, it broadcasts ACTION_BEACON_DEPART to PPScheduleReceiver. It then records in
 * AlarmLogStore that the alarm is set.
 */
package jp.evvetro.android.alarm.beacon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.storage.AlarmLogStore;
import jp.evvetro.android.tasks.PPScheduleReceiver;

/**
 * ビーコン離脱判定のアラーム。発火すると PPScheduleReceiver が滞在を締める。
 */
public final class BeaconDepartAlarm {

    /**
     * 60 × 1000 = 60000 ms, one minute.
     */
    private static final long DELAY = 60L * 1000L;

    private static BeaconDepartAlarm instance;

    private BeaconDepartAlarm() {
    }

    public static synchronized BeaconDepartAlarm getInstance() {
        if (instance == null) {
            instance = new BeaconDepartAlarm();
        }
        return instance;
    }

    public void schedule(Context context) {
        Intent intent = new Intent(context, PPScheduleReceiver.class);
        intent.setAction(PPScheduleReceiver.ACTION_BEACON_DEPART);
        // Request code 0 with an equal intent makes every call reuse the same PendingIntent, so
        // AlarmManager replaces the pending alarm instead of adding a second one. FLAG_IMMUTABLE
        // is needed on newer Android versions.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at that wall-clock time; since set is inexact on newer
        // Android versions, delivery may come later than one minute.
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY, pi);
        // The flag is written only after the alarm is set, so it never claims an alarm that was
        // not scheduled.
        AlarmLogStore.setBeaconDepartAlarmFlag(context, true);
    }
}
