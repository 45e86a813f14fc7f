package net.lanvevik.trainad_lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;

import timber.log.Timber;

/**
 * 位置情報収集のアラーム受信
 * TapLocatorManager が 1 回限りのアラームで起動する。次のアラームを設定し、Background に収集させる
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        long storeLogLimit = intent.getLongExtra(Const.EXTRA_KEY_STORE_LOG_LIMIT, prefs.getLong("loglimit", 50));

        //次のアラーム設定 (インターバルは TapLocatorManager.setAlarmInterval と同じく 30 秒以上)
        long interval = Math.max(DateUtils.MINUTE_IN_MILLIS / 2, prefs.getLong("intervalmsec", 0));
        Intent next = new Intent(context.getApplicationContext(), AlarmReceiver.class)
                .putExtra(Const.EXTRA_KEY_STORE_LOG_LIMIT, storeLogLimit);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, operation);
        Timber.d("AlarmReceiver: next alarm in %d ms", interval);

        //収集と送信は Background で行う
        Intent collect = new Intent(context, Background.class)
                .putExtra(Const.EXTRA_KEY_STORE_LOG_LIMIT, storeLogLimit);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(collect);
        } else {
            context.startService(collect);
        }
    }
}
