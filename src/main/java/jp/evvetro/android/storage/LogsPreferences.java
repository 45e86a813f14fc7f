/*
 * Reads and writes log records in the "pp_logs_data" SharedPreferences file through
 * PreferenceUtils. It holds plain long values under keys chosen by the caller, and several
 * histories stored as JSON arrays or as one delimited string. Each history writer reads the stored
 * string, parses it or starts empty, adds an entry and writes the whole string back. The
 * synchronized methods keep these read-modify-write cycles from interleaving with one another
 * under the class lock. addToBeLocationHistory also gathers the BSSIDs it sees into a sorted set
 * and a capped per-call history, but only when SdkFlags reports a develop SDK.
 * setPolygonGeoInfoHistory records nothing until setPolygonGeoEventInfo has stored the geofence
 * list it copies.
 */
package jp.evvetro.android.storage;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.NetworkUtil;
import jp.evvetro.android.util.SdkFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存されているログ情報に対するアクセスを集中させるクラス.
 */
public final class LogsPreferences {

    /**
     * 保存されているログ値を取得する.
     *
     * @param context コンテキスト
     * @param key ログID
     * @return ログ値
     */
    public static long getLogLong(final Context context, final String key) {
        // getLong2 returns 0 on a null context or an empty key whatever the default, so a missing
        // key, a bad argument and a stored 0 all read back as 0.
        return PreferenceUtils.getLong2(context, "pp_logs_data", key, 0L);
    }

    /**
     * 詳細位置履歴JSONを取得する.
     *
     * @param context コンテキスト
     * @return 詳細位置履歴JSON
     */
    public static String getDetailLocationHistory(final Context context) {
        // Returns null when nothing is stored under this key or when the context is null.
        return PreferenceUtils.getString2(context, "pp_logs_data", "detail_location_history_key");
    }

    /**
     * 履歴情報JSONを保存する.
     *
     * @param context コンテキスト
     * @param jobId ジョブID
     */
    public static synchronized void addJobHistoryInfo(final Context context, final int jobId) {
        try {
            JSONArray history;
            // The whole array is read, extended and rewritten on each call. The class lock stops
            // two concurrent calls from both reading the same old array and one entry being lost.
            final String json = PreferenceUtils.getString2(context, "pp_logs_data",
                    "pp_job_history_info_key");
            // A missing or empty value starts a new array. Stored text that is not a JSON array
            // throws, and the catch below skips the add entirely.
            if (!TextUtils.isEmpty(json)) {
                history = new JSONArray(json);
            } else {
                history = new JSONArray();
            }

            // 新規ジョブ追加
            final JSONObject obj = new JSONObject();
            obj.put("jobId", jobId);
            // Records the connectivity state at the moment the job entry is written, not when the
            // job was scheduled.
            obj.put("isNetwork", NetworkUtil.isNetworkConnected(context));
            obj.put("jobTime", System.currentTimeMillis());
            // Only job ids 2432 and 2433 are tagged "Logger". Every other id, including unknown
            // ones, is tagged "PPSDK".
            if (2432 == jobId || 2433 == jobId) {
                obj.put("jobType", "Logger");
            } else {
                obj.put("jobType", "PPSDK");
            }

            history.put(obj);

            // With a null context putString returns without writing, so the entry is dropped.
            PreferenceUtils.putString(context, "pp_logs_data", "pp_job_history_info_key", history.toString());
        } catch (Exception e) {
            new StringBuilder("[PPLogsSharedPreferences][setJobHistoryInfo] error : ").append(e.getMessage());
        }
    }

