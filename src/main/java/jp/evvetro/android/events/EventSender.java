/*
 * Stores beacon, Wi-Fi, geo-area, location, click, impression and statistics events as payload
 * strings in the on-device event store, and can then ask RequestExecutor to send queued logs. Most
 * public entry points build a request object, save its buildPayload() result through sendEvent,
 * and call isRateLimited to compare the current time with a per-key start time held in
 * LogsPreferences; the result decides whether a send is requested. Click and impression events
 * with a zero interval are registered with AdjustmentLogScheduler instead. Visit events also check
 * a per-detail timestamp in the "pp_logs_data" preferences before creating a log. Error reports
 * are de-duplicated and written to RecordStore on a handler thread, and most paths catch and
 * discard exceptions.
 */
package jp.evvetro.android.events;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.evvetro.android.db.entity.LogEntity;
import jp.evvetro.android.data.entity.RecordEntry;
import jp.evvetro.android.store.EventStore;
import jp.evvetro.android.store.RecordStore;
import jp.evvetro.android.error.wrap.SdkException;
import jp.evvetro.android.tasks.AdjustmentLogScheduler;
import jp.evvetro.android.tasks.MainHandlerThreadTask;
import jp.evvetro.android.util.CoordinateParser;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.MeshCode;
import jp.evvetro.android.util.PlatformVersion;
import jp.evvetro.android.storage.AppConfigStore;
import jp.evvetro.android.storage.LogsPreferences;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.storage.SettingsPrefs;

/**
 * ビーコン・Wi-Fi・位置情報などのイベントログを端末内に保存し、送信を要求する
 */
public final class EventSender {

    /**
     * イベントログのログを端末内データベースに保存
     * @param logName：ログの種類フラグ
     * @param logValue：ログの内容
     * @param context：コンテキスト
     * @return 保存したログのID
     */
    private static synchronized long sendEvent(String logName, String logValue, Context context) {
        // Synchronized on the class, so concurrent callers save one at a time. The returned ID is
        // what dispatchEvent passes to AdjustmentLogScheduler.
        LogEntity saveEntity = new LogEntity();
        saveEntity.payload = logValue;
        saveEntity.eventName = logName;
        return EventStore.saveEvent(context, saveEntity);
    }

    /**
     * 共通情報：「サービス開始」のログを作成
     * @param context：コンテキスト
     */
    public static void sendServiceStart(final Context context) {
        try {
            BaseRequest request = new IBeaconServiceStartRequest(context.getApplicationContext());
            // The log is saved before the interval check, so it is stored even when no send is
            // requested.
            sendEvent("servicestart", request.buildPayload(), context);
            int beaconStartInterval = SettingsPrefs.getBeaconStartSendInterval(context);
            // A null source leaves the interval key as plain "servicestart".
            boolean isSend = isRateLimited(context, "servicestart", beaconStartInterval, null);
            if (isSend) {
                RequestExecutor.getInstance(context).sendRequest("servicestart");
            }
        } catch (Exception ignore) {}
    }

    /**
     * 共通情報：「クリック」のログを作成
     * @param context：コンテキスト
     */
    public static void sendClick(final Context context, final String detail) {
        String eventName = "CLICK";
        BaseRequest request = new TagEvent(context, detail);
        // The click send count from settings picks the branch in dispatchEvent: zero means
        // scheduler registration, any other value means an interval check.
        int sendCount = SettingsPrefs.getClickSendCount(context);
        // Only the TagEvent construction above runs outside a try block in this method. Failures
        // inside dispatchEvent are caught there.
        dispatchEvent(context, eventName, sendCount, request);
    }

