/*
 * Singleton entry point that starts and stops background location collection and keeps its
 * settings. Setters write to the "DataSave" preferences and mirror some values in fields.
 * startService checks location permission and saves the package name and caller UUID in "Params".
 * startwithAdId then resolves the advertising ID on a worker thread, queries the opt-out endpoint,
 * and only on a 0 reply runs setupAlarm and starts the Background service. setupAlarm posts the
 * collected profile to the user-data endpoint and schedules one AlarmReceiver broadcast.
 * stopService stops the service and cancels that alarm through a matching PendingIntent.
 */
package net.lanvevik.trainad_lib;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Calendar;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

/**
 * プロジェクトN用の位置情報管理クラス
 */
public class TapLocatorManager {
    private static final TapLocatorManager singleton = new TapLocatorManager();

    @NonNull
    public static TapLocatorManager getInstance() { return singleton; }

    /**
     * 30 seconds (60000 / 2), the floor applied to the alarm interval.
     */
    private final long MIN_INTERVAL = DateUtils.MINUTE_IN_MILLIS / 2;

    /**
     * Delay from now to the alarm in setupAlarm; held only in memory, so it returns to 30 s when
     * the process restarts, even though setAlarmInterval also saves it.
     */
    private long _msecInterval = MIN_INTERVAL;

    /**
     * Sent to AlarmReceiver as the STORE_LOG_LIMIT extra; stays 50 until setStoreLogLimit accepts
     * a value in 1..100.
     */
    private long _storeLogLimit = 50;

    //Backgroundのタイトルルメッセージ
    public String  btitle = Const.TAG2;
    /**
     * Mirrors the value saved by setBackgroundExplain; starts as the single space from Const.
     */
    public String bexplain = Const.TAG3;
    /**
     * Request body for optoutCheck, set by startService as "yid=" plus the caller's value; a null
     * optout becomes the text "yid=null".
     */
    public String   optouter ;

    private TapLocatorManager() {
    }