    /**
     * 送信ログサイズの履歴情報を保存する.
     *
     * @param context コンテキスト
     * @param locationUpdateCount 新着位置ログ数
     * @param sendBinarySize 送信ログサイズ
     * @param jobType ジョブ種別
     * @param isFailed 真 : 送信に失敗した場合 偽 : 送信に成功した場合
     * @param isErrorNetwork 真 : ネットワークエラー 偽 : ネットワークエラー以外
     * @param isFileSplit 真 : ファイル分割送信実施 偽 : ファイル分割送信なし
     */
    public static void addSendLogSizeHistory(final Context context, final int locationUpdateCount,
                                             final int sendBinarySize, final String jobType, final boolean isFailed,
                                             final boolean isErrorNetwork, final boolean isFileSplit) {
        try {
            final StringBuilder sbText = new StringBuilder();

            // Entries are kept as one growing string joined by "|". Each entry is
            // count_size_millis_label plus optional suffixes, for example 12 logs, 3400 bytes, a
            // null jobType and a failed split send give "12_3400_<millis>_全送信[分割](失敗)".
            String json = PreferenceUtils.getString2(context,
                    "pp_logs_data", "send_log_size_history_key");
            // The separator is added only after existing content, so the first entry has no
            // leading "|".
            if (!TextUtils.isEmpty(json)) {
                sbText.append(json).append("|");
            }
            sbText.append(locationUpdateCount).append("_");  // 位置ログ件数
            sbText.append(sendBinarySize).append("_");       // バイナリサイズ
            sbText.append(System.currentTimeMillis()).append("_"); // 送信時間
            // A null jobType marks a full send. Any other value is written after the "即時:" prefix
            // as given.
            if (null == jobType) { // 全送信時
                sbText.append("全送信");
            } else {
                sbText.append("即時:").append(jobType);
            }

            // When both counts are zero, isFailed and isFileSplit are ignored and only
            // isErrorNetwork chooses the suffix.
            if (0 == locationUpdateCount && 0 == sendBinarySize) {
                // 位置ログなし
                if (isErrorNetwork) {
                    // ネットワークエラー時
                    sbText.append("(ネットワークエラー)");
                } else {
                    sbText.append("(送信ログなし)");
                }
            } else {
                // The split marker is appended before the failure marker, so both together read
                // "[分割](失敗)".
                if (isFileSplit) {
                    // ファイル分割
                    sbText.append("[分割]");
                }
                if (isFailed) {
                    // 送信失敗
                    sbText.append("(失敗)");
                }
            }

            PreferenceUtils.putString(context,
                    "pp_logs_data", "send_log_size_history_key", sbText.toString());

        } catch (Exception e) {
            new StringBuilder("[PPLogsSharedPreferences][setSendLogSizeHistory]Exception : ")
                    .append(e.getMessage());
        }
    }

    /**
     * 位置ログパタンマッチング用の,位置情報データを取得する.
     *
     * @param context コンテキスト
     * @return 位置情報データ
     */
    public static String getToBeLocationHistory(final Context context) {
        // Holds the JSON array that addToBeLocationHistory appends to. Returns null when none has
        // been stored yet.
        return PreferenceUtils.getString2(context, "pp_logs_data",
                "detail_to_be_location_history_key");
    }

    /**
     * 位置ログ採取時間を保存する.
     *
     * @param context コンテキスト
     * @param time 採取時間
     */
    public static void setLocationLogCreated(final Context context, final long time) {
        PreferenceUtils.putLong(context, "pp_logs_data", "location_log_created", time);
    }

    /**
     * ジオエリア登録時間を保存する.
     *
     * @param context コンテキスト
     * @param time 登録時間
     */
    public static void setGeoAreaRegisterTime(final Context context, final long time) {
        PreferenceUtils.putLong(context,
                "pp_logs_data", "geo_area_register_time_key", time);
    }

    /**
     * ポリゴン基地イベント情報を保存する.
     *
     * @param context コンテキスト
     * @param listPoint ポリゴンで指定されたlatlng情報
     * @param centerPoint 中心地点の緯度経度
     */
    public static synchronized void setPolygonGeoEventInfo(final Context context, final List<Location> listPoint,
                                                           final Location centerPoint) {
        // Replaces the stored list instead of appending to it. Each vertex becomes
        // "PolyGeoArea_<index>" with radius 70, followed by one "PolyGeoAreaLarge" centre entry
        // with radius 1000. Three points give four entries. A null list or centre throws, the
        // catch swallows it, and nothing is stored.
        try {
            JSONArray history = new JSONArray();
            for (int index = 0; index < listPoint.size(); index++) {
                final Location point = listPoint.get(index);
                // 新規追加
                final JSONObject obj = new JSONObject();
                // The index-based RequestId is the value that setPolygonGeoInfoHistory matches
                // against when an event is detected.
                obj.put("RequestId", "PolyGeoArea_" + index);
                obj.put("lat", point.getLatitude());
                obj.put("lon", point.getLongitude());
                obj.put("radius", 70);
                history.put(obj);
            }
            // 中心地点基地
            final JSONObject objCenter = new JSONObject();
            objCenter.put("RequestId", "PolyGeoAreaLarge");
            objCenter.put("lat", centerPoint.getLatitude());
            objCenter.put("lon", centerPoint.getLongitude());
            objCenter.put("radius", 1000);
            // The centre entry is put after the loop, so it is always the last element of the
            // stored array.
            history.put(objCenter);

            PreferenceUtils.putString(context,
                    "pp_logs_data", "pp_polygon_geo_info_key", history.toString());
        } catch (Exception e) {
            new StringBuilder("[PPLogsSharedPreferences][setPolygonGeoEventInfo] error : ").append(e.getMessage());
        }
    }

