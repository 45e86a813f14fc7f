/*
 * Turns raw beacon input into visit processing. Advertisement bytes or a beacon ID string are
 * resolved to a beacon model and passed to the synchronized processVisit. That method asks
 * BeaconVisitTracker for an arrive, sighting or depart result and sends it to BeaconVisitTasks,
 * then stops detection once the configured limit is reached. Encrypted frames take two passes: a
 * successful decrypt only fills a ten-minute in-memory cache keyed by the frame identifier, and a
 * later frame with the same key, while that entry is fresh, is what starts the visit. The
 * remaining methods depart expired or all stored sessions and report whether any session records
 * remain.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPPPBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.beacon.advert.HexUtil;
import jp.evvetro.android.control.SdkController;
import jp.evvetro.android.data.model.BeaconArea;
import jp.evvetro.android.store.BeaconDataStore;
import jp.evvetro.android.store.BeaconStore;
import jp.evvetro.android.replay.ReplayGuard;
import jp.evvetro.android.request.BeaconAuthRequest;
import jp.evvetro.android.util.NetworkUtil;

public final class BeaconScanner {

    /**
     * Holds, per frame identifier, the decrypt time and the value read from the decrypted payload.
     * It is created lazily by getCache. Entries are removed only when a lookup finds them older
     * than ten minutes.
     */
    private static HashMap<String, CacheEntry> cache;
    private static long cacheTimestamp;

    /**
     * Creates the map on first use, so callers never see a null cache.
     */
    private static HashMap<String, CacheEntry> getCache() {
        if (cache == null) {
            cache = new HashMap<>();
        }
        return cache;
    }

    /**
     * 失効したビーコン滞在を離脱として処理し、その結果を委譲する。
     */
    public static void reportVisits(Context context) {
        // collectExpiredVisits returns null when no session departed, and that null is passed on
        // to flushPendingVisits unchanged.
        List<PPiBeaconVisit> visits = BeaconVisitTracker.collectExpiredVisits(context);
        BeaconVisitTasks.flushPendingVisits(context, visits);
    }

    /**
     * 受信情報からビーコン情報を取得し、
     * 取得できた場合は滞在処理を行う。
     */
    public static void onRssiUpdate(Context context, String uuid, HashMap<String, Object> sig){
        final String k_rssi = "rssi";
        // sig must hold an Integer under this key, because the value is unboxed into
        // processVisit's int parameter.
        Integer rssi = (Integer) sig.get(k_rssi);
        // ビーコン文字列に対して計測を行うデータかを調べる
        BeaconAuthRequest beaconAuth = new BeaconAuthRequest(context);
        BeaconArea info = beaconAuth.parseBeaconInfo(uuid);
        // A null result means the ID string is not one this code measures, so no visit is
        // recorded.
        if(null != info) {
            PPPPBeacon advert = new PPPPBeacon(info.productNo, info.name, info.tags, 0);
            processVisit(context, advert, rssi);
        }
    }

    /**
     * 到着/滞在/離脱を判定し、状態に応じた処理へ委譲する。
     * 処理の順序を保つためにメソッド自体を同期化する。
     */
    synchronized private static void processVisit(Context context, PPiBeacon advertisePPiBeacon, int rssi){
        // An Apple-format beacon without a name only departs its expired sessions. It never starts
        // or resumes a visit here.
        if(advertisePPiBeacon instanceof PPAppleiBeacon){
            String name = advertisePPiBeacon.getName();
            if(null == name){
                List<PPiBeaconVisit> visits = BeaconVisitTracker.expireVisitsForBeacon(context, advertisePPiBeacon.getBeaconID(), rssi, advertisePPiBeacon);
                // Null means this beacon had no session rows, or every matching row was kept
                // because it was recent and its data is still stored.
                if(null == visits){
                    return;
                }
                BeaconVisitTasks.flushPendingVisits(context, visits);
                return;
            }
        }
        // Returns null when no arrival happens, for example when the signal is below the arrival
        // threshold, and then the detect-limit check is skipped.
        PPiBeaconVisit advertise = BeaconVisitTracker.startOrResumeVisit(context, advertisePPiBeacon.getBeaconID(), rssi, advertisePPiBeacon);

        if(null == advertise||null == advertise.getPPiBeaconVisitStatus()){
            return;
        }
        // Without tags no visit task runs, but the detect-limit check below still runs for this
        // reading.
        if(null != advertisePPiBeacon.getTags()) {
            String key = advertisePPiBeacon.getBeaconID();
            switch (advertise.getPPiBeaconVisitStatus()) {
                case PP_IBEACON_VISIT_STATUS_ARRIVE:
                    BeaconVisitTasks.processVisit(context, key, advertise);
                    break;
                case PP_IBEACON_VISIT_STATUS_SIGHTING:
                    BeaconVisitTasks.handleVisitEnd(context, key, advertise);
                    break;
                case PP_IBEACON_VISIT_STATUS_DEPART:
                    BeaconVisitTasks.endVisit(context, key, advertise);
                    break;
                default:
                    break;
            }
        }
        // 検出上限に達していればビーコン検出を停止する。
        AppConfigManager instance = AppConfigManager.getInstance(context);
        // Checked after each handled reading. The count it depends on is raised in
        // BeaconVisitTracker on every new arrival, so detection can stop right after the arrival
        // that reaches the limit.
        boolean shouldStopDetection = instance.isBeaconDetectLimitReached();
        if (shouldStopDetection) {
            SdkController.getInstance().stopBeaconDetection(context);
        }
    }


    /**
     * 受信したアドバタイズデータを解析し、対応するビーコンの滞在処理を行う。
     */
    public static void processAdvertisement(Context context, byte[] advert, int rssi) {
        // Frames that fail the fixed-byte test are decoded as plain IDs. The list is read at
        // indexes 0 to 2 as UUID, major and minor, so it must hold at least three entries whenever
        // it is non-empty.
        if (!isIBeaconFrame(advert)){
            List<String> decoded = HexUtil.extractIds(advert);
            if(null != decoded && 0 != decoded.size()){
                String uuid = decoded.get(0);
                String major = decoded.get(1);
                String minor = decoded.get(2);
                PPiBeacon target = BeaconStore.buildBeacon(context, uuid, major, minor);
                processVisit(context, target, rssi);
            }
            return;
        }
        String advertiseKey = HexUtil.extractIdentifier(advert);
        // The cache is only consulted for frames that pass isIBeaconFrame.
        CacheEntry cacheSet = getCache().get(advertiseKey);
        byte[] decrypted = null;
        Date cacheTime = null;
        if(cacheSet != null){
            cacheTime = cacheSet.timestamp;
        }
        boolean isExpired = false;
        if(null != cacheTime) {
            long loadTime = cacheTime.getTime();
            long nowTime = new Date().getTime();
            long diff = nowTime - loadTime;
            // The entry stays valid for 600000 ms. A decrypt at 12:00:00 is still used by a frame
            // at 12:09:59, but a frame at 12:10:01 drops it and goes through decryption again.
            isExpired = (diff > 10 * 60 * 1000);
            if (isExpired) {
                getCache().remove(advertiseKey);
                cacheSet = null;
            }
        } else {
            // No cached time means no usable entry, so the decrypt path below is taken.
            cacheSet = null;
        }
        BeaconArea serverInfo = null;
        if(cacheSet != null){
            // Cache hit: the beacon is rebuilt from stored data. If no stored data exists the
            // frame is dropped, and the cache entry is kept.
            serverInfo = BeaconDataStore.loadBeaconDataByKey(context, advertiseKey);
            if(null != serverInfo){
                // ビーコンから持ち出した情報からモデルを構築
                PPPPBeacon advertisePPiBeacon = new PPPPBeacon(serverInfo.productNo, serverInfo.name, serverInfo.tags, cacheSet.rssi);
                processVisit(context, advertisePPiBeacon, rssi);
            }
            return;
        }else{
            serverInfo = BeaconDataStore.loadBeaconDataByKey(context, HexUtil.extractIdentifier(advert));
            // An unknown identifier ends processing with no server call.
            if(serverInfo == null){
                return;
            }else if(!TextUtils.isEmpty(serverInfo.beaconKey)){
                try{
                    // Decryption is tried only when a beacon key is stored. Any exception leaves
                    // decrypted null and falls into the authentication path.
                    decrypted = HexUtil.decryptPayload(context, advert, serverInfo);
                }catch(Exception ignored){
                }
            }
            if(decrypted == null || decrypted.length == 0){
                // 復号できなかった場合
                if(!ReplayGuard.checkAndRecord(advertiseKey, System.currentTimeMillis(), true)){
                    return;
                }
                BeaconAuthRequest beaconAuth = new BeaconAuthRequest(context);
                // Online, the server lookup runs at once and a match starts the visit with a
                // placeholder value of 0. Offline, the raw frame and rssi are handed to
                // sendBeaconAuth instead.
                if(NetworkUtil.isNetworkConnected(context)) {
                    serverInfo = new BeaconAuthRequest(context).fetchBeaconInfo(advert);
                    if (null != serverInfo) {
                        // ビーコンから持ち出した情報からモデルを構築
                        PPPPBeacon advertisePPiBeacon = new PPPPBeacon(serverInfo.productNo, serverInfo.name, serverInfo.tags, 0);
                        processVisit(context, advertisePPiBeacon, rssi);
                    }
                }else{
                    beaconAuth.sendBeaconAuth(advert, rssi);
                }
            }else{
                // 暗号文字列の復号に成功
                int rssiIndex = HexUtil.extractRssi(decrypted);
                // 識別番号と復号値
                Date now = new Date();
                // A successful decrypt only records the key and returns. The visit starts when a
                // later frame with the same key arrives while this entry is still fresh.
                CacheEntry set = new CacheEntry(now, rssiIndex);
                getCache().put(advertiseKey, set);
                return;
            }
        }
    }

    /** アドバタイズデータがサービスUUID 0x180F のサービスデータを持つ形式かを判定する。 */
    public static boolean isIBeaconFrame(byte[] advert){
        // At least 11 bytes are needed because indexes 3 through 10 are read. Any shorter array or
        // null returns false.
        if (advert == null || advert.length <= 10) {
            return false;
        }
        return advert[3] == 0x03 && advert[4] == 0x03 && advert[5] == 0x0f
                && advert[6] == 0x18 && advert[7] == 0x17 && advert[8] == 0x16
                && advert[9] == 0x0f && advert[10] == 0x18;
    }

    /**
     * セッションファイルに残る滞在をすべて離脱させ、その結果を委譲する。
     */
    public static void flushVisits(Context context) {
        // recoverSessions removes the whole session file, so after this call no beacon session is
        // left to expire later.
        List<PPiBeaconVisit> visits = BeaconVisitTracker.recoverSessions(context);
        BeaconVisitTasks.submitVisits(context, visits);
    }

    /**
     * セッションファイルとタグセッションファイルが共に空かどうかを確認する。
     */
    public static boolean hasNoSessions(Context context) {
        // 先に失効した滞在を処理しておく
        reportVisits(context);
        // reportVisits runs first, so sessions that have already expired are departed and removed
        // before the files are checked for emptiness. The tag file is read only when the beacon
        // session file has no rows.
        List<String> sessionFileCon = BeaconVisitTracker.readSessions(context);
        boolean isEmptySessionFile = null == sessionFileCon || 0 == sessionFileCon.size();
        if(isEmptySessionFile) {
            List<String> sessionFileConMulti = BeaconVisitTasks.readTagSessions(context);
            boolean isEmptySessionFileMultiBeacon = null == sessionFileConMulti || 0 == sessionFileConMulti.size();
            return isEmptySessionFileMultiBeacon;
        }
        return false;
    }

}
