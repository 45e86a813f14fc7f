package net.lanvevik.trainad_lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * 位置情報と Wi-Fi を収集してサーバに送信する Service
 * 起動ごとに 1 行の CSV を schedule テーブルに保存し、保存件数が上限に達したら Config.POST_URL に送信する
 */
public class Background extends Service implements LocationListener {

    private static final int NOTIFICATION_ID = 1;
    /** Messaging と同じチャネル */
    private static final String CHANNEL_ID = "channel_1";
    private static final int GEOHASH_PRECISION = 7;
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, Const.TAG, NotificationManager.IMPORTANCE_DEFAULT));
        }
        TapLocatorManager manager = TapLocatorManager.getInstance();
        SharedPreferences prefs = getSharedPreferences("DataSave", MODE_PRIVATE);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(prefs.getString("appBackgroundTitle", manager.btitle))
                .setContentText(prefs.getString("appBackgroundExplain", manager.bexplain))
                .build());

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (Util.locationServicesEnabled(this)) {
            long interval = Math.max(30000, prefs.getLong("intervalmsec", 0));
            try {
                for (String provider : PROVIDERS) {
                    if (locationManager.getAllProviders().contains(provider)) {
                        locationManager.requestLocationUpdates(provider, interval, 0, this);
                    }
                }
            } catch (SecurityException e) {
                Timber.d(e);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long defaultLimit = getSharedPreferences("DataSave", MODE_PRIVATE).getLong("loglimit", 50);
        long storeLogLimit = intent == null ? defaultLimit
                : intent.getLongExtra(Const.EXTRA_KEY_STORE_LOG_LIMIT, defaultLimit);
        //通信があるのでワーカースレッドで収集する
        new Thread(() -> collect(storeLogLimit)).start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        sendBroadcast(new Intent(Const.ACTION_LOCATION_UPDATED).setPackage(getPackageName())
                .putExtra(Const.EXTRA_KEY_GEOHASH, geohash(location.getLatitude(), location.getLongitude())));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * 1 行収集して保存し、上限に達したら保存分を送信する。送信に失敗したら新しい上限件数だけ残す
     */
    synchronized void collect(long storeLogLimit) {
        SharedPreferences params = getSharedPreferences("Params", MODE_PRIVATE);
        SharedPreferences prefs = getSharedPreferences("DataSave", MODE_PRIVATE);
        long count = prefs.getLong(Const.PREF_KEY_CUMULATIVE_LOG_COUNT, 0) + 1;
        prefs.edit().putLong(Const.PREF_KEY_CUMULATIVE_LOG_COUNT, count).apply();

        String datetime = Util.currentDatetimeString();
        List<String> values = new ArrayList<>();
        values.add(params.getString("UUID1", ""));
        values.add(params.getString("UUID2", ""));
        values.add(datetime);
        values.add(String.valueOf(count));
        values.add(Util.isNationalHoliday(this, Calendar.getInstance()) ? "1" : "0");
        Location location = lastLocation();
        values.add(location == null ? "" : String.valueOf(location.getLatitude()));
        values.add(location == null ? "" : String.valueOf(location.getLongitude()));
        values.add(location == null ? "" : String.valueOf(location.getAccuracy()));

        //Wi-Fi: 前回スキャンの結果を周波数帯ごとに強い順で記録し、次回のスキャンを始める
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>();
        boolean scanned = false;
        try {
            List<ScanResult> last = wifi.getScanResults();
            if (last != null) {
                results.addAll(last);
            }
            scanned = wifi.startScan();
        } catch (SecurityException e) {
            Timber.d(e);
        }
        if (!scanned) {
            sendBroadcast(new Intent(Const.ACTION_WIFI_SCAN_FAILED).setPackage(getPackageName()));
        }
        values.add(scanned ? Const.STR_SCAN_SUCCESS : Const.STR_SCAN_FAILED);
        Collections.sort(results, new RSSIComparator());
        Collections.sort(results, new FrequencyComparator());
        for (ScanResult result : results) {
            values.add(result.BSSID);
            values.add(String.valueOf(result.frequency));
            values.add(String.valueOf(result.level));
        }

        SQLiteCommand db = new SQLiteCommand(this);
        SQLiteDatabase dbw = db.getWritableDatabase();
        try {
            if (db.addLog(dbw, datetime, Util.csvLine(values)) >= storeLogLimit) {
                long[] lastId = {0};
                StringBuilder csv = new StringBuilder();
                for (String line : db.readLogs(dbw, lastId)) {
                    csv.append(line);
                }
                if (!Util.URLPost(Config.POST_URL, "text/csv", csv.toString()).isEmpty()) {
                    db.deleteLogs(dbw, lastId[0]);
                } else {
                    db.trimLogs(dbw, storeLogLimit);
                }
            }
        } finally {
            dbw.close();
            db.release();
        }
    }

    private Location lastLocation() {
        Location best = null;
        try {
            for (String provider : PROVIDERS) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Timber.d(e);
        }
        return best;
    }

    static String geohash(double latitude, double longitude) {
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bit = 0;
        int ch = 0;
        while (hash.length() < GEOHASH_PRECISION) {
            double[] range = even ? lon : lat;
            double value = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