    /**
     * WiFi BSSID 記録.
     *
     * @param context コンテキスト
     * @param bssidList BSSIDリスト
     */
    private static void saveWifiBssidList(final Context context, final Set<String> bssidList) {
        try {
            // An empty set returns before writing, so this path never clears a previously stored
            // list.
            if (0 == bssidList.size()) {
                return;
            }

            // The caller passes the TreeSet from getWifiBssidList, so the array is written in
            // ascending string order with no duplicates.
            JSONArray history = new JSONArray();
            final Iterator<String> it = bssidList.iterator();
            while(it.hasNext()) {
                final String bssid = it.next();
                history.put(bssid);
            }

            PreferenceUtils.putString(context,
                    "pp_logs_data", "pp_wifi_bssid_list_key", history.toString());
        } catch (Exception e) {
            // 保存に失敗しても無視する
        }
    }

    /**
     * パターンマッチング用の位置情報を保存する.
     *
     * @param context コンテキスト
     * @param entryLocation 位置情報
     * @param scanResults WiFi SSID情報
     */
    public static void addToBeLocationHistory(final Context context, final Location entryLocation,
                                              final List<ScanResult> scanResults) {

        // The previous history and the collected BSSID set are both read before the new entry is
        // built. Both are then extended and written back.
        final String json = getToBeLocationHistory(context);
        final Set<String> listWifi = getWifiBssidList(context); // WiFi BSSID 収集
        final JSONArray jsonLocationSend = new JSONArray();

        try {
            JSONArray jsonLocation;

            // JSON変換
            if (!TextUtils.isEmpty(json)) {
                // If the stored history does not parse, a JSONException ends the method and
                // nothing is saved for this location.
                jsonLocation = new JSONArray(json);
            } else {
                jsonLocation = new JSONArray();
            }

            double accuracy = entryLocation.getAccuracy();
            try {
                accuracy = Double.parseDouble(String.valueOf(entryLocation.getAccuracy()));
            } catch (Exception e) {
                // 変換できなければ元の値を使う
            }

            // 位置情報
            final JSONObject item = new JSONObject();
            item.put("lat", entryLocation.getLatitude());
            item.put("lon", entryLocation.getLongitude());
            item.put("hor_ac", accuracy);
            // Integer division turns milliseconds into whole seconds, for example getTime()
            // 1234567 is stored as 1234.
            item.put("time", entryLocation.getTime() / 1000L); // ミリ秒からＵＮＩＸタイムへ
            item.put("spd", entryLocation.getSpeed());
            item.put("alt", entryLocation.getAltitude());
            item.put("course", entryLocation.getBearing());
            // 機内モード
            NetworkUtil.isAirplaneModeOn(context);

            // WiFi
            final JSONArray jsonWifi = new JSONArray(); // ロケーションログ
            final JSONArray jsonWifiSend = new JSONArray(); // WiFiロケーション履歴
            // スキャン結果がある場合
            if (null != scanResults && 0 < scanResults.size()) {
                // 端末起動時刻（エポックミリ秒）
                final long coefficient = System.currentTimeMillis() - SystemClock.elapsedRealtime();
                new StringBuilder("[PPLogsSharedPreferences][setToBeLocationHistory] 現在時刻 : ")
                        .append(DateUtil.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS"))
                        .append("(ms)");
                // The develop flag is read once per call, so every scan result in this batch is
                // handled the same way.
                final boolean isDevelopSdk = SdkFlags.isSdkDevelop(context);
                for (ScanResult scan : scanResults) {
                    final int rssiValue = scan.level;

                    // RSSI 閾値
                    final int rssiThreshold;
                    // The threshold is re-read from "pp_app_config" for each scan result. A null
                    // context falls back to -85, which is also the stored default.
                    if (null == context) {
                        rssiThreshold = -85;
                    } else {
                        rssiThreshold = PreferenceUtils.getInt2(context, "pp_app_config",
                                "to_be_location_log_wifi_rssi_threshold", -85);
                    }

                    // The comparison is strict. With the default threshold, a level of -85 is
                    // dropped and -84 is kept.
                    if (rssiThreshold < rssiValue) {
                        // ScanResult.timestamp counts microseconds since boot. Dividing by 1000
                        // gives milliseconds since boot, and adding the boot time in epoch
                        // milliseconds gives wall-clock time. For example, 5,000,000 µs becomes
                        // boot time + 5000 ms.
                        final long scanTime = scan.timestamp / 1000L + coefficient;
                        final JSONObject objWifi = new JSONObject();
                        final String bssid = scan.BSSID;
                        final String ssid = scan.SSID;
                        objWifi.put("bssid", bssid);
                        objWifi.put("ssid", ssid);
                        objWifi.put("level", scan.level);
                        objWifi.put("time", scanTime);
                        // Every scan above the threshold goes into the location entry, whether or
                        // not the SDK is a develop build.
                        jsonWifi.put(objWifi);
                        // 開発者オプション時のみ，ＷｉＦｉ の情報（BSSID 向けに SSID，スキャン日時，位置情報の時刻）
                        if (isDevelopSdk) {
                            // Because the set is a TreeSet, a BSSID seen again adds nothing.
                            listWifi.add(bssid); // BSSID 収集
                            final JSONObject wifiItem = new JSONObject();
                            wifiItem.put("bssid", bssid);
                            wifiItem.put("ssid", ssid);
                            wifiItem.put("scanTime", DateUtil.formatMillis(scanTime, "yyyy/MM/dd HH:mm:ss.SSS"));
                            wifiItem.put("timestamp", DateUtil.formatMillis(entryLocation.getTime(), "yyyy/MM/dd " +
                                    "HH:mm:ss.SSS"));
                            wifiItem.put("timestamp_long", entryLocation.getTime());
                            jsonWifiSend.put(wifiItem);
                        }
                    }
                }

                // 開発者オプション時
                if (isDevelopSdk) {
                    // BSSID 収集を保存する
                    saveWifiBssidList(context, listWifi);
                    // 位置ログ JSON
                    try {
                        // If no scan passed the threshold, the BSSID history is left untouched.
                        if (0 == jsonWifiSend.length()) {
                            // skip
                        } else {
                            // Each history element is the whole array of qualifying scans from one
                            // call, not a single scan.
                            JSONArray jsonWifiHistory = getWifiBssidHistory(context);
                            jsonWifiHistory.put(jsonWifiSend);

                            // The check runs after the put. Once the length reaches 2000 the
                            // oldest element is dropped, so the stored history stays at 1999
                            // elements or fewer.
                            if (2000 <= jsonWifiHistory.length()) {
                                jsonWifiHistory.remove(0);
                            }

                            PreferenceUtils.putString(context,
                                    "pp_logs_data", "pp_wifi_bssid_history_key",
                                    jsonWifiHistory.toString());
                        }
                    } catch (Exception e) {
                        // 履歴の保存に失敗しても続行する
                    }
                }
            }
            // The "wifi" key is always present. It is an empty array when there were no scan
            // results or none passed the threshold.
            item.put("wifi", jsonWifi);

            jsonLocation.put(item);
            PreferenceUtils.putString(context,
                    "pp_logs_data", "detail_to_be_location_history_key",
                    jsonLocation.toString());
        } catch (JSONException e) {
            new StringBuilder("[PPLogsSharedPreferences][setToBeLocationHistory] JSONException:")
                    .append(e.getLocalizedMessage());
        }
    }

    /**
     * ログ値を保存する.
     *
     * @param context コンテキスト
     * @param id ログID
     * @param v ログ値
     */
    public static void putLogValue(final Context context, final String id, final long v) {
        // The five put methods in this class all write a long to the same "pp_logs_data" keyspace.
        // Using the same id through two of them overwrites the first value.
        PreferenceUtils.putLong(context, "pp_logs_data", id, v);
    }

    /**
     * ログ時刻を保存する.
     *
     * @param context コンテキスト
     * @param id ログID
     * @param time 時刻
     */
    public static void putLogTime(final Context context, final String id, final long time) {
        PreferenceUtils.putLong(context, "pp_logs_data", id, time);
    }

    /**
     * ログ件数を保存する.
     *
     * @param context コンテキスト
     * @param id ログID
     * @param cc ログ件数
     */
    public static void putLogCount(final Context context, final String id, final long cc) {
        PreferenceUtils.putLong(context, "pp_logs_data", id, cc);
    }

    /**
     * ログサイズを保存する.
     *
     * @param context コンテキスト
     * @param id ログID
     * @param size ログサイズ
     */
    public static void putLogSize(final Context context, final String id, final long size) {
        PreferenceUtils.putLong(context, "pp_logs_data", id, size);
    }

    /**
     * ログスタンプを保存する.
     *
     * @param context コンテキスト
     * @param id ログID
     * @param stamp ログスタンプ
     */
    public static void putLogStamp(final Context context, final String id, final long stamp) {
        PreferenceUtils.putLong(context, "pp_logs_data", id, stamp);
    }

    /**
     * ポリゴン基地イベント情報履歴を保存する.
     *
     * @param context コンテキスト
     * @param requestId ジオエリアID
     */
    public static synchronized void setPolygonGeoInfoHistory(final Context context, final String requestId) {
        // Precondition: setPolygonGeoEventInfo must already have stored the base geofence list,
        // because each history snapshot is copied from it.
        try {
            final String json = PreferenceUtils.getString2(context,
                    "pp_logs_data", "pp_polygon_geo_info_key");
            // JSON が存在しないと先には進まない
            if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(json)) {
                return;
            }
            JSONArray history;
            final String jsonHistory = PreferenceUtils.getString2(context,
                    "pp_logs_data", "pp_polygon_geo_info_history_key");
            if (!TextUtils.isEmpty(jsonHistory)) {
                history = new JSONArray(jsonHistory);
            } else {
                history = new JSONArray();
            }

            // 新規追加
            final JSONArray geofenceBaseJson = new JSONArray(json);
            final JSONArray geofenceBaseJsonTmp = new JSONArray();
            for (int index = 0; index < geofenceBaseJson.length(); index++) {
                // A non-object element throws ClassCastException, and a missing "RequestId" makes
                // getString throw. Either way the catch skips this snapshot.
                final JSONObject obj = (JSONObject) geofenceBaseJson.get(index);
                // 特定のジオエリアだけ
                if (requestId.equals(obj.getString("RequestId"))) {
                    obj.put("isEvent", true);
                    obj.put("time", System.currentTimeMillis());
                }
                geofenceBaseJsonTmp.put(obj);
            }
            // 検知したログの時刻
            geofenceBaseJsonTmp.put(System.currentTimeMillis());
            history.put(geofenceBaseJsonTmp);

            PreferenceUtils.putString(context,
                    "pp_logs_data", "pp_polygon_geo_info_history_key",
                    history.toString());
        } catch (Exception e) {
            new StringBuilder("[PPLogsSharedPreferences][setPolygonGeoInfoHistory] error : ").append(e.getMessage());
        }
    }

