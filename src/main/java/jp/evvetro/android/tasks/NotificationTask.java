/*
 * Decides whether each notification fetched for a tag may be shown, enforcing a global daily cap,
 * quiet hours and per-notification limits, and then shows it. sendNotification checks permission
 * and the local limits, stores the sdkCall flag in preferences and, when online, fetches the list
 * and passes it to processNotificationGroup. notifyFromTask and sendNotificationList enter later
 * with response strings and read that stored flag back. processNotificationGroup loads user info
 * when the list asks for it, and processNotifications filters each item through matchesUserData
 * and the frequency checks, sends it or queues it as app data, and records counts in preferences
 * and the counter database. Failures go out as numeric result codes through sendResultCode and as
 * broadcast error causes.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPElementInf;
import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.request.NoticeListRequest;
import jp.evvetro.android.request.UserInfoRequest;
import jp.evvetro.android.control.NotificationController;
import jp.evvetro.android.control.sender.ErrorCauseBroadcaster;
import jp.evvetro.android.control.sender.NotificationListenerSender;
import jp.evvetro.android.control.sender.SdkManagerListenerSender;
import jp.evvetro.android.data.dao.NotificationRecordRepository;
import jp.evvetro.android.data.entity.CounterEntry;
import jp.evvetro.android.data.provider.CounterDaoProvider;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.notification.NotificationBarSender;
import jp.evvetro.android.notification.NotificationItem;
import jp.evvetro.android.notification.NoticeListResult;
import jp.evvetro.android.notification.conditions.ConditionMap;
import jp.evvetro.android.notification.frequency.FrequencyConfig;
import jp.evvetro.android.notification.frequency.FrequencyConfigLoader;
import jp.evvetro.android.notification.frequency.FrequencyResetter;
import jp.evvetro.android.notification.tags.TagConfig;
import jp.evvetro.android.logger.PPLoggerCfgManager;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.NetworkUtil;
import jp.evvetro.android.util.PushTokenUtil;
import jp.evvetro.android.util.StringUtil;
import jp.evvetro.android.storage.NotificationPreferences;
import jp.evvetro.android.storage.PreferenceUtils;

public final class NotificationTask {

    /**
     * notifyFromTaskメソッド
     * @brief 通知情報リスト（レスポンス文字列）から通知を実施します
     * @param context
     * @param result
     * @param params
     */
    public void notifyFromTask(final Context context, final String result, final HashMap<String, Object> params) {
        // params must hold a PPTagInf under "tagInfo"; a value of any other type there throws
        // ClassCastException.
        PPTagInf taginf = (PPTagInf) params.get("tagInfo");

        // 通知情報リスト（レスポンス）
        NoticeListRequest request = new NoticeListRequest(context);
        NoticeListResult noticeList = request.parseNoticeList(result);

        // SDKManagerからの通知かどうか。
        boolean isSdkCall = PreferenceUtils.getBoolean2(context,
                    "PPTagNotificationTask", "sdkCall");

        // The sdkCall flag read above is the one sendNotification stored before its request, so
        // failures here reach the same listener as the original call.
        processNotificationGroup(context, noticeList, taginf, isSdkCall);
    }

    /**
     * sendNotificationメソッド
     * @brief タグ情報をもとに通知情報リストを取得して通知します
     * @param context
     * @param pptaginf
     */
    public void sendNotification(final Context context, final PPTagInf pptaginf, final boolean isSdkCall) {

        // パラメータのnullチェック
        if (null == context || null == pptaginf) {

            // タグ情報が渡されていないので、エラーをセットします。
            sendResultCode(1001, isSdkCall);

            // A missing context or tag info ends the call after code 1001, before any preference
            // is read or written.
            return;
        }

        // 通知の許可設定を確認します
        if(PushTokenUtil.isPostNotificationAllowed(context) == false){
            // Without notification permission the call stops with code 1010 and nothing is
            // fetched.
            sendResultCode(1010, isSdkCall);

            return;
        }

        // 通知バーの表示制限チェック
        FrequencyConfig frequencyConfig = null;

        // 最終通知日
        String lastNoticedDate = getLastNoticedDate(context);

        // 1日の通知回数
        boolean updateConfig = true; // コンフィグ更新フラグ
        // isToday below compares only the calendar day. On the same day the stored count is used;
        // on the first call of a new day this stays 0, and the stored daily count and database
        // error counter are cleared.
        int noticedCountDaily = 0; // ユーザ通知回数
        
        // 最終通知日はシステム日から「日単位」で比較します
        if (isToday(lastNoticedDate)) {
            // 現在の通知回数を取得
            noticedCountDaily = getNoticedCountDaily(context);
            
        } else {
            // 通知回数をゼロクリアします
            NotificationPreferences.setNoticedCountDaily(context, 0);
            // データベースエラーカウンタをクリア
            NotificationPreferences.setDatabaseErrorCount(context, 0);

        }

        // ローカルフリークエンシーの取得
        frequencyConfig = FrequencyConfigLoader.loadConfig(context);
        // updateConfig stays true, which skips the local checks below, unless the stored config
        // has an update day and DateUtil.diffMillis between now and that day is under 3,600,000 ms
        // (3600 seconds, one hour).
        if (frequencyConfig != null) {
            Date date = frequencyConfig.getConfigUpdateDay();
            if (date != null) {
                long timeInterval = TimeUnit.SECONDS.toMillis(3600L);
                if (timeInterval > DateUtil.diffMillis(new Date(), date)) {
                    updateConfig = false;
                }
            }
        }

        // コンフィグの更新から1時間以内の場合のみローカルフリークエンシーを判定します
        if (!updateConfig) {

            // 通知上限回数をチェック
            if (!isWithinDailyLimit(frequencyConfig, noticedCountDaily, lastNoticedDate)) {
                // Reached when the global count has hit the cap, for example a cap of 5 with 5
                // notices already today, or when the user interval since the last notice has not
                // passed.
                sendResultCode(1012, isSdkCall);

                // 通知制限(1日の通知回数)に掛かったことを通知します。(Broadcast)
                PPErrorCause errorCause
                        = new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                        PPErrorCause.ErrorCause.FREQUENCY_LOCAL_PER_DAY);
                ErrorCauseBroadcaster.sendErrorCause(context, errorCause);

                return;
            }

            // 通知可能時間帯の指定をチェック
            if (!isWithinTimeWindow(frequencyConfig)) {
                // Reached when the current time falls inside the local config's no-notification
                // window.
                sendResultCode(1012, isSdkCall);

                // 通知制限(通知可能時間帯)に掛かったことを通知します。(Broadcast)
                PPErrorCause errorCause
                        = new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                        PPErrorCause.ErrorCause.FREQUENCY_LOCAL_NG_TIME);
                ErrorCauseBroadcaster.sendErrorCause(context, errorCause);

                return;
            }
        }

        // フラグを保存します。
        PreferenceUtils.putBoolean(context,
                    "PPTagNotificationTask",
                    "sdkCall", isSdkCall);

        // With the sdkCall flag stored above, notifyFromTask and sendNotificationList report to
        // the same listener. The request carries the tag info so the list is fetched for this tag.
        NoticeListRequest request = new NoticeListRequest(context);
        request.setTagInfo(pptaginf);

        // ネットワーク接続されているかチェック
        if (NetworkUtil.isNetworkConnected(context)) {

            // 通知情報リスト（レスポンス）
            NoticeListResult result = request.fetchNoticeList();
            // Online: the list is fetched in this thread and processed right away.
            processNotificationGroup(context, result, pptaginf, isSdkCall);

            return;
        }
        // Offline: no list is fetched, only reportTagInfo is called, and no result code is sent.
        request.reportTagInfo();
    }

    /**
     * sendNotificationListメソッド
     * @param context
     * @param result
     */
    public void sendNotificationList(final Context context, final String result, final HashMap<String, Object> params) {
        // タグ情報
        PPTagInf taginf = (PPTagInf) params.get("tagInfo");
        // 通知情報リスト
        List<NotificationItem> list = (List<NotificationItem>) params.get("notificationList");

        new UserInfoRequest(context);
        // parseUserInfo is static and turns the response string into a map from keys to value
        // arrays.
        HashMap<String, String[]> userInfo = UserInfoRequest.parseUserInfo(result);

        boolean isSdkCall = PreferenceUtils.getBoolean2(context,
                    "PPTagNotificationTask", "sdkCall");

        if (null == userInfo) {
            // ユーザー情報レスポンスが異常。
            sendResultCode(1004, isSdkCall);
        }

        // The list in params must still start with the shared frequency header, because
        // processNotifications removes element 0 as config. processNotifications runs whether or
        // not userInfo is null; with a null map, items that have tag or member group conditions
        // fail matchesUserData.
        processNotifications(context, list, taginf, userInfo, isSdkCall);
    }

    /**
     * processNotificationGroupメソッド
     * @param context : コンテクスト
     * @param noticeList : 通知リスト
     * @param pptaginf : PPTagInfクラス
     * @param isSdkCall : sdkCallフラグ
     */
    private void processNotificationGroup(final Context context, final NoticeListResult noticeList,
                                          final PPTagInf pptaginf, final boolean isSdkCall) {
        // A null result ends with code 1011 but, unlike the empty case below, sends no broadcast.
        if (null == noticeList) {
            // 通知リストが空です。
            sendResultCode(1011, isSdkCall);
            return;
        }

        List<NotificationItem> notificationList = noticeList.getNotificationList();
        // Element 0 is the shared frequency header, so a list of size 0 or 1 holds no real
        // notification; for example, size 1 is the header alone.
        if (null == notificationList || 1 >= notificationList.size()) {
            // タグ情報に紐づく通知がありません。
            sendResultCode(1011, isSdkCall);

            // 通知リストの取得が出来なかったことを通知します。(Broadcast)
            PPErrorCause errorCause
                    = new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                    PPErrorCause.ErrorCause.NOTIFICATION_INFO);
            ErrorCauseBroadcaster.sendErrorCause(context, errorCause);

            return;
        }

        // User info is fetched only when the result asks for it. Otherwise the map is null, so
        // items with tag or member group conditions will not match.
        if (noticeList.isUserInfoRequired()) {
            UserInfoRequest userInfoRequest = new UserInfoRequest(context);

            // When connected, loadUserInfo is used; when offline, fetchUserInfo is given the list
            // and the tag info.
            HashMap<String, String[]> resultUserInfo = NetworkUtil.isNetworkConnected(context)
                    ? userInfoRequest.loadUserInfo()
                    : userInfoRequest.fetchUserInfo(notificationList, pptaginf);

            // ユーザー情報が取得できなかった場合は通知しません
            if (null != resultUserInfo) {
                // When user info comes back null, nothing is processed and no result code is sent.
                processNotifications(context, notificationList, pptaginf, resultUserInfo, isSdkCall);
            }

        } else {
            processNotifications(context, notificationList, pptaginf, null, isSdkCall);
        }
    }

    /**
     * processNotificationsメソッド
     * @brief 通知判定及び、通知表示を実施するメソッド
     * @param context
     * @param notifications : 先頭要素は共通のフリークエンシー情報
     * @param pptaginf : PPTagInfクラス
     * @param userInfo : ユーザー情報マップ
     * @param isSdkCall : sdkCallフラグ
     */
    private void processNotifications(final Context context, final List<NotificationItem> notifications,
                                      final PPTagInf pptaginf, final HashMap<String, String[]> userInfo,
                                      final boolean isSdkCall) {

        // resultCode holds one item's outcome: 0 means sent, 1012 means a frequency or time limit,
        // and 1004 means any other refusal. It is set back to 0 before the next item.
        int resultCode = 0; // 実行結果

        // 先頭要素のフリークエンシーを共通設定として取得し、リストから除きます
        FrequencyConfig frequencyConfig = notifications.get(0).getFrequencyConfig();
        // The header is removed from the caller's list in place, so the same list must not be
        // processed twice or a real item would be taken as config.
        notifications.remove(0);

        // アプリデータ追記のみの通知リスト
        List<NotificationItem> dataNotificationList = new ArrayList<NotificationItem>();

        // Together these three flags pick the single code sent at the end when nothing was
        // notified.
        boolean isNotified = false; // 1件でも通知を実施したか
        boolean isFrequencySkipped = false; // フリークエンシー制限で通知しなかったか
        boolean isOtherError = false; // その他の理由で通知しなかったか

        for (NotificationItem notificationItem : notifications) {
            // The global count is read again on each pass, so counts saved by saveNoticeResult for
            // earlier items in this loop count toward the cap for later ones.
            int noticedCountDaily = getNoticedCountDaily(context);
            // 通知上限回数と通知可能時間帯をチェック
            if (isWithinDailyLimit(frequencyConfig, noticedCountDaily, getLastNoticedDate(context))
                    && isWithinTimeWindow(frequencyConfig)) {

                // Only items that pass the shared cap and time window reach the per-item checks;
                // the others go to the broadcast in the else branch.
                notificationItem.setSdkCall(isSdkCall);
                String notificationId = notificationItem.getId();

                // 通知ごとの最終通知日が今日でなければ通知回数をリセットします
                String savedLastNoticedDate = NotificationPreferences.getLastNoticedDate(context, notificationId);
                // If the per-item last date is from an earlier day, that item's preference count
                // is reset before its limits are checked.
                if (!isToday(savedLastNoticedDate)) {
                    NotificationPreferences.resetNoticedCount(context, notificationId);
                }

                // A break judge leaves this labeled block and goes straight to the outcome
                // handling below, keeping the resultCode set just before it.
                judge: {
                    // ユーザー情報が通知対象か判定
                    if (matchesUserData(context, notificationItem, userInfo)) {
                        // タグ情報取得
                        PPElementInf element = pptaginf.getElement();
                        CounterEntry table = null;
                        String tagKind;
                        String tagId;
                        String tagElementId;
                        if (element != null) {
                            tagKind = element.getKind();
                            tagId = pptaginf.getTagId();
                            tagElementId = element.getId();
                        } else {
                            tagKind = null;
                            tagId = null;
                            tagElementId = null;
                        }

                        int errorCount;
                        if (context == null) {
                            errorCount = 0;
                        } else {
                            // This is the stored count of failed counter table writes, which
                            // saveNoticeResult writes back after each sent item.
                            errorCount = PreferenceUtils.getInt2(context,
                                    "pp_notification_data", "database_error_count", 0);
                        }

                        // At 10 or more recorded write failures the counter database is bypassed
                        // and limits are judged from preference counts only; a count of 9 still
                        // uses the database.
                        if (errorCount > 0 && 10 <= errorCount) {
                            // データベースエラーが続いている場合はDBを使わずに判定します
                            if (!matchesUserData(context, notificationItem, userInfo)) {
                                resultCode = 1004;
                            } else {
                                // The per-item count comes from preferences, the same value
                                // saveNoticeResult increments by one per send.
                                int saveCount = NotificationPreferences.getNoticedCount(context, notificationItem.getId());
                                FrequencyConfig frequencyChecker = notificationItem.getFrequencyConfig();
                                // && binds tighter than ||, so a default config always sends;
                                // otherwise both the item's daily limit and its time window must
                                // pass.
                                if (FrequencyResetter.isDefaultConfig(frequencyChecker)
                                        || isWithinDailyLimit(frequencyChecker, saveCount, savedLastNoticedDate)
                                        && isWithinTimeWindow(frequencyChecker)) {
                                    // 通知バーを表示
                                    NotificationBarSender.send(context,
                                            notificationItem, tagKind, tagId, tagElementId);
                                    // The local count goes up by one before saving, and errorCount
                                    // is saved unchanged on this path.
                                    noticedCountDaily++;
                                    saveNoticeResult(context, noticedCountDaily, errorCount, notificationItem.getId());
                                } else {
                                    // A refusal on this path is reported as the general FREQUENCY
                                    // cause.
                                    PPErrorCause errorCause
                                            = new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                                            PPErrorCause.ErrorCause.FREQUENCY);
                                    ErrorCauseBroadcaster.sendErrorCause(context, errorCause);
                                    resultCode = 1012;
                                }
                            }
                        } else {
                            FrequencyConfig itemFrequencyConfig = notificationItem.getFrequencyConfig();
                            // The readable repository may be null. table then stays null, and the
                            // item counts as never sent unless a per-item last date exists.
                            NotificationRecordRepository repository = CounterDaoProvider.getReadableRepository(context);
                            if (repository != null) {
                                table = repository.findById(context, notificationId);
                            }

                            // 過去に通知の実績があれば、通知可能かどうか判断
                            if (table != null || !TextUtils.isEmpty(savedLastNoticedDate)) {
                                // History exists when there is a counter row or a stored per-item
                                // last date. This first send limit check uses the shared header
                                // config, not the item's own.
                                if (!isWithinSendLimit(frequencyConfig, table, savedLastNoticedDate)) {
                                    PPErrorCause errorCause
                                            = new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                                            PPErrorCause.ErrorCause.FREQUENCY_PER_NOTIFICATION);
                                    ErrorCauseBroadcaster.sendErrorCause(context, errorCause);
                                    resultCode = 1012;
                                    break judge;
                                }

                                // Items without their own config skip the opened, send and daily
                                // checks and go straight to the time window test with table
                                // unchanged.
                                if (itemFrequencyConfig != null) {
                                    // resetDailyCount may return a different entry, which replaces
                                    // table for the checks here and for the update below.
                                    table = FrequencyResetter.resetDailyCount(context, table, itemFrequencyConfig);

                                    // 開封回数による制限判定(設定値が0の場合はスキップ)
                                    if (itemFrequencyConfig.getMaxOpenedCount() != 0 && table != null
                                            && table.openedCount >= itemFrequencyConfig.getMaxOpenedCount()) {
                                        // Reached when a nonzero cap is met, for example a cap of
                                        // 3 with openedCount 3; a cap of 0 turns this check off.
                                        PPErrorCause errorCause
                                                = new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                                                PPErrorCause.ErrorCause.FREQUENCY_OPENED_COUNT);
                                        ErrorCauseBroadcaster.sendErrorCause(context, errorCause);
                                        resultCode = 1012;
                                        break judge;
                                    }

                                    // 最終通知日取得
                                    String saveLastNoticedDate = NotificationPreferences.getLastNoticedDate(context, notificationId);
                                    // The per-item last date is read again after the possible
                                    // reset above; a null date skips this send limit check.
                                    if (saveLastNoticedDate != null
                                            && !isWithinSendLimit(itemFrequencyConfig, table, saveLastNoticedDate)) {
                                        PPErrorCause errorCause
                                                = new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                                                PPErrorCause.ErrorCause.FREQUENCY_PER_NOTIFICATION);
                                        ErrorCauseBroadcaster.sendErrorCause(context, errorCause);
                                        resultCode = 1012;
                                        break judge;
                                    }

                                    // 通知回数判定
                                    if (!isWithinDailyLimit(itemFrequencyConfig,
                                            NotificationPreferences.getNoticedCount(context, notificationId),
                                            saveLastNoticedDate)) {
                                        // This is the per-item daily cap. For example,
                                        // maxNoticeCountDaily 2 with a stored count of 2 refuses.
                                        PPErrorCause errorCause
                                                = new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                                                PPErrorCause.ErrorCause.FREQUENCY_PER_DAY);
                                        ErrorCauseBroadcaster.sendErrorCause(context, errorCause);
                                        resultCode = 1012;
                                        break judge;
                                    }
                                }
                            }

                            // 通知可能時間帯のチェック
                            if (itemFrequencyConfig == null || isWithinTimeWindow(itemFrequencyConfig)) {

                                // 通知種別によって処理を変えます
                                if (NotificationItem.NoticeType.NOTIFICATION_BAR.equals(notificationItem.getNoticeType())) {
                                    // 通知種別が通知バー表示の場合
                                    NotificationBarSender.send(context,
                                            notificationItem, tagKind, tagId, tagElementId);

                                } else {
                                    // Notice types other than bar and APPDATA_ONLY are refused
                                    // with 1004, and no counter or preference is written.
                                    if (!NotificationItem.NoticeType.APPDATA_ONLY.equals(notificationItem.getNoticeType())) {
                                        resultCode = 1004;
                                        break judge;
                                    }
                                    // 通知種別がアプリデータ追記のみの場合
                                    // リストに値を格納
                                    dataNotificationList.add(notificationItem);
                                    // App-data items are not shown here. They are collected for
                                    // notifyItems at the end, and their impression is logged
                                    // asynchronously.
                                    saveNotificationImpLog(context, notificationItem, tagKind, tagId, tagElementId);
                                }

                                // The counter row is written only after the item was shown or
                                // queued.
                                String entryTagId = pptaginf.getTagId();
                                boolean result;

                                // テーブルの登録・更新を行う
                                if (table == null) {

                                    // INSERT :データが無いとき
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
                                    // registerDate uses a date-only pattern in local time, while
                                    // updates below store a UTC timestamp with milliseconds.
                                    String date = sdf.format(new Date());
                                    CounterEntry regData = new CounterEntry();
                                    regData.notificationId = notificationId;
                                    // A new row starts at count 1 for this first send.
                                    regData.noticedCount = 1;
                                    regData.tagId = entryTagId;
                                    regData.registerDate = date;

                                    final List<CounterEntry> updateEntry = new ArrayList<>();
                                    updateEntry.add(regData);

                                    NotificationRecordRepository repo = CounterDaoProvider.getWritableRepository(context);
                                    if (repo != null) {
                                        result = repo.insert(context, updateEntry);
                                    } else {
                                        result = false;
                                    }

                                } else {
                                    // UPDATE: 通知回数をインクリメントして更新日時を最新にする
                                    final List<CounterEntry> updateEntry = new ArrayList<>();
                                    // The increment is applied to the entry that may have come
                                    // from resetDailyCount.
                                    table.noticedCount = table.noticedCount + 1;
                                    table.updateDate = DateUtil.formatNowUtc("yyyy/MM/dd HH:mm:ss.SSS");
                                    updateEntry.add(table);

                                    NotificationRecordRepository repo = CounterDaoProvider.getWritableRepository(context);
                                    if (repo != null) {
                                        result = repo.update(context, updateEntry);
                                    } else {
                                        result = false;
                                    }
                                }

                                // フリークエンシーテーブル実行結果
                                if (!result) {
                                    // A failed write, or a skipped one because no writable
                                    // repository was available, raises the failure count saved
                                    // below. Once that count reaches 10, later items take the
                                    // database-free path.
                                    errorCount++;
                                }

                                // 通知回数のカウントアップと最終通知日、データベースエラー回数を更新します
                                saveNoticeResult(context, noticedCountDaily + 1, errorCount, notificationId);
                                // The daily count has just been saved as one more than the value
                                // read at the top of this pass, and resultCode 0 marks the item as
                                // sent.
                                resultCode = 0;
                            } else {
                                // 通知可能時間帯の指定エラーです
                                PPErrorCause errorCause
                                        = new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                                        PPErrorCause.ErrorCause.FREQUENCY_NG_TIME);
                                // Reached when the item's own no-notification window covers the
                                // current time.
                                ErrorCauseBroadcaster.sendErrorCause(context, errorCause);
                                resultCode = 1012;
                            }
                        }
                    } else {
                        resultCode = 1004;
                    }
                }

                // A sent item sets isNotified. Any code other than 0 or 1012 sets isOtherError,
                // and 1012 falls through to mark a frequency skip.
                if (resultCode == 0) {
                    isNotified = true;
                    continue;
                }

                if (1012 != resultCode) {
                    resultCode = 0;
                    isOtherError = true;
                    continue;
                }
            } else {
                // 通知制限に掛かったことを通知します。(Broadcast)
                PPErrorCause errorCause
                        = new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                        PPErrorCause.ErrorCause.FREQUENCY);
                // Failing the shared cap or window broadcasts FREQUENCY and counts as a frequency
                // skip.
                ErrorCauseBroadcaster.sendErrorCause(context, errorCause);
            }
            resultCode = 0;
            isFrequencySkipped = true;
        }

        // 1件も通知しなかった場合はエラーコードを通知します
        if (!isNotified && isFrequencySkipped) {
            // These codes are sent only when nothing was sent. A frequency skip wins over other
            // errors, so 1012 beats 1004. With neither flag set the list was empty after the
            // header was removed, and 1011 is sent.
            sendResultCode(1012, isSdkCall);

        } else if (!isNotified && isOtherError) {

            sendResultCode(1004, isSdkCall);

        } else if (!isNotified && !isFrequencySkipped) {
            sendResultCode(1011, isSdkCall);
        }

        // The collected app-data items are handed over after every item is processed, even when
        // the list is empty.
        NotificationController controller = NotificationController.getInstance();
        controller.notifyItems(dataNotificationList);
    }

    /**
     * アプリデータ追記のみの通知のインプレッションログを非同期で保存します。
     */
    private void saveNotificationImpLog(final Context context, final NotificationItem item,
            final String tagKind, final String tagId, final String tagElementId) {
        // With a null context or item, nothing is posted.
        if (context == null || item == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Tracked items use sendImpressionTracked and the others use sendImpression;
                    // both pass the source "app" and the tag fields captured by the caller.
                    if(item.isTracked()) {
                        EventSender.sendImpressionTracked(context,
                                String.valueOf(item.getId()),
                                item.getTitle(),
                                item.getMessage(),
                                "app",
                                tagKind,
                                tagId,
                                tagElementId);
                        return;
                    }
                    EventSender.sendImpression(context,
                            String.valueOf(item.getId()),
                            item.getTitle(),
                            item.getMessage(),
                            "app",
                            tagKind,
                            tagId,
                            tagElementId);

                } catch (Exception e) {
                    // Exceptions are caught inside run, so they do not escape the posted task.
                    new StringBuilder("[PPTagNotificationTask][saveNotificationImpLog] run : ")
                            .append(e.getMessage());
                }
            }
        };

        // The runnable is posted through MainHandlerThreadTask.postNotification rather than run
        // within this call.
        MainHandlerThreadTask.getInstance(context).postNotification(task);
    }

    /**
     * ユーザ情報から、通知条件を満たすかのチェック。
     * @param context
     * @param item
     * @param map
     * @return
     */
    private boolean matchesUserData(final Context context,
            final NotificationItem item, final HashMap<String, String[]> map) {

        // Each of the three filters below applies only when the item defines it, and every defined
        // one must pass; an item with none always matches.
        if (null != item.getConditionMaps()) {
            List<ConditionMap> condMaps = item.getConditionMaps();

            // Condition maps are compared with the logger's stored user data, not with the map
            // passed to this method.
            HashMap<String, String> userData = PPLoggerCfgManager.getManager(context).getUserDataHash();

            boolean isFullJunge = false;
            Iterator<ConditionMap> mapsIterator = condMaps.iterator();
            // The maps are alternatives: the first map that matches ends the loop with success.
            while (mapsIterator.hasNext()) {
                isFullJunge = false;
                int equalsDataSize = 0;
                ConditionMap condMap = mapsIterator.next();

                Iterator<Map.Entry<String, String[]>> itr = condMap.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, String[]> entry = itr.next();
                    String[] userDataValue = entry.getValue();
                    String value = userData.get(entry.getKey());
                    if (null != value) {
                        int fullCount = 0;
                        // In a non-AND map one equal value for any key is enough; for example,
                        // values [x, y] with user value y match.
                        for (String dataValue : userDataValue) {
                            if (value.equals(dataValue)) {

                                fullCount++;

                                if (!condMap.isAnd()) {
                                    // AND条件ではない場合は一つ一致したら対象となります
                                    isFullJunge = true;
                                    break;
                                }
                            }
                        }

                        // In an AND map a key counts only when every listed value equals the user
                        // value, so [x] with user value x counts, but [x, y] never does.
                        if (condMap.isAnd()) {
                            // AND条件のときは全ての値が一致した項目を数えます
                            if (fullCount == userDataValue.length) {
                                equalsDataSize++;
                            }
                        }
                    }
                }

                // An AND map matches when every key counted, for example two keys both counted
                // gives 2 == 2. An AND map with no keys also matches, since 0 == 0.
                if (condMap.isAnd() && equalsDataSize == condMap.keySet().size()) {
                    isFullJunge = true;
                }

                if (isFullJunge) {
                    break;
                }
            }

            // No map matched, or the condition list was empty, so the item is refused.
            if (!isFullJunge) {
                return false;
            }
        }

        if (null != item.getTagConfig()) {
            TagConfig tagConfig = item.getTagConfig();
            boolean isFullJunge = false;
            // The tag check runs only when the map is non-null and holds at least one of home,
            // work or other; otherwise the item fails.
            if ((null != map) && (null != map.get("home")
                    || null != map.get("work")
                    || null != map.get("other"))) {
                for (String tag : tagConfig.getTags()) {
                    // Each tag is lowercased with the default locale and looked up, and any value
                    // equal to the config label passes.
                    if (null != map.get(tag.toLowerCase(Locale.getDefault()))) {
                        String[] userDataValue = map.get(tag.toLowerCase(Locale.getDefault()));
                        for (String value : userDataValue) {
                            if (value.equals(tagConfig.getLabel())) {
                                isFullJunge = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (!isFullJunge) {
                return false;
            }
        }

        if (null != item.getMemberGroupId()) {
            String itemGroupId = item.getMemberGroupId();
            boolean isFullJunge = false;
            // A null map, or one without member_group_id, fails the item.
            if ((null != map) && (null != map.get("member_group_id"))) {
                String[] userDataValue = map.get("member_group_id");
                // Any value equal to the item's group id passes.
                for (String value : userDataValue) {
                    if (value.equals(itemGroupId)) {
                        isFullJunge = true;
                        break;
                    }
                }
            }

            if (!isFullJunge) {
                return false;
            }
        }

        return true;
    }

    /**
     * 通知処理に失敗したことを対応したエラーコードにて通知します。
     * @param errCode : エラーコードです。
     * @param isSdkCall : FailureListener呼び出しフラグ
     */
    private static void sendResultCode(final int errCode, final boolean isSdkCall) {
        // SDK-started calls report through notifyFailureStart and all others through
        // notifyFailureNotice; a new sender is created for each code.
        if (isSdkCall) {
            // failureStart
            SdkManagerListenerSender failureSender = new SdkManagerListenerSender();
            failureSender.notifyFailureStart(errCode);

        } else {
            // failureNotice
            NotificationListenerSender failureSender = new NotificationListenerSender();
            failureSender.notifyFailureNotice(errCode);

        }
    }

    /**
     * 通知回数、通知ごとの通知回数と最終通知日、データベースエラー回数を保存します
     * @param context : コンテキスト
     * @param noticedCountDaily : 1日の通知回数
     * @param databaseErrorCount : データベースエラー回数
     * @param notificationId : 通知ID
     */
    private static void saveNoticeResult(final Context context, final int noticedCountDaily,
                                         final int databaseErrorCount, final String notificationId) {
        // One UTC timestamp with milliseconds serves as both the item's last date and the global
        // last noticed date. isToday parses it with a seconds pattern, and DateFormat.parse
        // ignores the trailing milliseconds.
        String noticedDate = DateUtil.formatNowUtc("yyyy/MM/dd HH:mm:ss.SSS");
        if (StringUtil.isNotEmpty(notificationId)) {
            String key = String.valueOf(notificationId);
            if (key != null) {
                // The per-item count is read and written back plus one, so each call adds exactly
                // one. An empty id skips both per-item writes.
                PreferenceUtils.putInt(context, "pp_notification_data", key,
                        NotificationPreferences.getNoticedCount(context, key) + 1);
            }
            NotificationPreferences.setLastNoticedDate(context, key, noticedDate);
        }
        // The daily count and the error count are stored as passed, replacing the earlier values
        // rather than adding to them.
        NotificationPreferences.setNoticedCountDaily(context, noticedCountDaily);
        NotificationPreferences.setDatabaseErrorCount(context, databaseErrorCount);
        if (context != null && noticedDate != null) {
            PreferenceUtils.putString(context, "pp_notification_data", "last_noticed_date", noticedDate);
        }
    }

    /**
     * 1日の通知上限回数と通知間隔から通知可能かどうか判定
     * @param itemFrequencyConfig
     * @return true:通知可能, false:通知不可
     */
    private static boolean isWithinDailyLimit(final FrequencyConfig itemFrequencyConfig,
                                              final int noticedCountDaily, final String lastNoticedDate) {
        // Any exception, including one from a null config, leaves the method returning true, so
        // the notice is allowed.
        try {

            // 1日の通知上限回数
            if (0 < itemFrequencyConfig.getMaxNoticeCountDaily()) {
                // A cap of 0 or less means no cap. For example, a cap of 5 refuses once
                // noticedCountDaily reaches 5.
                if (itemFrequencyConfig.getMaxNoticeCountDaily() <= noticedCountDaily) {
                    return false;
                }
            }

            // 次回通知時間(分)
            if (0 < itemFrequencyConfig.getUserPushIntervalTime()) {
                // The interval is in minutes, so 30 becomes 1,800,000 ms. A null last date skips
                // this check, and a value from DateUtil.remainingMillisUntil at or below the
                // interval refuses.
                if (lastNoticedDate != null) {
                    if (DateUtil.remainingMillisUntil(lastNoticedDate) <=
                            itemFrequencyConfig.getUserPushIntervalTime() * 60000L) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }

        return true;
    }

    /**
     * 1日の通知回数を取得します
     * @param context : コンテキスト
     */
    private static int getNoticedCountDaily(final Context context) {
        // Without a context the count is taken as 0.
        if (null == context) {
            return 0;
        }

        return PreferenceUtils.getInt2(context,
                "pp_notification_data", "noticed_count_daily", 0);
    }


    /**
     * 前回の通知日が今日（システム日付）かを判定します
     * 前回の通知日の形式は yyyy/MM/dd HH:mm:ss
     *
     * @param notificationDate : 前回の通知日
     * @return true:今日, false:今日以外
     */
    private static boolean isToday(final String notificationDate) {
        // Null or empty input, or text that fails to parse, counts as not today.
        if (null == notificationDate) {
            return false;
        }

        try {
            if (TextUtils.isEmpty(notificationDate)) {
                return false;
            }

            // The zone comes from the current offset formatted with pattern Z, and the stored text
            // is parsed in that zone.
            String timeZoneStr = new SimpleDateFormat("Z",
                    Locale.US).format(new Date());
            TimeZone tz = TimeZone.getTimeZone(timeZoneStr);
            SimpleDateFormat clientFMT = new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss", Locale.US);
            clientFMT.setTimeZone(tz);

            Date clientFmtPast = clientFMT.parse(notificationDate);

            Calendar clientCP = Calendar.getInstance(tz);
            clientCP.setTime(clientFmtPast);

            // Both dates are cut to the day by formatting and re-parsing with a date-only pattern
            // in the default zone, so any two times on the same local day compare equal.
            SimpleDateFormat dateFamat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

            // 前回の通知日
            Date lastNotificateDate = dateFamat.parse(dateFamat.format(clientCP.getTime()));

            // 今日
            Date today = dateFamat.parse(dateFamat.format(new Date()));

            return today.getTime() == lastNotificateDate.getTime();
        } catch (Exception e) {
            e.getLocalizedMessage();
        }

        return false;
    }

    /**
     * 現在時刻が通知禁止時間帯に含まれないか判定
     *
     * @param itemFrequencyConfig
     * @return true:通知可能, false:通知不可
     */
    private static boolean isWithinTimeWindow(final FrequencyConfig itemFrequencyConfig) {
        // Any exception, including one from a null config, is caught, and the notice is allowed.
        try {
            String fromTime = itemFrequencyConfig.getNgStartTime();
            String toTime = itemFrequencyConfig.getNgEndTime();

            boolean checkTime = false;
            // The window is used only when both ends are set and they are not both 00:00, so 00:00
            // to 00:00 means there is no window.
            if (!TextUtils.isEmpty(fromTime) && !TextUtils.isEmpty(toTime)) {

                if (!fromTime.equals("00:00") || !toTime.equals("00:00")) {
                    checkTime = true;
                }
            }

            // DateUtil.isWithinTimeRange decides whether now falls in the window; a time inside it
            // refuses the notice.
            if (checkTime && DateUtil.isWithinTimeRange(fromTime, toTime)) {
                return false;
            }

        } catch (Exception e) {
            e.getLocalizedMessage();
        }

        return true;
    }

    /**
     * 通知ごとの送信上限回数と送信間隔から通知可能かを判定
     * @param itemFrequencyConfig
     * @param counterEntry
     * @param lastNoticedDate
     * @return true:通知可能, false:通知不可
     */
    private static boolean isWithinSendLimit(
            final FrequencyConfig itemFrequencyConfig,
            final CounterEntry counterEntry,
            final String lastNoticedDate) {
        boolean result = true;
        try {
            // A push limit of 0 or less means no limit. Otherwise the entry's noticedCount must
            // stay below it; for example, a limit of 3 allows counts 0 to 2.
            int pushLimit = itemFrequencyConfig.getPushLimit();
            if (pushLimit <= 0 || pushLimit > counterEntry.noticedCount) {
                int pushIntervalTime = itemFrequencyConfig.getPushIntervalTime();
                // An interval of 0 or less skips the time test. Otherwise remainingMillisUntil
                // must exceed the interval in ms, for example 60 minutes is 3,600,000 ms.
                if (pushIntervalTime <= 0
                        || DateUtil.remainingMillisUntil(lastNoticedDate) > pushIntervalTime * 60000L) {
                    return result;
                }
            }
            // Failing either test reaches this line and refuses; an exception thrown before it
            // leaves result true.
            result = false;
        } catch (Exception e) {
            e.getLocalizedMessage();

        }
        return result;
    }

    /**
     * 最終通知日を取得
     * @param context
     */
    private static String getLastNoticedDate(final Context context) {
        String result;
        // Without a context there is no date. Otherwise the global value that saveNoticeResult
        // writes under last_noticed_date is returned, and it may be null.
        if (null == context) {
            result = null;
        } else {
            result = PreferenceUtils.getString2(context,
                    "pp_notification_data", "last_noticed_date");
        }

        if (null == result) {
            return null;
        }
        return result;
    }
}
