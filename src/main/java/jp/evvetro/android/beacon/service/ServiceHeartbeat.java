/*
 * Keeps beacon scanning alive with a repeating inexact alarm that fires PPScheduleReceiver's
 * heartbeat action every 15 minutes, while the scan itself is started, checked and stopped through
 * the DeviceSyncManager singleton. alarmIntent rebuilds the same PendingIntent (request code 0,
 * same receiver and action) each time, so checkAlarm and stop find the one that startAlarm
 * registered.
 */
package jp.evvetro.android.beacon.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.tasks.PPScheduleReceiver;

/**
 * ビーコン検知の死活監視。アラームで定期的にスキャンを立て直し、スキャン本体は
 * DeviceSyncManager が行う。
 */
public class ServiceHeartbeat {

    /**
     * 15 × 60 × 1000 = 900000 ms, used both as the first delay and the repeat interval.
     */
    private static final long INTERVAL = 15L * 60L * 1000L;

    private static PendingIntent alarmIntent(Context context, int flags) {
        Intent intent = new Intent(context, PPScheduleReceiver.class);
        intent.setAction(PPScheduleReceiver.ACTION_BEACON_HEARTBEAT);
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public boolean checkAlarm(Context context) {
        // With FLAG_NO_CREATE the call returns null instead of creating an intent, so this only
        // tells whether the alarm's intent exists.
        return alarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public boolean checkHeartbeat(Context context) {
        return DeviceSyncManager.getInstance().isScanning();
    }

    public void startAlarm(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first firing is one interval after now; being inexact, the system may shift each
        // firing.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, INTERVAL,
                alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void startHeartbeat(Context context) {
        DeviceSyncManager.getInstance().startScan(context);
    }

    public void stop(Context context) {
        // With no alarm intent there is nothing to cancel; the scan is stopped in both cases.
        PendingIntent pi = alarmIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            pi.cancel();
        }
        DeviceSyncManager.getInstance().stopScan();
    }
}
