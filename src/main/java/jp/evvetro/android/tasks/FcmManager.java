/*
 * Sends beaconAuth, userInfo and noticeList requests upstream over Firebase Cloud Messaging and
 * matches the downstream replies to them by message id. It also handles the server-pushed
 * serverPush and insidePush messages. Each send stores the request's context in pendingRequests
 * and starts a 3-second daemon timer. RetryTask resends an unanswered request under a fresh id
 * once it is 10 seconds old, at most twice, and then drops it. onMessageReceived rebuilds paged
 * replies in partialResponses, claims and removes the pending entry, stops the timer when none
 * remain, and posts the handling to MainHandlerThreadTask; the send methods, this reply path and
 * RetryTask all lock the manager's monitor around the two maps.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.model.RequestParams;
import jp.evvetro.android.request.InsidePushListRequest;
import jp.evvetro.android.constants.AppConfig;
import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.geoarea.PushLocationManager;
import jp.evvetro.android.notification.NotificationItem;
import jp.evvetro.android.notification.firebase.FirebaseHolder;
import jp.evvetro.android.notification.remote.RemoteMessageHandler;
import jp.evvetro.android.util.CoordinateParser;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.util.TokenSyncTask;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.SettingsPrefs;
import jp.evvetro.android.storage.UuidStore;

import org.json.JSONObject;

public final class FcmManager {

    /**
     * The upstream destination: the sender id followed by the FCM upstream domain; every request
     * and every resend is addressed here.
     */
    private static final String fcmSenderId = AppConfig.getSenderId() + "@gcm.googleapis.com";
    /**
     * Inbound messages are accepted when their sender equals the sender id or starts with this
     * prefix, that is, topics belonging to this sender.
     */
    public static final String topicPrefix = "/topics/" + AppConfig.getSenderId() + '_';
    /**
     * Guards only singleton creation; the request maps are guarded by the manager's own monitor
     * instead.
     */
    private static final Object lock = new Object();
    private static FcmManager instance;
    private Context context;
    private Timer timer;
    /**
     * Created lazily by addNotifiedEntry; maps a push key to the time in millis it was last
     * notified, holding at most 100 keys.
     */
    private BoundedLinkedMap<String, Long> notifiedMap;
    /**
     * Message id to request context: send time, sendCount, the built RemoteMessage, plus rssi,
     * tagInfo or notificationList depending on the type; the whole map is handed to the reply
     * handler.
     */
    protected HashMap<String, HashMap<String, Object>> pendingRequests = new HashMap();
    /**
     * Message id to (page number to page text) for replies whose pages have not all arrived yet.
     */
    protected HashMap<String, HashMap<Integer, String>> partialResponses = new HashMap();
    /**
     * Set together with timer and cleared together with it, so it is non-null exactly while the
     * retry timer runs.
     */
    private RetryTask retryTask = null;

    private FcmManager(Context context) {
        this.context = context;
        this.pendingRequests = new HashMap();
        this.partialResponses = new HashMap();
    }

    /**
     * Builds a 32-character id, each character picked with SecureRandom from the 36-character
     * alphabet string; it is used both as the FCM message id and as the key in pendingRequests and
     * partialResponses.
     */
    private static String generateRandomId(int i) {
        StringBuilder builder = new StringBuilder();
        for (int i2 = 0; i2 < 32; i2++) {
            int i3 = new SecureRandom().nextInt(36);
            builder.append("0123456789abcdefghizklmnopqrstuvwxyz".substring(i3, i3 + 1));
        }
        return builder.toString();
    }

    /**
     * The first call creates the manager; every later call replaces its context with the one
     * passed, so later sends and handlers use the most recent caller's context.
     */
    public static synchronized FcmManager getInstance(Context context) {
        FcmManager fcmManager;
        synchronized (lock) {
            if (instance == null) {
                instance = new FcmManager(context);
                fcmManager = instance;
            } else {
                fcmManager = instance;
                fcmManager.context = context;
            }
        }
        return fcmManager;
    }

    /**
     * 通知判定
     *
     * @param notifiedKey 通知済キー
     * @param receiveDateTime FCM受信日時
     * @return true: 通知する false: 通知しない
     */
    private boolean shouldNotify(String notifiedKey, long receiveDateTime) {

        // 処理開始ログ
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("[PPFcmManager][judgeNotifiedNotification] notifiedKey : ");
        logMsg.append(notifiedKey);
        logMsg.append(", 通知受信時間 : ");
        logMsg.append(DateUtil.formatMillis(receiveDateTime, "yyyy/MM/dd HH:mm:ss.SSS"));

        // Stays true unless the key was seen before and this receipt falls in [lastTime, lastTime
        // + 60000). Example: last at 1,000,000 ms, now 1,030,000 gives false; now 1,060,000 gives
        // true; a clock that moved back (now < lastTime) also gives true.
        boolean result = true;
        if (this.notifiedMap != null && this.notifiedMap.containsKey(notifiedKey)) {

            // 前回値を取得する
            long lastTime = this.notifiedMap.get(notifiedKey);

            logMsg = new StringBuilder();
            logMsg.append("[PPFcmManager][judgeNotifiedNotification] 前回通知時間 : ");
            logMsg.append(DateUtil.formatMillis(lastTime, "yyyy/MM/dd HH:mm:ss.SSS"));

            // 前回通知から1分未満の受信は通知しない
            if (receiveDateTime < lastTime + 60000) {
                if (receiveDateTime >= lastTime) {
                    result = false;
                }
            }
        }

        return result;

    }

    /**
     * 通知済リスト格納処理
     *
     * @param notifiedKey 　通知済キー
     * @param receiveDateTime FCM受信日時
     */
    private void addNotifiedEntry(String notifiedKey, long receiveDateTime) {

        // 処理開始ログ
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("[PPFcmManager][addNotifiedMapList] notifiedKey : ");
        logMsg.append(notifiedKey);
        logMsg.append(", 通知受信時間 : ");
        logMsg.append(DateUtil.formatMillis(receiveDateTime, "yyyy/MM/dd HH:mm:ss.SSS"));

        // Only called after shouldNotify allowed the push, so put overwrites the key's time and
        // the one-minute window restarts from the latest notified receipt.
        if (this.notifiedMap == null) {
            this.notifiedMap = new BoundedLinkedMap<>();
        }
        this.notifiedMap.put(notifiedKey, receiveDateTime);

    }

    /**
     * Only one timer exists at a time; a call while it runs leaves it alone and the new entry
     * joins the running cycle. The first run is immediate, then every 3000 ms.
     */
    private void startRetryTimer() {
        if (this.timer == null) {
            this.retryTask = new RetryTask(this);
            this.timer = new Timer(true);
            this.timer.schedule(this.retryTask, 0, 3000);
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so both fields are nulled to let the next
     * startRetryTimer build a fresh timer and task.
     */
    private void stopRetryTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
            this.retryTask = null;
        }
    }

    /**
     * Deletes the token for the sender id and "FCM" scope on the holder's app; if the delete
     * throws IOException the stored registration id is left as it was, because the clearing call
     * is skipped.
     */
    public final void deleteFcmToken() {
        try {
            String senderId = AppConfig.getSenderId();
            FirebaseInstanceId.getInstance(FirebaseHolder.getInstance().getApp(this.context)).deleteToken(senderId, "FCM");
            UuidStore.setFcmRegistrationId(this.context, null);
        } catch (IOException e) {
        }
    }

    /**
     * After the optional debug broadcast, nothing is processed while the SDK is remotely stopped,
     * the service is not started, or the sender is neither the sender id nor one of its topics.
     * request_type then selects a reply to one of the three upstream types, serverPush or
     * insidePush; any other type is ignored.
     */
    public final void onMessageReceived(RemoteMessage remoteMessage) {

        String from = remoteMessage.getFrom();

        // FCM受信の通知
        if (SdkFlags.isSdkDevelop(this.context)) {
            // Only in development builds with geo-area debug on: the data, the sender and the
            // receive time go as JSON in a broadcast limited to the app's own package, before any
            // filtering; any failure is swallowed so normal handling still runs.
            if ((this.context != null) && SdkFlags.isDebugGeoArea(this.context)) {
                Context appContext = this.context;

                RemoteMessage remoteMsg = remoteMessage;
                if (remoteMsg != null) {
                    try {
                        JSONObject remoteJsonObject = null;
                        if ( remoteMsg.getData() != null ) {
                            remoteJsonObject =  new JSONObject(remoteMsg.getData());
                        } else {
                            remoteJsonObject =  new JSONObject();
                        }

                        remoteJsonObject.put("SenderID", remoteMsg.getFrom() );
                        remoteJsonObject.put("FCM_Receive_Time", DateUtil.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS"));
                        Intent intent = new Intent();

                        // IntentのActionを設定
                        intent.setAction("jp.evvetro.location.android.PP_INSIDE_PUSH_ACTION");
                        // IntentにFCM受信時のDataを設定
                        intent.putExtra("pp_inside_fcm_data", remoteJsonObject.toString());
                        // PackageNameを設定
                        intent.setPackage(appContext.getPackageName());
                        // ブロードキャストを送信
                        appContext.sendBroadcast(intent);
                    } catch ( Exception e ) {
                    }

                }
            }
        }

        if (!PermissionPreferences.isRemoteStopPpsdk(this.context)) {
            if (PermissionPreferences.isServiceStarted(this.context) && !TextUtils.isEmpty(from) && (from.equals(AppConfig.getSenderId()) || from.startsWith(topicPrefix))) {
                String[] strArr = new String[3];
                strArr[0] = "noticeList";
                strArr[1] = "beaconAuth";
                strArr[2] = "userInfo";
                if (remoteMessage.getData().size() > 0) {
                    Map<String, String> data = remoteMessage.getData();
                    final String requestType = (String) data.get("request_type");
                    final String messageId = (String) data.get("message_id");
                    // A reply needs a message id and one of the three upstream types;
                    // response_page reads "total-page", so "3-2" is page 2 of 3. A value without
                    // exactly two parts, or with a non-number, drops the message.
                    if (messageId != null && requestType != null && ArrayUtils.contains(strArr, requestType)) {
                        String[] pages = CoordinateParser.split((String) data.get("response_page"), "-");
                        if (pages != null && 2 == pages.length) {
                            int totalPages;
                            int page;
                            try {
                                totalPages = Integer.parseInt(pages[0]);
                                page = Integer.parseInt(pages[1]);
                            } catch (NumberFormatException e) {
                                return;
                            }
                            String responseData = (String) data.get("response_data");
                            final StringBuilder stringBuilder = new StringBuilder();
                            // A reply sent as "1-1" is used directly; every other page goes
                            // through reassembly.
                            if (1 == totalPages && 1 == page) {
                                stringBuilder.append(responseData);
                            } else {
                                synchronized (this) {
                                // 分割受信したレスポンスを揃うまで保持し、ページ番号順に結合する
                                HashMap<Integer, String> receivedPages;
                                // The entry is taken out while it is updated and put back only if
                                // pages are still missing, so a complete set leaves nothing
                                // behind. Example: "3-1" and "3-3" are held; "3-2" brings the size
                                // to 3 and falls through. A repeated page overwrites its own key
                                // and does not raise the size.
                                if (this.partialResponses.containsKey(messageId)) {
                                    receivedPages = this.partialResponses.get(messageId);
                                    this.partialResponses.remove(messageId);
                                } else {
                                    receivedPages = new HashMap<>();
                                }
                                receivedPages.put(Integer.valueOf(page), responseData);
                                if (totalPages != receivedPages.size()) {
                                    this.partialResponses.put(messageId, receivedPages);
                                    return;
                                }
                                // i is incremented before the lookup, so keys 1..total are joined
                                // in order; a page whose text is empty or null adds nothing.
                                int i = 0;
                                while (i < receivedPages.size()) {
                                    i++;
                                    String pageData = receivedPages.get(Integer.valueOf(i));
                                    if (!TextUtils.isEmpty(pageData)) {
                                        stringBuilder.append(pageData);
                                    }
                                }
                                }
                            }
                            final HashMap<String, Object> pendingRequest;
                            // Claiming and removing the entry under the lock means each reply is
                            // handled at most once and RetryTask cannot resend it afterwards. A
                            // reply whose id was timed out or replaced by a resend finds no entry,
                            // and its task does nothing.
                            synchronized (this) {
                                if (this.pendingRequests.containsKey(messageId)) {
                                    pendingRequest = this.pendingRequests.get(messageId);
                                    this.pendingRequests.remove(messageId);
                                    if (this.pendingRequests.size() == 0) {
                                        stopRetryTimer();
                                    }
                                } else {
                                    pendingRequest = null;
                                }
                            }
                            // Runs on a MainHandlerThreadTask queue, not the FCM thread; it acts
                            // only when a pending entry was claimed.
                            Runnable r0 = new Runnable() {
                                @Override
                                public final void run() {
                                    try {
                                        if (pendingRequest != null) {
                                            NotificationTask notificationTask = new NotificationTask();
                                            new BeaconScanner();

                                            char c = '\uffff';
                                            switch (requestType.hashCode()) {
                                                case -266803431:
                                                    if (requestType.equals("userInfo")) {
                                                        c = 1;
                                                    }
                                                    break;
                                                case -1269526634:
                                                    if (requestType.equals("noticeList")) {
                                                        c = 0;
                                                    }
                                                    break;
                                                case -1743823860:
                                                    if (requestType.equals("beaconAuth")) {
                                                        c = 2;
                                                    }
                                                    break;
                                            }
                                            // Each handler gets the joined reply text and the
                                            // claimed context map: noticeList goes to
                                            // notifyFromTask, userInfo to sendNotificationList,
                                            // and beaconAuth to BeaconScanner.onRssiUpdate.
                                            if (c == 0) {
                                                notificationTask.notifyFromTask(FcmManager.this.context, stringBuilder.toString(), pendingRequest);
                                            } else if (c == 1) {
                                                notificationTask.sendNotificationList(FcmManager.this.context, stringBuilder.toString(), pendingRequest);
                                            } else if (c == 2) {
                                                BeaconScanner.onRssiUpdate(FcmManager.this.context, stringBuilder.toString(), pendingRequest);
                                            }
                                        }
                                    } catch (Exception e) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        stringBuilder.append("[PPFcmManager][onMessageReceived] : ");
                                        stringBuilder.append(e.getMessage());
                                    }
                                }
                            };
                            // beaconAuth replies use the beacon queue, the other two types the
                            // notification queue.
                            if ("beaconAuth".equals(requestType)) {
                                MainHandlerThreadTask.getInstance(this.context).postBeacon(r0);
                            } else {
                                MainHandlerThreadTask.getInstance(this.context).postNotification(r0);
                            }
                        }
                    } else if ("serverPush".equals(requestType)) {
                        // 受信日時取得
                        long receiveDateTime = System.currentTimeMillis();
                        data.get("pp2_asns_notice_id");
                        // The field-name prefix keeps serverPush and insidePush ids apart in the
                        // one notifiedMap; a missing id turns into the suffix "null" through
                        // string concatenation.
                        String notifiedKey = "pp2_asns_notice_id_" + (String) data.get("pp2_asns_notice_id");
                        // A repeat within a minute is dropped before handling. The key is recorded
                        // only after handleTimeMessage returns, so an exception there leaves it
                        // unrecorded.
                        if (!shouldNotify(notifiedKey, receiveDateTime)) {
                            return;
                        }
                        new RemoteMessageHandler().handleTimeMessage(this.context, data);
                        addNotifiedEntry(notifiedKey, receiveDateTime);

                    } else if ("insidePush".equals(requestType)) {
                        // 受信日時取得
                        long receiveDateTime = System.currentTimeMillis();

                        // 計測モードと受信したプッシュ通知とを整合させて該当する処理を実施する。
                        if (PermissionPreferences.isGeoareaStarted(this.context)) {
                            // insidePush goes on only when geo-area monitoring is started and not
                            // remotely stopped, notifications are active and time push is not
                            // remotely stopped; otherwise it is dropped and nothing is recorded.
                            if ( !PermissionPreferences.isRemoteStopGeoarea(this.context) ) {
                                if (SettingsPrefs.isActiveNotification(this.context)) {

                                    // 緊急停止中の場合は処理しない
                                    if (!PermissionPreferences.isRemoteStopTimePush(this.context)) {
                                        // inside push受信時の処理実施

                                        final String pushId = (String) data.get("pp2_asns_inside_push_id");

                                        // A push with no id has no key to check against and is
                                        // dropped.
                                        if (TextUtils.isEmpty(pushId)) {
                                            return;
                                        }
                                        String notifiedKey = "pp2_asns_inside_push_id_" + pushId;
                                        if (!shouldNotify(notifiedKey, receiveDateTime)) {
                                            return;
                                        }

                                        // Runs on the geo-area queue; it needs location services
                                        // on and fine-location permission, then fetches the area
                                        // list for this push id.
                                        Runnable r4 = new Runnable() {
                                            @Override
                                            public final void run() {
                                            try {
                                                Context appContext = FcmManager.this.context;

                                                String id = pushId;
                                                if (LocationUtil.isLocationEnabled(appContext)
                                                        && LocationUtil.hasFineLocationPermission(appContext)) {

                                                    RequestParams fetchInsidePushList = new InsidePushListRequest(appContext, id).fetchInsidePushList();
                                                    if (fetchInsidePushList != null) {
                                                        List<GeoArea> arrayList = new ArrayList<>();
                                                        // A type-1 area counts as handled when it already
                                                        // has a circle session (refreshInsideArea); other
                                                        // types go through GeoAreaEventTask.reportInside.
                                                        // Areas answered false are kept for a location
                                                        // check, and an area that throws is not kept, while
                                                        // the loop goes on.
                                                        for (GeoArea geoArea : fetchInsidePushList.entries) {
                                                            try {
                                                                if (1 == geoArea.areaType
                                                                        ? !GeoAreaTask.refreshInsideArea(appContext, geoArea)
                                                                        : !GeoAreaEventTask.reportInside(appContext, geoArea)) {
                                                                    arrayList.add(geoArea);
                                                                }
                                                            } catch (Exception e) {
                                                                new StringBuilder("[PPGeoAreaTask][geoInsidePushFCM] セッション判定でエラー. : ").append(e.getMessage());
                                                            }
                                                        }
                                                        // Only the leftover areas replace entries. With a
                                                        // recent fix they are checked at once through
                                                        // pushInside; without one, PushLocationManager
                                                        // starts location updates carrying the list.
                                                        if (arrayList.size() != 0) {
                                                            fetchInsidePushList.entries = arrayList;
                                                            Location recentLocation = LocationUtil.getRecentLocation(appContext);
                                                            if (recentLocation == null) {
                                                                PushLocationManager.getInstance().startLocationUpdates(appContext, fetchInsidePushList);
                                                            } else {
                                                                GeoAreaTask.pushInside(appContext, fetchInsidePushList, recentLocation);
                                                            }
                                                        }
                                                    }
                                                }

                                            } catch ( Exception e) {
                                            }
                                            }
                                        };
                                        MainHandlerThreadTask.getInstance(this.context).postGeoArea(r4);
                                        // The key is recorded when the task is posted, not when it
                                        // ends, so a second push within the minute is dropped even
                                        // if this fetch fails.
                                        addNotifiedEntry(notifiedKey, receiveDateTime);

                                    }

                                }

                            }

                        }

                    }

                }

            }

        }
    }

    /**
     * Sends request_params as type beaconAuth with a 10-second TTL, then stores rssi, send time,
     * the message and sendCount 0 under the new id and starts the timer. The entry is stored after
     * send, but this method holds the monitor, so a reply on another thread waits at the reply
     * path's synchronized block until it exists.
     */
    public final synchronized void sendBeaconAuthRequest( JSONObject object, int i ) {
        Date date = new Date();
        FirebaseHolder.getInstance().refreshApp(this.context);
        FirebaseMessaging instance = FirebaseMessaging.getInstance();

        final String messageId = generateRandomId(32);
        final Integer rssi = i;

        RemoteMessage remoteMessage =
                new RemoteMessage.Builder(fcmSenderId)
                        .setMessageId(messageId)
                        .addData("request_params", object.toString())
                        .addData("request_type", "beaconAuth" )
                        .setTtl(10)
                        .build();

        instance.send(remoteMessage);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("rssi", rssi);
        hashMap.put("timestamp", date);
        hashMap.put("requestMessage", remoteMessage);
        hashMap.put("sendCount", Integer.valueOf(0));
        this.pendingRequests.put(messageId, hashMap);
        startRetryTimer();
    }

    /**
     * Same pattern for userInfo; the notification list and tag info are kept for
     * sendNotificationList when the reply arrives.
     */
    public final synchronized void sendUserInfoRequest( JSONObject object, List<NotificationItem> list, PPTagInf pPTagInf) {
        Date date = new Date();
        FirebaseHolder.getInstance().refreshApp(this.context);
        FirebaseMessaging instance = FirebaseMessaging.getInstance();
        String generateRandomId = generateRandomId(32);

        RemoteMessage remoteMessage = new RemoteMessage.Builder( fcmSenderId)
                .setMessageId(generateRandomId)
                .addData("request_params", object.toString())
                .addData("request_type", "userInfo")
                .setTtl(10)
                .build();

        instance.send(remoteMessage);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("notificationList", list);
        hashMap.put("tagInfo", pPTagInf);
        hashMap.put("timestamp", date);
        hashMap.put("requestMessage", remoteMessage);
        hashMap.put("sendCount", Integer.valueOf(0));
        this.pendingRequests.put(generateRandomId, hashMap);
        startRetryTimer();
    }

    /**
     * Same pattern for noticeList; only the tag info is kept, for notifyFromTask.
     */
    public final synchronized void sendNoticeListRequest(JSONObject object, PPTagInf tag) {
        Date now = new Date();

        FirebaseHolder.getInstance().refreshApp(this.context);

        FirebaseMessaging instance = FirebaseMessaging.getInstance();

        String generateRandomId = generateRandomId(32);

        RemoteMessage remoteMessage = new RemoteMessage.Builder(fcmSenderId)
                .setMessageId(generateRandomId)
                .addData("request_params", object.toString())
                .addData("request_type", "noticeList")
                .setTtl(10).build();

        instance.send(remoteMessage);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("tagInfo", tag);
        hashMap.put("timestamp", now);
        hashMap.put("requestMessage", remoteMessage);
        hashMap.put("sendCount", Integer.valueOf(0));
        this.pendingRequests.put(generateRandomId, hashMap);
        startRetryTimer();
    }

    /**
     * Delegates to TokenSyncTask.syncTokenOnStart with the current context.
     */
    public final void resetTagInfo() {
        TokenSyncTask.syncTokenOnStart( this.context );
    }

    /**
     * 通知済の通知番号の履歴を管理するリスト(最大100件)
     */
    private final class BoundedLinkedMap<K, V> extends LinkedHashMap<K, V> {

        /**
         * Returning true after the put that makes 101 entries drops the earliest-inserted key,
         * holding the map at 100.
         */
        @Override
        protected final boolean removeEldestEntry(Map.Entry<K, V> entry) {
            return size() > 100;
        }
    }

    /**
     * リトライ用タイムタスククラス
     */
    private static final class RetryTask extends TimerTask {
        private FcmManager manager;

        RetryTask(FcmManager fcmManager) {
            this.manager = fcmManager;
        }

        @Override
        public final void run() {
            // Locks the same monitor as the send methods and the reply path. The loop walks a copy
            // of the keys because entries are removed and added during it, and each key is checked
            // again in case it was already removed.
            synchronized (this.manager) {
            if (this.manager.pendingRequests.size() > 0) {
                for (String generateRandomId : new ArrayList<>(this.manager.pendingRequests.keySet())) {
                    if (this.manager.pendingRequests.containsKey(generateRandomId)) {
                        HashMap<String, Object> hashMap = this.manager.pendingRequests.get(generateRandomId);
                        // Age in whole seconds; 9 < time means at least 10 s, matching the TTL.
                        // With ticks at 0, 3, 6, 9 and 12 s, a request sent at 1 s is 2, 5 and 8 s
                        // old, then 11 s at the 12 s tick, where it is handled.
                        long time = (new Date().getTime() - ((Date) hashMap.get("timestamp")).getTime()) / 1000;

                        if (9 < time) {
                            int intValue = ((Integer) hashMap.get("sendCount")).intValue();
                            // The old id leaves both maps either way, so a late reply to it finds
                            // no entry and any pages gathered under it are discarded.
                            this.manager.pendingRequests.remove(generateRandomId);
                            this.manager.partialResponses.remove(generateRandomId);

                            // sendCount 2 means three sends have gone out, so the request is
                            // dropped. The timer stops only when this drop empties the map, and
                            // return ends the pass.
                            if (2 <= intValue) {

                                StringBuilder logMsg = new StringBuilder();
                                logMsg.append("[PPFcmManager]タイムアウトMessageID:");
                                logMsg.append(generateRandomId);

                                if (this.manager.pendingRequests.size() == 0) {
                                    this.manager.stopRetryTimer();
                                    return;
                                }
                            } else {
                                // 新しいメッセージIDで同じリクエストを再送する
                                int i = intValue + 1;
                                // Resends under a fresh id with request_params and request_type
                                // copied from the stored message. The same context map goes back
                                // in under the new id with a new time and sendCount + 1, so the
                                // handler still gets the original rssi, tags or list. The new key
                                // is not in the copied key list and is not revisited in this pass.
                                Date date = new Date();
                                FirebaseHolder.getInstance().refreshApp(this.manager.context);
                                FirebaseMessaging instance = FirebaseMessaging.getInstance();

                                String generateRandomId2 = generateRandomId(32);
                                RemoteMessage requestMessage = (RemoteMessage) hashMap.get("requestMessage");
                                String requestParams = (String) requestMessage.getData().get("request_params");
                                String requestType = (String) requestMessage.getData().get("request_type");

                                RemoteMessage build = new RemoteMessage.Builder(fcmSenderId)
                                        .setMessageId(generateRandomId2)
                                        .addData("request_params", requestParams)
                                        .addData("request_type", requestType)
                                        .setTtl(10)
                                        .build();

                                instance.send(build);

                                hashMap.put("timestamp", date);
                                hashMap.put("sendCount", Integer.valueOf(i));
                                hashMap.put("requestMessage", build);
                                this.manager.pendingRequests.put(generateRandomId2, hashMap);
                            }
                        }
                    }
                }
            }
            }
        }
    }
}
