/*
 * Starts a beacon-tag visit: wrapVisitInTagVisit puts one beacon visit inside a new tag visit with
 * a random tag session ID and zero duration. saveTagArrivalSession writes the tag session as a
 * JSON line to pp_t_session.txt, a file separate from the per-beacon pp_session.txt.
 */
package jp.evvetro.android.beaconsession;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileRecovery;

public final class BeaconTagArrival extends SessionBase {

    /**
     * ビーコン訪問をビーコンタグ訪問で包み込んだオブジェクトを返却する。
     *
     * @param visit     ビーコン訪問
     * @param beaconTag ビーコンタグ
     * @return ビーコンタグ訪問
     */
    public static PPiBeaconTagVisit wrapVisitInTagVisit(PPiBeaconVisit visit, PPiBeaconTag beaconTag) {
        // The list holds only the visit that triggered the call, and the same visit is also passed
        // as the current visit.
        List<PPiBeaconVisit> PPiBeaconVisitList = new ArrayList<>();
        PPiBeaconVisitList.add(visit);
        String thisTagSessionId = UUID.randomUUID().toString();
        Date tagStartDate = new Date();
        // The end is the same Date instance as the start, not a copy, so with tContinueSeconds at
        // 0 a new tag visit spans no time.
        Date tagEndDate = tagStartDate;
        long tContinueSeconds = 0;
        PPiBeaconTagVisit tagVisit = createTagVisit(visit, PPiBeaconVisitList, beaconTag, tagStartDate, tagEndDate, tContinueSeconds, thisTagSessionId);
        return tagVisit;
    }

    /**
     * ビーコンタグセッションを保存する。
     *
     * @param context      Context
     * @param beaconTagId  ビーコンタグID
     * @param beaconIds    ビーコンID
     * @param tagSessionId ビーコンタグ訪問セッションID
     * @param date         日時
     */
    public static void saveTagArrivalSession(Context context, String beaconTagId, String beaconIds, String tagSessionId, Date date) {
        String nowDate = DateUtil.formatDate(date, "yyyy/MM/dd HH:mm:ss.SSS");
        // beaconIds is stored as given under session_beacon_ids. Start and last-update time get
        // the same formatted value.
        String sessionStr = buildBeaconTagSessionInfo(beaconTagId, beaconIds, tagSessionId, nowDate, nowDate);
        FileRecovery.writeLine(context, "pp_t_session.txt", FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"), sessionStr, true);
    }
}