    /**
     * WIFI BSSID リストを取得する.
     *
     * @param context コンテキスト
     * @return BSSIDリスト
     */
    private static Set<String> getWifiBssidList(final Context context) {
        final String json = PreferenceUtils.getString2(context,
                "pp_logs_data", "pp_wifi_bssid_list_key");
        // The set is sorted, holds unique values and can be changed, so the caller can add new
        // BSSIDs and pass it back to saveWifiBssidList.
        final Set<String> listWifi = new TreeSet<>();
        if (!TextUtils.isEmpty(json)) {
            try {
                // A missing or unparsable value leaves the set empty.
                final JSONArray jsonBssid = new JSONArray(json);
                for (int size = 0; size < jsonBssid.length(); size++) {
                    listWifi.add(jsonBssid.getString(size));
                }
            } catch (Exception e) {
                // 不正な JSON は無視する
            }
        }
        return listWifi;
    }

    /**
     * WiFi BSSID 履歴を取得する.
     *
     * @param context コンテキスト
     * @return BSSID履歴
     */
    private static JSONArray getWifiBssidHistory(final Context context) {
        // Returns a new array the caller can change. Unparsable stored text is treated as empty,
        // so the next save replaces it.
        try {
            final String json = PreferenceUtils.getString2(context,
                    "pp_logs_data", "pp_wifi_bssid_history_key");
            if (!TextUtils.isEmpty(json)) {
                return new JSONArray(json);
            }
        } catch (Exception e) {
            // 不正な JSON は空として扱う
        }
        return new JSONArray();
    }
}
