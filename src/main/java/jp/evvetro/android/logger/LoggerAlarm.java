/*
 * Schedules broadcasts of the logger action, limited to this app's package, through AlarmManager
 * with RTC_WAKEUP. The job-check alarm and the general alarm use different fixed request codes, so
 * their PendingIntents are separate. Each uses FLAG_UPDATE_CURRENT with a fixed code, so
 * scheduling the same kind again replaces its pending alarm rather than adding one.
 * scheduleDefault passes the current time to scheduleAt, so that broadcast fires at once.
 */
package jp.evvetro.android.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Locale;

public final class LoggerAlarm {

    public static void scheduleJobCheck(Context ctx) {
        // 60L * 60 * 1000 = 3,600,000 ms, so the check fires one hour from now; the L keeps the
        // product in long arithmetic.
        long first = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis() + 60L * 60 * 1000;
        Intent intent = new Intent("jp.evvetro.android.logger.action.PP_LOGGER_ACTION");
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("job_check_alarm", true);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, -4360,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, first, pi);
    }

    public static void scheduleAt(Context ctx, long triggerAtMillis) {
        Intent intent = new Intent("jp.evvetro.android.logger.action.PP_LOGGER_ACTION");
        intent.setPackage(ctx.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(ctx, -3250,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
    }

    public static void scheduleDefault(Context ctx) {
        scheduleAt(ctx, Calendar.getInstance(Locale.ENGLISH).getTimeInMillis());
    }
}