    /**
     * 位置情報を収集してサーバに送信するService を起動する
     *
     * @param uuid1     プロジェクトNが付番した UUID 文字列。必須
     */
    public void startService(Context context, UUID uuid1, String optout ) {
        Timber.d("startService() uuid1=%s, optout=%s", uuid1, optout );
        optouter = "yid="+optout;
        // Stops only when both fine and coarse location are denied on Android 6+; with either
        // granted, or below API 23 where grants come at install, it proceeds.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Timber.d("Location Permission is not granted");
        } else {
            try {
                checkArgs(context, uuid1);
                // The caller's uuid1 is saved as UUID2 and later sent as CompID; UUID1 itself is
                // filled in by startwithAdId.
                storePrefs(context, uuid1, uuid1, null, null);

                startwithAdId( context );

            } catch (IllegalArgumentException e) {
                // Reached only through checkArgs, before anything is stored or the worker thread
                // starts.
                Timber.e("startService invoke failed!: ");
            }
        }
    }

    /**
     * 位置情報を収集するバックグランドの Service を停止する
     */
    public void stopService(Context context) {
        Timber.d("stopService()");
        // Stops the service, then cancels the alarm so no further broadcast is delivered.
        context.stopService(new Intent(context, Background.class));
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        // Request code 0 and the same AlarmReceiver target as setupAlarm, so this PendingIntent
        // matches the scheduled one; extras are ignored in that match, so the absent
        // STORE_LOG_LIMIT extra does not matter.
        PendingIntent operation = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.cancel(operation);
    }

    /**
     * アラームのインターバルを設定する
     */
    public TapLocatorManager setAlarmInterval(Context mContext, long msec) {
        SharedPreferences prefs
                = mContext.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("intervalmsec", msec);
        editor.apply();
        // The raw value is saved but the field is clamped: 10000 stays 10000 in "intervalmsec"
        // while _msecInterval becomes 30000.
        _msecInterval = Math.max(MIN_INTERVAL, msec);
        return this;
    }

    /**
     * 保存するログ件数の上限を設定する
     *
     * @param limit 1 - 100 の範囲で指定
     */
    public TapLocatorManager setStoreLogLimit(Context mContext, long limit) {
        // Out-of-range values such as 0 or 101 are only logged; neither the preference nor the
        // field changes.
        if (limit <= 0 || limit > 100) {
            Timber.w("storeLogLimit must be within 1 to 100, use default value: %d", _storeLogLimit);
            return this;
        }
        SharedPreferences prefs
                = mContext.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("loglimit", limit);
        editor.apply();
        _storeLogLimit = limit;
        return this;
    }

    /**
     * ユーザ情報を登録する
     */
    public TapLocatorManager setUserProf(Context mContext, String birthday, String sex, String occupation) {
        SharedPreferences prefs
                = mContext.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Birthday", birthday);
        editor.putString("Occupation", occupation);
        // Mapping: "男性" or "1" gives 1, "女性" or "2" gives 2, anything else gives 0; sex must not
        // be null since equals is called on it.
        String genCode = "2";
        if(     sex.equals("男性")  || sex.equals("1") ){
            genCode= "1";
        }else if( sex.equals("女性")|| sex.equals("2") ){
            genCode="2";
        }else{
            genCode="0";
        }
        editor.putString("Sex", sex);       //互換性のため
        editor.putString("GenCode", genCode);   //性別コードを登録
        editor.apply();
        return this;
    }
    /**
    *    バックグランド動作
    *
    */
    public TapLocatorManager setBackgroundTitle(Context mContext, String btitle){
        SharedPreferences prefs
                = mContext.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appBackgroundTitle", btitle);
        editor.apply();
        this.btitle = btitle;
        return this;
    }
    public TapLocatorManager setBackgroundExplain(Context mContext, String bexplain){
        SharedPreferences prefs
                = mContext.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appBackgroundExplain", bexplain);
        editor.apply();
        this.bexplain = bexplain;
        return this;
    }
    /**
     * 引数をチェックする
     */
    private void checkArgs(Context context, UUID uuid1) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (uuid1 == null) {
            throw new IllegalArgumentException("UUID is missing");
        }
    }

    /**
     * 引数のデータを SharedPreference に保存する。必須データ以外は null を指定すると SharedPreference には記録されない
     */
    private void storePrefs(Context context, UUID uuid1, UUID uuid2, UUID uuid3, UUID uuid4) {
        // Only appPackageName and non-null UUIDs are written; a null argument leaves any earlier
        // value in place rather than removing it.
        SharedPreferences prefs = context.getSharedPreferences("Params", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appPackageName", context.getPackageName());
        if (uuid2 != null) {
            editor.putString("UUID2", uuid2.toString());
        }
        if (uuid3 != null) {
            editor.putString("UUID3", uuid3.toString());
        }
        if (uuid4 != null) {
            editor.putString("UUID4", uuid4.toString());
        }
        editor.apply();
    }

    /**
     * 位置情報を取得するための alarm を設定する
     */
    private void setupAlarm(Context mContext) {
        SQLiteCommand db = new SQLiteCommand(mContext);
        SQLiteDatabase dbw = db.getWritableDatabase();
        db.createScheduleTable(dbw);
        dbw.close();
        db.release();

        //ユーザデータのセット
        class Param {
            String adId;
            String appPackage;
            String compId;
            String birthday;
            String occupation;
            String genCode;
            String carrierCode;
            String devToken;
            String sdkVersion;
        }

        Param param = new Param();
        SharedPreferences prefs = mContext.getSharedPreferences("Params", Context.MODE_PRIVATE);
        // Read after startwithAdId's apply(), which updates the in-memory preferences at once, so
        // the resolved ID is visible here before it reaches disk.
        String adID = prefs.getString("UUID1", "");
        String compID = prefs.getString("UUID2", "");
        prefs = mContext.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        // Defaults when setUserProf was never called: birthday 1800-01-01, empty occupation,
        // gender code 0.
        String birthday = prefs.getString("Birthday", "1800-01-01");
        String occupation = prefs.getString("Occupation", "");
        String genCode = prefs.getString("GenCode", "0");
        param.adId = adID;
        param.appPackage = mContext.getPackageName();
        param.compId = compID;
        param.birthday = birthday;
        param.occupation = occupation;
        param.genCode = genCode;
        // Kept when READ_PHONE_STATE is not granted or the SIM operator lookup throws.
        param.carrierCode = "00000";
        prefs = mContext.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        // Written by InstanceIDService; empty if no token has been registered yet.
        param.devToken = prefs.getString("DeviceToken", "");
        param.sdkVersion = Const.VER;

        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                //キャリアコードの取得
                param.carrierCode = telephonyManager.getSimOperator();
            } catch (NullPointerException e) {
                //キャリアコードの取得に失敗した場合 00000: ID不正として送信
                param.carrierCode = "00000";
            }
        }
        //POSTするユーザデータの構築
        StringBuilder paramData = new StringBuilder();
        String postData = "appPackage=" + param.appPackage +
                "&ADID=" + param.adId +
                "&CompID=" + param.compId +
                "&Birth=" + param.birthday +
                "&Occup=" + param.occupation +
                "&Gen=" + param.genCode +
                "&CarrierCode=" + param.carrierCode +
                "&DevToken=" + param.devToken +
                "&SDKversion=" + param.sdkVersion +
                "&osver=" + Build.VERSION.SDK_INT +
                "&device=" + Build.PRODUCT;

        HttpsURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(Config.SET_USER_DATA_URL);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;");

            // リクエストボディの設定
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(postData);
            out.close();
            // 接続
            conn.connect();

            //レスポンス取得
            int status = conn.getResponseCode();
            // Only a 200 reply is read into paramData; any other status or exception is logged and
            // scheduling continues, so the alarm is set even when registration fails.
            if (status == 200) {
                in = conn.getInputStream();
                String encoding = conn.getContentEncoding();
                if (null == encoding) {
                    encoding = Const.UTF8;
                }
                InputStreamReader inReader = new InputStreamReader(in, encoding);
                BufferedReader bufReader = new BufferedReader(inReader);
                String line;
                while ((line = bufReader.readLine()) != null) {
                    paramData.append(line);
                }
                bufReader.close();
                inReader.close();
                in.close();
            } else {
                Timber.d("SetUserData stat error. stat=%d", status);
            }
        } catch (Throwable th) {
            Timber.d(th, "SetUserData FAIL");
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }


        // Alarm time is now plus _msecInterval, e.g. 30000 ms later with the default.
        Calendar cal = Calendar.getInstance();
        long lTimeMilli = System.currentTimeMillis();
        cal.setTimeInMillis(lTimeMilli);

        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext.getApplicationContext(), AlarmReceiver.class)
                .putExtra(Const.EXTRA_KEY_STORE_LOG_LIMIT, _storeLogLimit);
        // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent that already exists gets
        // the latest log limit, and set() replaces the earlier alarm, so repeated starts keep one
        // alarm.
        PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A one-shot wake-up alarm; since API 19 set() is inexact, so delivery may come later than
        // the given time.
        alarm.set(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis() + _msecInterval,
                operation);
        Timber.d("SetAlarm. _msecInterval = %d", _msecInterval);
    }
    /**
    *       UUID1 を設定する AdverstisingIDの設定
    *
    */
    private void startwithAdId(Context context){

        // A separate thread is needed because the advertising ID lookup and the network calls in
        // optoutCheck and setupAlarm may not run on the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("Params", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String uuid1= "";
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    uuid1 = adInfo.getId();
                    // With ad tracking limited, a random UUID is stored instead of the advertising
                    // ID, and a new one on every start.
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        editor.putString("UUID1", uuid1);
                    } else {
                        editor.putString("UUID1", UUID.randomUUID().toString());
                    }
                    editor.apply();
                    //Opt out 監視

                    int ret = optoutCheck( optouter );
                    // Only a reply of exactly 0 enables collection; -1 from a failed check or any
                    // other number leaves the alarm and service unstarted.
                    if (ret == 0) {
                        Timber.d("optoutCheck OK");
                        //位置情報と端末情報を局に送るためのアラーム設定
                        setupAlarm(context);
                    /* 位置情報の取得とサーバ送信はバックグランドで動くServiceで行う */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Android 8+ requires startForegroundService for a start from the
                            // background, and the service must then call startForeground promptly.
                            context.startForegroundService(new Intent(context, Background.class));
                        } else {
                            context.startService(new Intent(context, Background.class));
                        }
                    }

                } catch (Exception e) {
                    // Any exception in the try, from the ID lookup, setupAlarm or the service
                    // start, stores a random UUID1 over any value written above and ends the
                    // thread.
                    editor.putString("UUID1", UUID.randomUUID().toString());
                    editor.apply();
                }
            }
        }).start();

    }

    /**
     * Posts yid as the form body and returns the reply parsed as an int: a reply of "0" returns 0,
     * while a non-numeric reply or a network failure returns -1; a null yid is sent as "def".
     */
    public int optoutCheck(String yid){
        String x;
        if( yid == null ){
            yid = "def";
        }

        try {
            x= Util.URLPost( Config.OPT_OUT_CHECK_URL, "application/x-www-form-urlencoded;", yid);
            return Integer.valueOf(Integer.parseInt(x));
        } catch (Throwable th) {
            Timber.e(th);
            return -1;
        }

    }


}