    /**
     * ログを保存し、送信間隔が0なら調整タスクに登録、それ以外は間隔を満たした場合に送信
     */
    private static void dispatchEvent(final Context context, String eventName, int sendCount, BaseRequest request) {
        try {
            // The saved row ID is kept so the scheduler can refer to this exact log when the
            // interval is zero.
            long eventId = sendEvent(eventName, request.buildPayload(), context);
            String topic = null;
            // The topic comes from the label of a ClickEvent or TagEvent. For any other request
            // type it stays null.
            if (request instanceof ClickEvent) {
                topic = ((ClickEvent) request).getLabel();
            } else if (request instanceof TagEvent) {
                topic = ((TagEvent) request).getLabel();
            }
            // A zero count never reaches isRateLimited. The log is handed to the adjustment
            // scheduler with its ID and topic, and no immediate send is requested.
            if (sendCount == 0) {
                final AdjustmentLogScheduler adjustmentTask = AdjustmentLogScheduler.getInstance(context);
                adjustmentTask.registerLog(eventName, eventId, topic);
            } else {
                // For a non-zero count the key is the plain event name, for example "CLICK" or
                // "IMP", because no source suffix is passed.
                if (isRateLimited(context, eventName, sendCount, null)) {
                    RequestExecutor.getInstance(context).sendRequest(eventName);
                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * 位置情報ログを保存
     */
    private static void sendLocation(final Context context, String bulk, String detail) {
        try {
            // Location logs are stored only. Sending is left to later sends of other logs.
            BaseRequest request = new LocationPayload(context, bulk, detail);
            String logName = "location";
            sendEvent(logName, request.buildPayload(), context);
        } catch (Exception ignore) {}
    }

    /**
     * 共通情報：「クリック」のログを作成
     */
    public static void sendClickWithLabel(final Context context, final String bulk, final String major, final String minor) {
        // Builds a ClickEvent with the "CLICK" type, a false flag and "local" in the position that
        // sendImpression fills with minor, then follows the same dispatch path as sendClick.
        ClickEvent request = new ClickEvent(context, bulk, major, minor, "CLICK", false, "local", null, null, null);
        int sendCount = SettingsPrefs.getClickSendCount(context);
        dispatchEvent(context, "CLICK", sendCount, request);
    }

    /**
     * 共通情報：「出ビーコン」のログを作成
     * @param context：コンテキスト
     */
    public static void sendDepart(final Context context, final String detail, final String uuid, final String major, final String minor, final String extra)
    {
        String sourceValue = "ibeacon_proximity";
        String logName = "depart";
        int sendCount = SettingsPrefs.getDepartSendCount(context);
        // With source "ibeacon_proximity" the interval key becomes "depart_ibeacon_proximity", so
        // this timer is separate from the ppbeacon and tag variants of depart.
        boolean isSend = isRateLimited(context, logName, sendCount, sourceValue);
        sendIbeaconEvent(context, detail, uuid, "", major, minor, extra, logName, isSend);
    }

    /**
     * 共通情報：「入りビーコン」のログを作成
     * @param context：コンテキスト
     */
    public static void sendArrive(final Context context, final String detail, final String uuid, final String major, final String minor,
                                  final String extra, final String beaconId)
    {
        String sourceValue = "ibeacon_proximity";
        String logName = "arrive";
        int sendCount = SettingsPrefs.getArriveSendCount(context);
        // The key becomes "arrive_ibeacon_proximity". The check runs before the log is saved, and
        // on the very first call it only records the start time and returns false for a positive
        // interval.
        boolean isSend = isRateLimited(context, logName, sendCount, sourceValue);
        sendIbeaconEvent(context, detail, uuid, major, minor, extra, beaconId, logName, isSend);
    }

    /**
     * ユーザーアクションログ「入りビーコン」を作成
     * @param context：コンテキスト
     */
    public static void sendArriveWithSource(final Context context, final String uuid, final String major, final String minor, final String pdb,
                                            final String rssi, final String extra, final String source) {
        String sourceValue = "ppbeacon_proximity";
        String logName = "arrive";
        int sendCount = SettingsPrefs.getArriveSendCount(context);
        // The key becomes "arrive_ppbeacon_proximity", a timer separate from the iBeacon arrive
        // path even though both read the same arrive send count.
        boolean isSend = isRateLimited(context, logName, sendCount, sourceValue);
        sendBeaconEvent(context, uuid, major, minor, pdb, rssi, extra, logName, source, isSend);
    }

    /**
     * ユーザーアクションログ「出ビーコン」を作成
     * @param context：コンテキスト
     */
    public static void sendDepartWithSource(Context context, String detail, String uuid, String major, String minor,
                                            String extra, String source) {
        String sourceValue = "ppbeacon_proximity";
        String logName = "depart";
        int sendCount = SettingsPrefs.getDepartSendCount(context);
        // Uses the key "depart_ppbeacon_proximity" with the shared depart send count.
        boolean isSend = isRateLimited(context, logName, sendCount, sourceValue);
        sendBeaconEvent(context, detail, uuid, "", major, minor, extra, logName, source, isSend);
    }

    /**
     * beacon event送信
     * @param context：コンテキスト
     * @param logName：ログタイプ名
     * @param isSend：送信要求するかどうか
     */
    private static void sendBeaconEvent(Context context, String uuid, String major, String minor, String pdb, String rssi,
                                        String extra, String logName, String source, boolean isSend) {
        try {
            // The source argument is passed through to the request unchanged, so it can differ
            // from the fixed "ppbeacon_proximity" used for the interval key.
            BaseRequest request = new BeaconProximityRequest(context.getApplicationContext(), uuid, major, minor, pdb, rssi, extra, logName, source);
            sendEvent(logName, request.buildPayload(), context);
            // 送信可能な場合は他ログと一緒に送信
            if (isSend) {
                String logType = "ppbeacon_proximity";
                // The log type passed with the send request matches the suffix used for this
                // path's interval key.
                RequestExecutor.getInstance(context).sendRequest(logName, -1, logType);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Saves an iBeacon proximity log for arrive, depart or visit, then requests a send tagged
     * "ibeacon_proximity" when the caller's interval check allowed it.
     */
    private static void sendIbeaconEvent(Context context, String detail, String uuid, String major, String minor,
                                         String extra, String beaconId, String logName, boolean isSend) {
        try {
            BaseRequest request = new IBeaconProximityRequest(context.getApplicationContext(), detail, uuid, major, minor, extra, beaconId, logName);
            sendEvent(logName, request.buildPayload(), context);
            // 送信可能な場合は他ログと一緒に送信
            if (isSend) {
                String logType = "ibeacon_proximity";
                RequestExecutor.getInstance(context).sendRequest(logName, -1, logType);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Same flow as sendIbeaconEvent, but it builds the tagged request and sends with the
     * "ibeacon_tag_proximity" type. The tagged arrive, depart and visit callers all use that
     * suffix in their interval keys.
     */
    private static void sendIbeaconTagEvent(Context context, String detail, String uuid, String major, String minor,
                                            String extra, String logName, boolean isSend) {
        try {
            BaseRequest request = new IBeaconTagProximityRequest(context.getApplicationContext(), detail, uuid, major, minor, extra, logName);
            sendEvent(logName, request.buildPayload(), context);
            // 送信可能な場合は他ログと一緒に送信
            if (isSend) {
                String logType = "ibeacon_tag_proximity";
                RequestExecutor.getInstance(context).sendRequest(logName, -1, logType);
            }
        } catch (Exception ignore) {}
    }

    public static void sendCustomEvent(Context context, HashMap<String, String> detail, String bulk, String ssid)
    {
        // The feature flag is read before the context and detail checks. With the flag off, or
        // with a null or empty map, nothing is stored.
        if (AppConfigStore.isPpm2WifiDetect(context) == false) return;
        if ((context == null) || (detail == null) || (detail.size() == 0)) return;
        try {
            BaseRequest request = new WifiDetectRequest(context, detail, bulk, ssid);
            // The log name comes from the request itself rather than a constant. The log is only
            // stored and no send is requested.
            String logName = request.getLogType();
            sendEvent(logName, request.buildPayload(), context);
        } catch (Exception ignore) {}
    }

    public static void reportMessage(final Context context, final SdkException e) {
        // Same as reportMessageDetail with no extra detail string, so the de-duplication key is
        // the exception message alone.
        reportMessageDetail(context, e, null);
    }

    /**
     * エラーレポート
     * @param context：コンテキスト
     * @param e：発生エラー
     * @param error：エラー詳細
     */
    public static void reportMessageDetail(final Context context, final SdkException e, final String error) {
        // A null context or exception, or a stopped error-log setting in PermissionPreferences,
        // drops the report before anything is queued.
        if ((context == null) || (e == null)) return;
        if (PermissionPreferences.isErrorLogStopped(context)) return;
        // The lookup, delete or insert runs inside this Runnable on the thread behind
        // MainHandlerThreadTask, not on the caller's thread.
        Runnable successTasks = new Runnable() {
            @Override
            public void run() {
                try {
                    int count = RecordStore.count(context);
                    StringBuilder key = new StringBuilder();
                    // The key is the exception message, plus a newline and the detail when one is
                    // given. For example, message "X" with error "Y" gives "X\nY".
                    key.append(e.getMessage());
                    if (error != null) key.append("\n").append(error);
                    // The value returned for this key is treated as a record ID, and any positive
                    // value counts as a match.
                    int id = RecordStore.countByKey(context, key.toString());
                    // 同じ内容のレコードが既にある場合は新しいレコードを作らずに既存のものを削除
                    if ((0 < count) && (0 < id)){
                        // When a matching record exists, that record is removed and no new one is
                        // written for this report.
                        RecordStore.deleteById(context, id);
                    } else {
                        // The two-argument constructor is used when no detail string is given.
                        // Otherwise the detail is passed along as well.
                        EventRecord record = null;
                        if (error == null) {
                            record = new EventRecord(context, e);
                        } else
                            record = new EventRecord(context, e, error);

                        // databaseに保存したレコード数が10000以上の場合は、全部削除します
                        if (10000 <= count) {
                            // Runs before the insert, so the table is emptied and then gets just
                            // this one record. For example, a count of 10000 leads to a clear,
                            // then one new row.
                            RecordStore.clear(context);
                        }
                        buildAndStore(context, record);
                    }
                } catch (Exception ignore) {}
            }
        };
        try {
            // If posting fails, the exception is caught here and the report is not stored.
            MainHandlerThreadTask.getInstance(context).postLogCreate(successTasks);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * ログを一定の間送信しない場合に使用されます
     * @param context：コンテキスト
     * @param logName：ログタイプ名
     * @param sendCount：送信間隔（秒）
     * @param source：ログタイプ名に付加する種別
     * @return false = ログを送信しない
     */
    private static boolean isRateLimited(Context context, String logName, long sendCount, String source) {
        // An interval of 0 allows sending at once and never reads or writes the stored start time.
        if (0 == sendCount) return true;
        // Example: logName "arrive" with source "ibeacon_proximity" gives the key
        // "arrive_ibeacon_proximity". A null or empty source keeps the bare name.
        if (!TextUtils.isEmpty(source)) logName += "_" + source;
        long currentCount = DateUtil.toMillis(new Date());
        long logCount = LogsPreferences.getLogLong(context, logName);
        // A missing or zero start time is replaced with now, so dt is 0 and a positive interval
        // returns false on the first call. This method writes the time only in this case.
        if (0 == logCount) {
            logCount = currentCount;
            LogsPreferences.putLogCount(context, logName, logCount);
        }
        long dt = currentCount - logCount;
        // The interval is in seconds. For example, with sendCount 300 and a start of 1,000,000 ms,
        // now = 1,250,000 gives dt 250,000 < 300,000 and returns false, while now = 1,300,000
        // returns true. A negative dt, meaning the clock is before the stored time, also returns
        // true.
        return ((sendCount * 1000L) <= dt || dt < 0);
    }

    public static void scheduleDelayedCheck(final Context context) {
        try {
            Runnable successTasks = new Runnable() {
                @Override
                public void run() {
                    sendUserStatistics(context);
                }
            };
            // Runs sendUserStatistics once after 60,000 ms (60 seconds). That method's own 23h55m
            // check decides whether a USER log is actually made.
            MainHandlerThreadTask.getInstance(context).postLogCreateDelayed(successTasks, 60000);
        } catch (Exception ignore) {}
    }

    /**
     * 保存された位置情報履歴をto_be_locationログとして保存
     * @param context：コンテキスト
     * @param bulk：メッシュコード化した履歴
     * @param detail：履歴の詳細
     */
    private static void sendToBeLocation(Context context, String bulk, String detail) {
        try {
            // Like sendLocation, this only stores the batch under "to_be_location" and requests no
            // send.
            BaseRequest request = new LocationHistoryRequest(context, bulk, detail);
            String logName = "to_be_location";
            sendEvent(logName, request.buildPayload(), context);
        } catch (Exception ignore) {}
    }

    /**
     * タグあり・入りビーコン
     * @param context：コンテキスト
     * @param detail：ビーコン受信のデータ
     */
    public static void sendArriveTagged(Context context, String detail, String uuid, String major, String minor, String extra) {
        // Returns before the interval check when detail is empty, so the
        // "arrive_ibeacon_tag_proximity" start time is not set by such calls.
        if (TextUtils.isEmpty(detail)) return;
        String logName = "arrive";
        int sendCount = SettingsPrefs.getArriveSendCount(context);
        boolean isSend = isRateLimited(context, logName, sendCount, "ibeacon_tag_proximity");
        sendIbeaconTagEvent(context, detail, uuid, major, minor, extra, logName, isSend);
    }

    /**
     * タグあり・出ビーコン
     * @param context：コンテキスト
     * @param detail：ビーコン受信のデータ
     */
    public static void sendDepartTagged(Context context, String detail, String uuid, String major, String minor, String extra) {
        if (TextUtils.isEmpty(detail)) return;
        String logName = "depart";
        int sendCount = SettingsPrefs.getDepartSendCount(context);
        boolean isSend = isRateLimited(context, logName, sendCount, "ibeacon_tag_proximity");
        sendIbeaconTagEvent(context, detail, uuid, major, minor, extra, logName, isSend);
    }

    /**
     * 共通情報：「滞在ビーコン」のログを作成
     * @param context：コンテキスト
     */
    public static void sendVisit(final Context context, String detail, String uuid, String major, String minor, String extra, String beaconId)
    {
        // Visit logs are created only when the feature flag is on, and no more than once per
        // create-visit interval for each detail string.
        if (!AppConfigStore.isPpm2IbeaconVisit(context)) return;
        final long currentTime = DateUtil.toMillis(new Date());
        // The last visit time is read with detail itself as the preference key. A detail never
        // seen before gives 0, so the first visit always passes the check below.
        long visitTime = PreferenceUtils.getLongOrZero(context, "pp_logs_data", detail);
        // The create interval is converted from seconds to milliseconds. For example, 600 gives
        // 600,000 ms, so a repeat visit with the same detail within 10 minutes creates nothing.
        int visitCount = SettingsPrefs.getCreateVisitCount(context) * 1000;
        long dt = currentTime - visitTime;
        if (visitCount <= dt || dt < 0) {
            String logName = "visit";
            String sourceValue = "ibeacon_proximity";
            int sendCount = SettingsPrefs.getVisitSendCount(context);
            // The send interval check only runs once the visit creation check has passed, so
            // skipped visits never start the "visit_ibeacon_proximity" timer.
            boolean isSend = isRateLimited(context, logName, sendCount, sourceValue);
            sendIbeaconEvent(context, detail, uuid, major, minor, extra, beaconId, logName, isSend);
            // The time is written after the log so the next visit is measured from now. It is
            // keyed by detail, the same key read above.
            LogsPreferences.putLogValue(context, detail, currentTime);
        }
    }

    public static void sendVisitWithSource(Context context, String detail, String uuid, String major, String minor,
                                            String pdb, String rssi, String eventName)
    {
        // Same gating as sendVisit, but with the ppbeacon visit flag and the
        // "visit_ppbeacon_proximity" interval key.
        if (!AppConfigStore.isPpm2PpbeaconVisit(context)) return;
        final long currentTime = DateUtil.toMillis(new Date());
        long visitTime = PreferenceUtils.getLongOrZero(context, "pp_logs_data", detail);
        int logCount = SettingsPrefs.getCreateVisitCount(context) * 1000;
        long dt = currentTime - visitTime;
        if ((logCount <= dt) || (dt < 0)) {
            String logName = "visit";
            String sourceValue = "ppbeacon_proximity";
            int sendCount = SettingsPrefs.getVisitSendCount(context);
            boolean isSend = isRateLimited(context, logName, sendCount, sourceValue);

            // The eventName parameter is passed to sendBeaconEvent as its source argument.
            sendBeaconEvent(context, detail, uuid, major, minor, pdb, rssi, logName, eventName, isSend);
            LogsPreferences.putLogValue(context, detail, currentTime);
        }
    }

    /**
     * wifi：入・滞在・出のログを作成
     * @param context：コンテキスト
     * @param eventName：ログタイプ名
     * @param isSend：送信要求するかどうか
     */
    private static void sendQueuedEvent(Context context, String detail, String uuid, String major, String minor,
            String info, String beacon, String eventName, boolean isSend)
    {
        try {
            // The request gets the caller's event name, so one builder covers arrive_wifi,
            // visit_wifi and depart_wifi.
            String logName = eventName;
            BaseRequest request = new WifiProximityRequest(context.getApplicationContext(), detail, uuid, major, minor, info, beacon, logName);
            sendEvent(logName, request.buildPayload(), context);
            if (isSend) {
                // The send request carries only the log name, without the -1 and log-type
                // arguments used by the beacon paths.
                RequestExecutor.getInstance(context).sendRequest(logName);
            }
        } catch (Exception ignore) {}
    }

    /**
     * 独自ビーコン（タグあり）のログを作成
     * @param context：コンテキスト
     * @param logName：ログタイプ名
     * @param isSend：送信要求するかどうか
     */
    private static void sendWifiTagEvent(Context context, String detail, String uuid, String major, String minor, String extra, String logName, boolean isSend)
    {
        try {
            // Despite the method name, this builds a BeaconTagProximityRequest and sends with the
            // "ppbeacon_tag_proximity" type used by the ppbeacon tagged callers.
            BaseRequest request = new BeaconTagProximityRequest(context.getApplicationContext(), detail, uuid, major, minor, extra, logName);
            sendEvent(logName, request.buildPayload(), context);
            if (isSend) {
                RequestExecutor.getInstance(context).sendRequest(logName, -1, "ppbeacon_tag_proximity");
            }
        } catch (Exception ignore) {}
    }

    /**
     *「入wifi」ログを作成
     */
    public static void sendArriveWifi(final Context context, final String detail, final String uuid, final String major, final String minor,
            final String extra, final String beaconId)
    {
        String logName = "arrive_wifi";
        int sendCount = SettingsPrefs.getWifiArriveSendInterval(context);
        // The key is plain "arrive_wifi", shared with sendArriveWifiTagged, so a check in either
        // path affects the other's timer.
        boolean isSend = isRateLimited(context, logName, sendCount, null);
        sendQueuedEvent(context, detail, uuid, major, minor, extra, beaconId, logName, isSend);
    }

    /**
     * wifi：滞在ログを作成
     */
    public static void sendVisitWifi(final Context context, final String detail, final String uuid, final String major, final String minor,
            final String extra, final String beaconId)
    {
        if (!AppConfigStore.isPpm2WifiVisit(context)) return;
        final long currentTime = DateUtil.toMillis(new Date());
        long visitCount = PreferenceUtils.getLongOrZero(context, "pp_logs_data", detail);
        // The Wi-Fi visit path uses its own create interval from settings, in seconds times 1000,
        // and records the time with putLogTime rather than putLogValue.
        int visitTime = SettingsPrefs.getCreateWifiVisitCount(context) * 1000;
        long dt = currentTime - visitCount;
        if ((visitTime <= dt) || (dt < 0)) {
            String logName = "visit_wifi";
            int sendCount = SettingsPrefs.getWifiVisitSendInterval(context);
            boolean isSend = isRateLimited(context, logName, sendCount, null);
            sendQueuedEvent(context, detail, uuid, major, minor, extra, beaconId, logName, isSend);
            LogsPreferences.putLogTime(context, detail, currentTime);
        }
    }

    /**
     *「出wifi」ログを作成
     */
    public static void sendDepartWifi(final Context context, final String detail, final String uuid, final String major, final String minor,
            final String extra, final String beaconId)
    {
        String logName = "depart_wifi";
        int sendCount = SettingsPrefs.getWifiDepartSendInterval(context);
        // The key "depart_wifi" is shared with sendDepartWifiTagged.
        boolean isSend = isRateLimited(context, logName, sendCount, null);
        sendQueuedEvent(context, detail, uuid, major, minor, extra, beaconId, logName, isSend);
    }

    /**
     * 保存済みの位置情報履歴を24件ずつlocationログとして保存
     * @param context：コンテキスト
     */
    public static void sendLocationHistory(Context context)
    {
        try {
            // 保存済座標情報取得
            if (TextUtils.isEmpty(LogsPreferences.getDetailLocationHistory(context))) return;
            String locations = LogsPreferences.getDetailLocationHistory(context);
            // 保存済座標情報クリア
            PreferenceUtils.putString(context, "pp_logs_data", "detail_location_history_key", null);
            // The separator is passed as the regex "\\|", so entries are split on a literal pipe.
            // A null result ends the method with the history already cleared.
            String[] locationInfo = CoordinateParser.split(locations, "\\|");
            if (locationInfo == null) return;
            StringBuilder bulkHistory = new StringBuilder();
            StringBuilder detailHistory = new StringBuilder();
            int sendCount = 0;
            for (String locationTemp : locationInfo) {
                String info = null;
                try {
                    String[] info2 = CoordinateParser.split(locationTemp, "_");
                    // An entry needs at least four "_"-separated fields. Fields 0 and 1 go to
                    // MeshCode, and field 3 is joined with mesh element 5. For example, "a_b_c_d"
                    // gives "d,<mesh[5]>".
                    if ((info2 != null) && (4 <= info2.length)) {
                        String[] mesh = MeshCode.toMeshCodeFromStrings(info2[0], info2[1]);
                        if (mesh != null) {
                            info = info2[3] + "," + mesh[5];
                        }
                    }
                } catch (Exception ee) { continue; }
                // An entry that gave no info, such as too few fields or a null mesh, is skipped
                // and not counted toward the batch.
                if (TextUtils.isEmpty(info)) continue;
                // 保存済座標情報をバルクに保存
                if (bulkHistory.length() > 0) bulkHistory.append("_");
                bulkHistory.append(info);
                ++sendCount;
                // The raw entries are kept in the detail only when the detail-location setting is
                // on. Otherwise an empty detail string is sent with each batch.
                if (SettingsPrefs.isDetailLocValue(context)) {
                    // 保存済座標情報をdetailに保存
                    if (detailHistory.length() > 0) detailHistory.append("|");
                    detailHistory.append(locationTemp);
                }
                // Batches hold 24 entries. For example, 50 valid entries give location logs of 24,
                // 24 and 2, with the last written after the loop.
                if (24 <= sendCount) {
                    // 位置情報送信
                    sendLocation(context, bulkHistory.toString(), detailHistory.toString());
                    // バルクをクリア
                    bulkHistory.setLength(0);
                    // detailをクリア
                    detailHistory.setLength(0);
                    sendCount = 0;
                }

            }
            // Writes the remaining entries, 1 to 23 of them, that did not fill a batch.
            if (bulkHistory.length() > 0) {
                sendLocation(context, bulkHistory.toString(), detailHistory.toString());
            }
        } catch (Exception ignore) {}
    }

    public static void sendToBeLocationHistory(Context context)
    {
        try {
            // The first read only checks that some history exists. The JSON actually parsed is
            // then read with getString2 from "detail_to_be_location_history_key" and cleared from
            // preferences.
            String locations = LogsPreferences.getToBeLocationHistory(context);
            if (TextUtils.isEmpty(locations)) return;
            locations = PreferenceUtils.getString2(context, "pp_logs_data", "detail_to_be_location_history_key");
            PreferenceUtils.putString(context, "pp_logs_data", "detail_to_be_location_history_key", null);
            // Invalid JSON throws into the outer catch. The key is already cleared, so that
            // history is dropped.
            JSONArray historyArray = new JSONArray(locations);
            if (historyArray.length() <= 0) return;
            int i = 0;
            JSONArray bulkArray = new JSONArray();
            StringBuilder bulkHistory = new StringBuilder();
            String[] coord;
            String info = null;
            for (i = 0; i < historyArray.length(); i++) {
                JSONObject historyObj = historyArray.getJSONObject(i);
                try {
                    // info is reset for each element so a failed parse cannot reuse the previous
                    // element's value.
                    info = null;
                    if (historyObj != null)  {
                        // Each element needs numeric "lat", "lon" and "time" fields. Any missing
                        // field leaves info null and the element is skipped.
                        coord = MeshCode.toMeshCode(historyObj.getDouble("lat"), historyObj.getDouble("lon"));
                        if (coord != null) {
                            info = historyObj.getLong("time") + "," + coord[5];
                        }
                    }
                } catch (Exception e) {}
                try {
                    if ((info == null) || ("".equalsIgnoreCase(info))) continue;
                    if (bulkHistory.length() > 0) {
                        bulkHistory.append("_");
                    }
                    bulkHistory.append(info);
                } catch (Exception ee) { continue; }
                // Only elements that produced info are added, so bulkHistory and bulkArray always
                // hold the same number of entries.
                bulkArray.put(historyObj);

                // Batches of 24 elements, as in sendLocationHistory. Each batch pairs the
                // "_"-joined time,mesh string with the JSON of the same elements.
                if (24 <= bulkArray.length()) {
                    sendToBeLocation(context, bulkHistory.toString(), bulkArray.toString());
                    bulkHistory.setLength(0);
                    bulkArray = new JSONArray();
                }
            }
            // Writes the final partial batch, if there is one.
            if (0 < bulkArray.length()) {
                sendToBeLocation(context, bulkHistory.toString(), bulkArray.toString());
            }
        } catch (Exception ignore) {}
    }

    /**
     * IMPのログを作成
     */
    public static void sendImpression(Context context, String detail, String uuid, String major, String minor,
                                   String pdb, String rssi, String extra)
    {
        // A ClickEvent with the "IMP" type and a false flag. dispatchEvent takes its label as the
        // topic, and the IMP send count picks scheduler registration or the "IMP" interval key.
        BaseRequest request = new ClickEvent(context, detail, uuid, major, "IMP", false, minor, pdb, rssi, extra);
        String logName = "IMP";
        int sendCount = SettingsPrefs.getImpSendCount(context);
        dispatchEvent(context, logName, sendCount, request);
    }

    /**
     * IMPのログを作成
     */
    public static void sendImpressionTracked(Context context, String detail, String uuid, String major, String minor,
                                          String pdb, String rssi, String bulk)
    {
        // Same as sendImpression but with the flag set to true, and bulk in the last position.
        BaseRequest request = new ClickEvent(context, detail, uuid, major, "IMP", true, minor, pdb, rssi, bulk);
        String logName = "IMP";
        int sendCount = SettingsPrefs.getImpSendCount(context);
        dispatchEvent(context, logName, sendCount, request);
    }

    /**
     * ジオ：「サービス開始」のログを作成
     * @param context：コンテキスト
     */
    public static void sendGeoServiceStart(final Context context) {
        try {
            BaseRequest request = new GeoStartPayload(context.getApplicationContext());
            sendEvent("servicestart_geo", request.buildPayload(), context);
            int sendCount = SettingsPrefs.getGeoAreaStartSendInterval(context);
            // The key is "servicestart_geo", separate from the iBeacon and Wi-Fi service-start
            // timers.
            boolean isSend = isRateLimited(context, "servicestart_geo", sendCount, null);
            if (isSend) RequestExecutor.getInstance(context).sendRequest("servicestart_geo");
        } catch (Exception ignore) {}
    }

    /**
     * ジオ：各種ログ項目を作成
     */
    private static void sendDetailEvent(Context context, String eventName, String detail, String uuid, String major, String minor,
                                        String extra, boolean isSend)
    {
        try {
            // One DetailPayload builder covers the at, inside and left geo logs, with the event
            // name used both as the log name and inside the payload.
            sendEvent(eventName, new DetailPayload(context, detail, uuid, major, minor, extra, eventName).buildPayload(), context);
            if (isSend) {
                // Sends with the event name only, with no log-type argument.
                RequestExecutor.getInstance(context).sendRequest(eventName);
            }
        } catch (Exception ignore) {}
    }

    /**
     * ジオ：「at」のログを作成
     * @param context：コンテキスト
     */
    public static void sendAtEvent(Context context, String detail, String uuid, String major, String minor,
                                        String extra)
    {
        String logName = "at";
        int sendCount = SettingsPrefs.getGeoAtSendInterval(context);
        // The "at" interval key is checked even though the log is saved inside sendDetailEvent
        // afterwards.
        boolean isSend = isRateLimited(context, logName, sendCount, null);
        sendDetailEvent(context, logName, detail, uuid, major, minor, extra, isSend);
    }

    /**
     * ジオ：「inside」のログを作成（送信要求はしない）
     * @param context：コンテキスト
     */
    public static void sendInsideEvent(Context context, String detail, String uuid, String major, String minor,
                                                 String extra)
    {
        String logName = "inside";
        // Passes false, so no send is requested and no interval timer is read or started for
        // "inside".
        sendDetailEvent(context, logName, detail, uuid, major, minor, extra, false);
    }

    /**
     * ジオ：「left」のログを作成
     * @param context：コンテキスト
     */
    public static void sendLeftEvent(Context context, String detail, String uuid, String major, String minor,
                                             String extra)
    {
        String logName = "left";
        int sendCount = SettingsPrefs.getGeoLeftSendInterval(context);
        // The "left" key has its own geo interval from settings.
        boolean isSend = isRateLimited(context, logName, sendCount, null);
        sendDetailEvent(context, logName, detail, uuid, major, minor, extra, isSend);
    }

    /**
     * Wi-Fi：「サービス開始」のログを作成
     * @param context：コンテキスト
     */
    public static void sendWifiServiceStart(final Context context) {
        try {
            BaseRequest request = new WifiServiceStartRequest(context.getApplicationContext());
            sendEvent("servicestart_wifi", request.buildPayload(), context);
            int sendCount = SettingsPrefs.getWifiStartSendInterval(context);
            // Same save-then-check flow as sendServiceStart, using the Wi-Fi start interval and
            // the key "servicestart_wifi".
            boolean isSend = isRateLimited(context, "servicestart_wifi", sendCount, null);
            if (isSend) RequestExecutor.getInstance(context).sendRequest("servicestart_wifi");
        } catch (Exception ignore) {}
    }

    /**
     * ユーザー統計ログを作成
     * @param context：コンテキスト
     */
    public static void sendUserStatistics(final Context context) {
        try {
            long millis = DateUtil.toMillis(new Date());
            long previous = PreferenceUtils.getLongOrZero(context, "pp_logs_data", "user_statistics_log_started");
            // 前回発行から23時間55分以上経過した場合は発行
            if ((23 * 60 * 60 * 1000 + 55 * 60 * 1000) <= (millis - previous) || 0 > (millis - previous)) {
                // The new timestamp is written before the payload is built. If the payload then
                // throws, no USER log is made until the interval passes again.
                PreferenceUtils.putLong(context, "pp_logs_data", "user_statistics_log_started", DateUtil.toMillis(new Date()));
                BaseRequest request2 = new IBeaconActRequest(context.getApplicationContext());
                // USER logs are stored only and no send request is made here.
                sendEvent("USER", request2.buildPayload(), context);
            }
        } catch (Exception ignore) {}
    }

    /**
     * タグあり・滞在ビーコン
     * @param context：コンテキスト
     * @param detail：ビーコン受信のデータ
     */
    public static void sendVisitTagged(Context context, String detail, String uuid, String major, String minor, String extra)
    {
        // Tagged iBeacon visit. It uses the same create interval and per-detail timestamp as
        // sendVisit, with the "visit_ibeacon_tag_proximity" send key.
        if (!AppConfigStore.isPpm2IbeaconTagVisit(context)) return;
        if (TextUtils.isEmpty(detail)) return;
        final long currentTime = DateUtil.toMillis(new Date());
        long visitTime = PreferenceUtils.getLongOrZero(context, "pp_logs_data", detail);
        int visitCount = SettingsPrefs.getCreateVisitCount(context) * 1000;
        long dt = currentTime - visitTime;
        if ((visitCount <= dt) || (dt < 0)) {
            String logName = "visit";
            int sendCount = SettingsPrefs.getVisitSendCount(context);
            boolean isSend = isRateLimited(context, logName, sendCount, "ibeacon_tag_proximity");
            sendIbeaconTagEvent(context, detail, uuid, major, minor, extra, logName, isSend);
            LogsPreferences.putLogValue(context, detail, currentTime);

        }
    }

    /**
     * 独自ビーコン（タグあり）・入り
     * @param context：コンテキスト
     * @param detail：ビーコン受信のデータ
     */
    public static void sendArriveBeaconTagged(Context context, String detail, String uuid, String major, String minor, String extra)
    {
        // Ppbeacon tagged arrive. The interval key is "arrive_ppbeacon_tag_proximity".
        if (TextUtils.isEmpty(detail)) return;
        String logName = "arrive";
        int sendCount = SettingsPrefs.getArriveSendCount(context);
        boolean isSend = isRateLimited(context, logName, sendCount, "ppbeacon_tag_proximity");
        sendWifiTagEvent(context, detail, uuid, major, minor, extra, logName, isSend);
    }

    /**
     * 独自ビーコン（タグあり）・滞在
     * @param context：コンテキスト
     * @param detail：ビーコン受信のデータ
     */
    public static void sendVisitBeaconTagged(Context context, String detail, String uuid, String major, String minor, String extra)
    {
        // Same per-detail visit gating as sendVisit, using the ppbeacon tag visit flag and the
        // "visit_ppbeacon_tag_proximity" send key.
        if (!AppConfigStore.isPpm2PpbeaconTagVisit(context)) return;
        if (TextUtils.isEmpty(detail)) return;
        final long currentTime = DateUtil.toMillis(new Date());
        long visitTime = PreferenceUtils.getLongOrZero(context, "pp_logs_data", detail);
        int visitCount = SettingsPrefs.getCreateVisitCount(context) * 1000;
        long dt = currentTime - visitTime;
        if ((visitCount <= dt) || (dt < 0)) {
            String logName = "visit";
            int sendCount = SettingsPrefs.getVisitSendCount(context);
            boolean isSend = isRateLimited(context, logName, sendCount, "ppbeacon_tag_proximity");
            sendWifiTagEvent(context, detail, uuid, major, minor, extra, logName, isSend);
            LogsPreferences.putLogValue(context, detail, currentTime);
        }
    }

    /**
     * 独自ビーコン（タグあり）・出
     * @param context：コンテキスト
     * @param detail：ビーコン受信のデータ
     */
    public static void sendDepartBeaconTagged(Context context, String detail, String uuid, String major, String minor, String extra)
    {
        // The interval key is "depart_ppbeacon_tag_proximity". An empty detail stores nothing.
        if (TextUtils.isEmpty(detail)) return;
        String logName = "depart";
        int sendCount = SettingsPrefs.getDepartSendCount(context);
        boolean isSend = isRateLimited(context, logName, sendCount, "ppbeacon_tag_proximity");
        sendWifiTagEvent(context, detail, uuid, major, minor, extra, logName, isSend);
    }

    /**
     * タグあり・出wifi
     * @param context：コンテキスト
     * @param bulk：wifi受信のデータ
     */
    public static void sendDepartWifiTagged(Context context, String bulk, String uuid, String major, String minor, String ssid)
    {
        // bulk is passed on as the detail argument of sendWifiDetail, and ssid as its extra
        // argument.
        if (TextUtils.isEmpty(bulk)) return;
        int sendCount = SettingsPrefs.getWifiDepartSendInterval(context);
        boolean isSend = isRateLimited(context, "depart_wifi", sendCount, null);
        sendWifiDetail(context, bulk, uuid, major, minor, ssid, "depart_wifi", isSend);
    }

    /**
     * タグあり・入wifi
     * @param context：コンテキスト
     * @param bulk：wifi受信のデータ
     */
    public static void sendArriveWifiTagged(Context context, String bulk, String uuid, String major, String minor, String ssid)
    {
        if (TextUtils.isEmpty(bulk)) return;
        int sendCount = SettingsPrefs.getWifiArriveSendInterval(context);
        // The key "arrive_wifi" is shared with the untagged sendArriveWifi path.
        boolean isSend = isRateLimited(context, "arrive_wifi", sendCount, null);
        sendWifiDetail(context, bulk, uuid, major, minor, ssid, "arrive_wifi", isSend);
    }

    /**
     * タグあり・滞在wifi
     * @param context：コンテキスト
     * @param bulk：wifi受信のデータ
     */
    public static void sendVisitWifiTagged(Context context, String bulk, String uuid, String major, String minor, String ssid)
    {
        if (!AppConfigStore.isPpm2WifiTagVisit(context)) return;
        if (TextUtils.isEmpty(bulk)) return;
        final long currentTime = DateUtil.toMillis(new Date());
        // The last visit time is keyed by the bulk string, and the Wi-Fi create interval in
        // seconds is converted to milliseconds below.
        long visitTime = PreferenceUtils.getLongOrZero(context, "pp_logs_data", bulk);
        int visitCount = SettingsPrefs.getCreateWifiVisitCount(context) * 1000;

        long dt = currentTime - visitTime;
        if ((visitCount <= dt) || (dt < 0)) {
            int sendCount = SettingsPrefs.getWifiVisitSendInterval(context);
            boolean isSend = isRateLimited(context, "visit_wifi", sendCount, null);
            sendWifiDetail(context, bulk, uuid, major, minor, ssid, "visit_wifi", isSend);
            // Saved with putLogTime, like sendVisitWifi, and keyed by bulk.
            LogsPreferences.putLogTime(context, bulk, currentTime);
        }
    }

    /**
     * タグあり・wifi ログを作成
     * @param context：コンテキスト
     * @param detail：wifi受信のデータ
     * @param logName：ログタイプ名
     * @param isSend：送信要求するかどうか
     */
    private static void sendWifiDetail(Context context, String detail, String uuid, String major, String minor,
            String extra, String logName, boolean isSend)
    {
        try {
            // Builds a WifiTagProximityRequest. The send request carries only the log name, as in
            // sendQueuedEvent.
            BaseRequest request = new WifiTagProximityRequest(context.getApplicationContext(), detail, uuid, major, minor, extra, logName);
            sendEvent(logName, request.buildPayload(), context);
            if (isSend) {
                RequestExecutor.getInstance(context).sendRequest(logName);
            }
        } catch (Exception ignore) {}
    }

    /**
     * エラーレコードを端末内データベースに保存
     * @param context：コンテキスト
     * @param record：エラーレコード
     */
    private static synchronized void buildAndStore(Context context, EventRecord record) {
        // Synchronized, like sendEvent, so record inserts from concurrent callers are serialized.
        // Fields are copied from the EventRecord and static device getters into one RecordEntry.
        RecordEntry entry = new RecordEntry();
        entry.platformVersion = PlatformVersion.getSdkTag();
        // Math.random() gives a double in [0, 1), stored as its string form.
        entry.nonce = String.valueOf(Math.random());
        entry.sdkVersion = record.getSdkVersion();
        entry.appId = record.getAppId();
        entry.appVersion = record.getAppVersion();
        // Time and date are formatted by two separate calls to the current clock.
        entry.time = DateUtil.formatNow("HHmmss");
        entry.date = DateUtil.formatNow("yyyyMMdd");
        entry.osVersion = EventRecord.getOsVersion();
        entry.errorCode = record.getErrorCode();
        entry.errorMessage = record.getErrorMessage();
        entry.errorDetail = record.getErrorDetail();
        entry.className = record.getClassName();
        entry.methodName = record.getMethodName();
        entry.lineNumber = record.getLineNumber();
        entry.stackTrace = record.getStackTrace();
        entry.threadName = record.getThreadName();
        entry.processName = record.getProcessName();
        entry.deviceModel = EventRecord.getDeviceModel();
        entry.manufacturer = EventRecord.getManufacturer();
        entry.networkType = record.getNetworkType();
        entry.carrier = record.getCarrier();
        entry.latitude = record.getLatitude();
        entry.longitude = record.getLongitude();
        RecordStore.save(context, entry);
    }
}
