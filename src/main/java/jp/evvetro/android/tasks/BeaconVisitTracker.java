/*
 * Keeps the per-beacon visit state in the session file and turns each reading into an arrival, a
 * sighting or a departure. A reading for an unknown beacon can create a new session row. A reading
 * for a known beacon either refreshes that row or departs and deletes it, depending on the RSSI
 * thresholds and on how much time has passed since the last update. Each outcome is broadcast and
 * sent as an event, with battery data added for PPPPBeacon sources. Batch methods scan every row:
 * some depart only expired rows and remove them by index, and another departs all rows and deletes
 * the file.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPPPBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.beacon.BeaconSession;
import jp.evvetro.android.beaconsession.BeaconArrival;
import jp.evvetro.android.beaconsession.BeaconDeparture;
import jp.evvetro.android.beaconsession.BeaconSighting;
import jp.evvetro.android.beaconsession.SessionBase;
import jp.evvetro.android.control.sender.BeaconBroadcaster;
import jp.evvetro.android.data.model.BeaconArea;
import jp.evvetro.android.data.model.BeaconData;
import jp.evvetro.android.store.BeaconDataStore;
import jp.evvetro.android.store.BeaconStore;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileRecovery;
import jp.evvetro.android.storage.SettingsPrefs;

public final class BeaconVisitTracker extends SessionFiles {

    /**
     * ビーコン受信イベントをもとに滞在状況を更新し、
     * 到着/滞在/離脱イベントを送信する。
     *
     * @param context          実行コンテキスト
     * @param beaconId         ビーコンID
     * @param rssi             受信RSSI
     * @param advertisePPiBeacon 広告ビーコン情報
     * @return 到着・滞在・離脱いずれかの滞在情報、到着条件を満たさない場合はnull
     */
    public static PPiBeaconVisit startOrResumeVisit(Context context, String beaconId, int rssi, PPiBeacon advertisePPiBeacon){
        // The row is found by searching the session file for beaconId. A missing or empty row is
        // treated as a new arrival.
        String line = FileRecovery.findLine(context, "pp_session.txt", FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"), beaconId);
        PPiBeaconVisit advertise = null;
        if(TextUtils.isEmpty(line)){
            // セッションファイルに一致するレコードが無いため新規到着を生成する。
            boolean distanceFlg = false;
            int sensitivity = SettingsPrefs.getArriveRssi(context);
            // A setting of 1 turns off the arrival threshold. Otherwise the reading must be at or
            // above it: with a threshold of -80, an rssi of -70 arrives, while -90 returns null
            // and writes nothing.
            if(1 == sensitivity){
                // 感度設定が1のときは感度判定を行わない。
                distanceFlg = true;
            }
            if(distanceFlg || sensitivity <= rssi){
                advertise = BeaconArrival.createArrivalVisit(advertisePPiBeacon, rssi);
                BeaconBroadcaster.sendBeaconArrive(context, advertise);

                // The row is saved right after the broadcast, so the next reading from this beacon
                // takes the existing-session branch.
                BeaconArrival.saveArrivalSession(context, beaconId, advertise.getBeaconSessionID(), advertise.getStartTime());

                long arrivalMillis = DateUtil.toMillis(advertise.getStartTime());
                long depressionMillis = DateUtil.toMillis(advertise.getLastUpdateTime());
                String arrivalCsv = String.valueOf(arrivalMillis);
                String depressionCsv = String.valueOf(depressionMillis);

                // PPPPBeacon sources use the event variant that also carries the battery string.
                // All other beacon types use the plain variant.
                if (advertisePPiBeacon instanceof PPPPBeacon) {
                    PPPPBeacon pp = (PPPPBeacon) advertisePPiBeacon;
                    EventSender.sendArriveWithSource(context, beaconId, advertise.getBeaconSessionID(), String.valueOf(rssi), arrivalCsv, depressionCsv, String.valueOf(advertise.getDwellTime()), pp.getBatteryStr());
                } else {
                    EventSender.sendArrive(context, beaconId, advertise.getBeaconSessionID(), String.valueOf(rssi), arrivalCsv, depressionCsv, String.valueOf(advertise.getDwellTime()));
                }
                // 到着を記録した後にビーコン検出数を更新する。
                AppConfigManager.getInstance(context).incrementBeaconDetectCount();
                // The count is raised only on a new arrival, never on a sighting or a departure.
                AlarmTaskLauncher.scheduleBeaconDepartAlarm(context);
            }
        }else{
            // 既存セッションが存在する場合は滞在継続または離脱を評価する。
            BeaconSession advert = parseSession(line);
            if(null == advert){
                return null;
            }
            // A setting of 1 makes departure depend on time alone: isSessionExpired decides
            // between departing and sighting.
            int distance = SettingsPrefs.getDepartRssi(context);
            if(1 == distance){
                boolean isLeave = isSessionExpired(context, advert);
                if(isLeave){
                    advertise = departFromSession(context, beaconId, advert, rssi, advertisePPiBeacon);
                }else{
                    advertise = sightVisitFromSession(context, beaconId, advert, rssi, advertisePPiBeacon);
                }
            }else{
                // 離脱感度設定が有効な場合、閾値未満かつ失効していれば離脱を実行する。
                boolean isLeave = (distance > rssi) && isSessionExpired(context, advert);
                if(isLeave){
                    advertise = departFromSession(context, beaconId, advert, rssi, advertisePPiBeacon);
                }else{
                    advertise = sightVisitFromSession(context, beaconId, advert, rssi, advertisePPiBeacon);
                }
            }

        }

        return advertise;
    }

    /**
     * 既存セッションを更新しつつ滞在イベントを生成する。
     */
    private static PPiBeaconVisit sightVisitFromSession(Context context, String beaconId, BeaconSession advert, int rssi, PPiBeacon advertisePPiBeacon){
        PPiBeaconVisit advertise;
        // 既存セッション上の滞在データを生成する。
        advertise = BeaconSighting.createSightingVisit(advertisePPiBeacon, rssi, advert);

        BeaconBroadcaster.sendBeaconVisit(context, advertise);
        // The broadcast and the event are sent for every sighting, but the row is rewritten only
        // when the threshold setting is 1 or rssi is at or above it. Weaker readings report a
        // sighting without rewriting the stored row.
        int distance = SettingsPrefs.getDepartRssi(context);
        if(1 == distance || distance <= rssi){
            // ファイル保存
            BeaconSighting.saveSightingSession(context, beaconId, advertise.getBeaconSessionID(), advertise.getStartTime(), advertise.getLastUpdateTime());
        }

        long arrivalMillis = DateUtil.toMillis(advertise.getStartTime());
        long depressionMillis = DateUtil.toMillis(advertise.getLastUpdateTime());
        String arrivalCsv = String.valueOf(arrivalMillis);
        String depressionCsv = String.valueOf(depressionMillis);

        if (advertisePPiBeacon instanceof PPPPBeacon) {
            PPPPBeacon pp = (PPPPBeacon) advertisePPiBeacon;
            EventSender.sendVisitWithSource(context, beaconId, advertise.getBeaconSessionID(), String.valueOf(rssi), arrivalCsv, depressionCsv, String.valueOf(advertise.getDwellTime()), pp.getBatteryStr());
        } else {
            EventSender.sendVisit(context, beaconId, advertise.getBeaconSessionID(), String.valueOf(rssi), arrivalCsv, depressionCsv, String.valueOf(advertise.getDwellTime()));
        }
        return advertise;
    }


    /**
     * セッションのビーコン情報が端末に保存されているかを返す。
     */
    private static boolean hasStoredBeacon(Context context, BeaconSession advert) {
        // A three-part ID means an Apple-format beacon, which is looked up by UUID, major and
        // minor. Any other ID is looked up as a single key.
        String[] sessionIDs = splitSessionId(advert.getBeaconId());
        if(null == sessionIDs){
            BeaconArea beaconInfo = BeaconDataStore.loadBeaconData(context, advert.getBeaconId());
            return beaconInfo != null;
        }
        BeaconData beaconInfo = BeaconStore.loadBeaconData(context, sessionIDs[0], sessionIDs[1], sessionIDs[2], advert.getBeaconId());
        return beaconInfo != null;
    }

    /**
     * 指定ビーコンの失効したセッションを離脱させ、
     * 離脱した滞在情報を返す。
     * @param context コンテキスト
     * @param beaconId ビーコンID
     * @param rssi 受信RSSI
     * @param advertisePPiBeacon 広告ビーコン情報
     * @return 離脱した滞在情報のリスト。対象が無い場合はnull。
     */
    public static List<PPiBeaconVisit> expireVisitsForBeacon(Context context, String beaconId, int rssi, PPiBeacon advertisePPiBeacon){
        // Returns null when the file is empty or when no row for this beacon departs, so callers
        // must handle null as nothing to do.
        List<String> lines = readSessions(context);
        if(null == lines || 0 == lines.size()){
            return null;
        }
        List<Integer> detArrange = new ArrayList<>();
        List<PPiBeaconVisit> detProcess = new ArrayList<>();
        for(int i = 0;i < lines.size();i++){
            String line = lines.get(i);
            BeaconSession advert = parseSession(line);
            if(null == advert){
                continue;
            }
            // The ID must match exactly. This differs from the substring search startOrResumeVisit
            // uses to find the row.
            if(!advert.getBeaconId().equals(beaconId)){
                continue;
            }
            long diff = 0;
            {
                String time = advert.getLastUpdateTime();
                try{
                    // If the time cannot be parsed, diff stays 0. Combined with the check below,
                    // such a row is kept whenever its beacon data is stored.
                    diff = DateUtil.elapsedSinceDefaultFormat(time);
                }catch(Exception e){
                    e.getLocalizedMessage();
                }
            }

            // The decision time is in seconds and is compared in milliseconds. With 30 s (30000
            // ms), a row 12000 ms old whose beacon is stored is kept, while a row 45000 ms old, or
            // one with a negative age, departs.
            long ms = TimeUnit.SECONDS.toMillis(SettingsPrefs.getDecisionTime(context));
            // 判定時間を経過していない為処理は行わない
            if(ms > diff && 0 <= diff){
                // ビーコン情報が保存されていれば離脱させない
                if(hasStoredBeacon(context, advert)){
                    continue;
                }
            }
            // The row's index in the file is recorded, and saveDepartureSessions later uses these
            // indexes to remove the rows.
            detArrange.add(i);
            PPiBeaconVisit advertise = null;
            PPiBeaconTag mTag = new PPiBeaconTag("","","");
            List<PPiBeaconTag> tags = new ArrayList<>();
            tags.add(mTag);
            PPiBeacon advertiseBeacon;
            advertiseBeacon = advertisePPiBeacon;
            // 受信ビーコンとセッション情報から離脱ビーコンを作成する。
            advertise = BeaconDeparture.createDepartureVisitNoIndex(advertiseBeacon, advert);

            // The departure is built from the live beacon passed by the caller, not from stored
            // data.
            BeaconBroadcaster.sendBeaconDepart(context, advertise);

            long arrivalMillis = DateUtil.toMillis(advertise.getStartTime());
            long depressionMillis = DateUtil.toMillis(advertise.getLastUpdateTime());
            String arrivalCsv = String.valueOf(arrivalMillis);
            String depressionCsv = String.valueOf(depressionMillis);

            if (advertiseBeacon instanceof PPPPBeacon) {
                PPPPBeacon pp = (PPPPBeacon) advertiseBeacon;
                EventSender.sendDepartWithSource(context, beaconId, advertise.getBeaconSessionID(), arrivalCsv, depressionCsv, String.valueOf(advertise.getDwellTime()), pp.getBatteryStr());
            } else {
                EventSender.sendDepart(context, beaconId, advertise.getBeaconSessionID(), arrivalCsv, depressionCsv, String.valueOf(advertise.getDwellTime()));
            }

            if(null != advertise){
                // 離脱経路の結果を返却用リストに格納する。
                detProcess.add(advertise);
            }
        }
        // With no departed rows the file is left untouched. Otherwise every collected row is
        // removed in a single call after the loop.
        if(0 == detArrange.size()){
            return null;
        }
        // セッション削除
        BeaconDeparture.saveDepartureSessions(context, detArrange);
        return detProcess;
    }

    /**
     * 既存セッションのレコードを持って
     * 離脱を行ったPPiBeaconを作成する
     */
    private static PPiBeaconVisit departFromSession(Context context, String beaconId, BeaconSession advert, int rssi, PPiBeacon advertisePPiBeacon){
        PPiBeaconVisit advertise;
        // The current rssi goes into the departure, unlike the NoIndex variant used by the batch
        // methods.
        advertise = BeaconDeparture.createDepartureVisit(advertisePPiBeacon, rssi, advert);

        BeaconBroadcaster.sendBeaconDepart(context, advertise);
        {
            // セッションファイルから該当行を削除
            String key = advert.getSessionId();
            String file = "pp_session.txt";
            // The row is deleted right after the broadcast, so the next reading from this beacon
            // starts a new arrival.
            FileRecovery.deleteLine(context, file, FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"), key);
        }

        long arrivalMillis = DateUtil.toMillis(advertise.getStartTime());
        long depressionMillis = DateUtil.toMillis(advertise.getLastUpdateTime());
        String arrivalCsv = String.valueOf(arrivalMillis);
        String depressionCsv = String.valueOf(depressionMillis);

        if (advertisePPiBeacon instanceof PPPPBeacon) {
            PPPPBeacon pp = (PPPPBeacon) advertisePPiBeacon;
            EventSender.sendDepartWithSource(context, beaconId, advertise.getBeaconSessionID(), arrivalCsv, depressionCsv, String.valueOf(advertise.getDwellTime()), pp.getBatteryStr());
        } else {
            EventSender.sendDepart(context, beaconId, advertise.getBeaconSessionID(), arrivalCsv, depressionCsv, String.valueOf(advertise.getDwellTime()));
        }

        return advertise;
    }

    /**
     * 保存済みセッションからビーコン情報を復元し、
     * 離脱を行ったPPiBeaconVisitとして返却
     *
     * @param context セッション情報へアクセスするコンテキスト
     * @param session 対象のセッション
     * @return PPiBeaconVisit
     */
    private static PPiBeaconVisit buildVisitFromSession(Context context, BeaconSession session){
        PPiBeaconVisit visit = null;
        {
            String beaconId = session.getBeaconId();
            // The stored beacon is rebuilt from the session's ID alone, because no live reading is
            // available on this path.
            String[] sessionIDs = splitSessionId(beaconId);

            PPiBeacon beacon;
            if (null == sessionIDs) {
                BeaconArea info = BeaconDataStore.loadBeaconData(context, beaconId);
                if (info == null) {
                    // With no stored data, the departure still goes out under the bare ID, with a
                    // null name and null tags.
                    beacon = new PPPPBeacon(beaconId, null, null, 0);
                } else {
                    beacon = new PPPPBeacon(beaconId, info.name, info.tags, 0);
                }
                visit = BeaconDeparture.createDepartureVisitNoIndex(beacon, session);
            } else {
                BeaconData info = BeaconStore.loadBeaconData(context, sessionIDs[0], sessionIDs[1], sessionIDs[2], beaconId);
                int major = 0;
                int minor = 0;
                // If major or minor is not numeric, both fall back to 0 or keep whichever value
                // was already parsed. The departure is still produced.
                try{
                    major = Integer.valueOf(sessionIDs[1]);
                    minor = Integer.valueOf(sessionIDs[2]);
                } catch (NumberFormatException ignored) {
                }

                if (info != null) {
                    List<PPiBeaconTag> mTags = SessionBase.toBeaconTags(info.tags);
                    beacon = new PPAppleiBeacon(sessionIDs[0], major, minor, info.beaconName, mTags);
                    // A beacon found in the store gets the departure variant that takes an rssi,
                    // here a fixed 0.
                    visit = BeaconDeparture.createDepartureVisit(beacon, 0, session);
                } else {
                    beacon = new PPAppleiBeacon(sessionIDs[0], major, minor, null, null);
                    visit = BeaconDeparture.createDepartureVisitNoIndex(beacon, session);
                }
            }
        }

        // Every rebuilt session produces a broadcast and an event, so each caller's list matches
        // what was announced.
        BeaconBroadcaster.sendBeaconDepart(context, visit);

        long arrivalMillis = DateUtil.toMillis(visit.getStartTime());
        long depressionMillis = DateUtil.toMillis(visit.getLastUpdateTime());
        // The event variant is chosen by the type of the beacon inside the visit. The ID rule
        // above decides that type: PPPPBeacon for non-three-part IDs, PPAppleiBeacon otherwise.
        boolean isPpPp = visit.getPPiBeacon() instanceof PPPPBeacon;

        String sessionId = visit.getBeaconSessionID();
        String arrivalCsv = String.valueOf(arrivalMillis);
        String depressionCsv = String.valueOf(depressionMillis);

        if (isPpPp) {
            PPPPBeacon pp = (PPPPBeacon) visit.getPPiBeacon();
            EventSender.sendDepartWithSource(context, session.getBeaconId(), sessionId, arrivalCsv, depressionCsv, String.valueOf(visit.getDwellTime()), pp.getBatteryStr());
        } else {
            EventSender.sendDepart(context, session.getBeaconId(), sessionId, arrivalCsv, depressionCsv, String.valueOf(visit.getDwellTime()));
        }
        return visit;
    }

    /**
     * セッションファイルの全セッションを離脱させ、ファイルを空にする。
     */
    public static List<PPiBeaconVisit> recoverSessions(Context context){
        // Returns null, not an empty list, when the file has no rows.
        List<String> lines = readSessions(context);
        List<PPiBeaconVisit> visits = null;
        if(null != lines && 0 != lines.size()) {
            visits = new ArrayList<>();
            for (String line : lines) {
                BeaconSession advert = parseSession(line);
                if(null == advert){
                    continue;
                }
                PPiBeaconVisit visit = buildVisitFromSession(context, advert);
                visits.add(visit);
            }
        }
        // The file is deleted even when it was empty or every row failed to parse, so no session
        // row survives this call.
        FileRecovery.deleteFile(context, "pp_session.txt",
                FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"));
        return visits;
    }


    /**
     * 最終更新からの経過時間で失効状態かを判定する。
     */
    private static boolean isSessionExpired(Context context, BeaconSession session) {
        // diff is in seconds. An empty time starts diff at 0, so it becomes the negative interval
        // and the session is not expired. A parse error resets diff to 0.
        long diff = 0;
        {
            String time = session.getLastUpdateTime();
            try{
                if(!TextUtils.isEmpty(time)){
                    Date nowDate = new Date();
                    Date oldDate = DateUtil.parseDate(time,"yyyy/MM/dd HH:mm:ss.SSS");
                    diff = DateUtil.diffSeconds(nowDate, oldDate);
                }
                // 受信間隔を加味しておく
                long interval = SettingsPrefs.getIntervalTime(context);
                // The expected receive interval is subtracted before comparing. With a last update
                // 50 s ago, an interval of 10 and a decision time of 30, diff is 40, so the
                // session counts as expired.
                diff -= interval;
            }catch(Exception e){
                e.getLocalizedMessage();
                diff = 0;
            }
        }
        // A negative result, from a future timestamp or from an age shorter than the interval,
        // always counts as not expired.
        if(0 > diff){
            return false;
        }
        return diff >= SettingsPrefs.getDecisionTime(context);
    }

    /**
     * 失効したセッションを離脱させ、
     * 離脱したセッションをセッションファイルから一括で削除する。
     *
     * @param context コンテキスト
     * @return 離脱した滞在情報のリスト。存在しない場合はnull。
     */
    public static List<PPiBeaconVisit> collectExpiredVisits(Context context){
        // This scan does not take a beacon ID: rows of any beacon are checked against the same age
        // and stored-data rules.
        List<String> lines = readSessions(context);
        if(null == lines || 0 == lines.size()){
            return null;
        }
        List<Integer> detArrange = new ArrayList<>();
        List<PPiBeaconVisit> detProcess = new ArrayList<>();
        for(int i = 0;i < lines.size();i++){
            String line = lines.get(i);
            BeaconSession advert = parseSession(line);
            if(null == advert){
                continue;
            }
            long diff = 0;
            {
                String time = advert.getLastUpdateTime();
                try{
                    diff = DateUtil.elapsedSinceDefaultFormat(time);
                }catch(Exception e){
                    e.getLocalizedMessage();
                }
            }

            // The same millisecond comparison as in expireVisitsForBeacon applies here. Recent
            // rows whose beacon data is stored are normally kept.
            long ms = TimeUnit.SECONDS.toMillis(SettingsPrefs.getDecisionTime(context));
            // 判定時間を経過しておらずビーコン情報も保存されている場合
            if(ms > diff && 0 <= diff && hasStoredBeacon(context, advert)){
                // iBeaconのセッションは保存情報が見つからなければ離脱させる
                String beaconId = advert.getBeaconId();
                // For a recent, stored three-part ID, the Apple-format store is checked again.
                // Only a null result from that second lookup departs the row.
                String[] sessionIDs = beaconId.split("_");
                if(null != sessionIDs && 3 == sessionIDs.length
                        && null == BeaconStore.loadBeaconData(context, sessionIDs[0], sessionIDs[1], sessionIDs[2], advert.getBeaconId())){
                    // Rows are removed only when buildVisitFromSession returns a visit, so the
                    // index list and the returned list stay in step.
                    PPiBeaconVisit advertise = buildVisitFromSession(context, advert);
                    if(null != advertise){
                        detArrange.add(i);
                        detProcess.add(advertise);
                    }
                }
                continue;
            }
            // Old rows, rows with a negative or unparsable age, and rows whose beacon data is gone
            // all depart here.
            PPiBeaconVisit advertise = buildVisitFromSession(context, advert);
            if(null == advertise){
                continue;
            }
            detProcess.add(advertise);
            detArrange.add(i);
        }
        // Returns null when nothing departed, so callers must treat null as an empty result.
        if(0 == detArrange.size()){
            return null;
        }
        // セッション削除
        BeaconDeparture.saveDepartureSessions(context, detArrange);
        return detProcess;
    }

}
