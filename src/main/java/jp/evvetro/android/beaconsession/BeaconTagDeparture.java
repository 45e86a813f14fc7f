/*
 * Ends a beacon-tag visit: createTagDepartureVisit builds the tag visit from the stored tag
 * session's start time to now, under its existing tag session ID, and carries the caller's last
 * beacon visit and visit list. saveTagDepartureSessions hands a caller-built string to
 * FileRecovery.rewriteFile for pp_t_session.txt, whereas the other tag save methods go through
 * writeLine or replaceLine.
 */
package jp.evvetro.android.beaconsession;

import android.content.Context;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.beacon.BeaconTagSession;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileRecovery;

public final class BeaconTagDeparture extends SessionBase {

    /**
     * ビーコンタグセッション情報をもとにビーコンタグ訪問を作成して返却する。<br/>
     *
     * @param beaconTag               ビーコンタグ
     * @param lastBeaconVisit         ビーコン訪問
     * @param lastBeaconVisitList     ビーコン訪問リスト
     * @param lastBeaconTagSessionObj タグセッション情報
     * @return ビーコンタグ訪問
     */
    public static PPiBeaconTagVisit createTagDepartureVisit(PPiBeaconTag beaconTag, PPiBeaconVisit lastBeaconVisit, List<PPiBeaconVisit> lastBeaconVisitList, BeaconTagSession lastBeaconTagSessionObj) {
        Date tagEndDate = new Date();
        Date tagStartDate = null;
        try {
            // If parsing fails, tagStartDate stays null and is still passed to diffSeconds and
            // into the tag visit.
            tagStartDate = DateUtil.parseDate(lastBeaconTagSessionObj.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            String err = e.getLocalizedMessage();
        }
        long tContinueSeconds = DateUtil.diffSeconds(tagEndDate, tagStartDate);

        // The stored tag session ID is reused here rather than a new UUID as in
        // wrapVisitInTagVisit.
        String lastTagSessionId = lastBeaconTagSessionObj.getTagSessionId();
        return createTagVisit(lastBeaconVisit, lastBeaconVisitList, beaconTag, tagStartDate, tagEndDate, tContinueSeconds, lastTagSessionId);
    }

    /**
     * タグセッションファイルを書き換える。
     *
     * @param context    Context
     * @param sessionStr セッション情報
     */
    public static void saveTagDepartureSessions(Context context, String sessionStr) {
        FileRecovery.rewriteFile(context, "pp_t_session.txt", FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"), sessionStr);
    }
}
