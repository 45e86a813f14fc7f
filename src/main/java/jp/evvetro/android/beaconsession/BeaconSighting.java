/*
 * Refreshes an ongoing beacon visit: createSightingVisit builds a sighting-status visit from the
 * session's stored start time to now, and saveSightingSession rewrites that session's record in
 * pp_session.txt with a new last-update time.
 */
package jp.evvetro.android.beaconsession;

import android.content.Context;

import java.util.Date;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.beacon.BeaconSession;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileRecovery;

public final class BeaconSighting extends SessionBase {

    /**
     * ビーコン訪問を作成する。
     *
     * @param ppBeacon         ビーコン
     * @param calcDistanceRssi RSSI値
     * @param beaconSession    ビーコンセッション
     * @return ビーコン訪問
     */
    public static PPiBeaconVisit createSightingVisit(final PPiBeacon ppBeacon,
                                                        final int calcDistanceRssi,
                                                        final BeaconSession beaconSession) {
        Date endDate = new Date();
        Date startDate = null;
        long vTime = 0L;
        try {
            // If parsing fails, the exception is swallowed and startDate stays null for both the
            // duration and the visit.
            startDate = DateUtil.parseDate(beaconSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            String err = e.getLocalizedMessage();
        }
        vTime = DateUtil.diffSeconds(endDate, startDate);
        // The session ID is reused, not regenerated, so each sighting carries the same ID as the
        // stored session.
        String visitId = beaconSession.getSessionId();
        return createBeaconVisit(ppBeacon, startDate, endDate, visitId, vTime, calcDistanceRssi, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING);
    }

    /**
     * ビーコン看取セッション記録を作成する。
     *
     * @param context   Context
     * @param beaconId  ビーコンID
     * @param sessionId ビーコンセッションID
     * @param startDate ビーコン看取開始日時
     * @param endDate   ビーコン看取終了日時
     */
    public static void saveSightingSession(Context context, String beaconId, String sessionId, Date startDate, Date endDate) {
        // Start and end are formatted separately, so the original start time is kept while the
        // last-update time moves on. Unlike saveArrivalSession, the IDs are not checked for null
        // here.
        String nowDate = DateUtil.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS");
        String lastUpdateTime = DateUtil.formatDate(endDate, "yyyy/MM/dd HH:mm:ss.SSS");
        String sessionStr = buildBeaconSessionInfo(beaconId, sessionId, nowDate, lastUpdateTime);
        // sessionId goes to replaceLine together with the full rebuilt JSON record.
        FileRecovery.replaceLine(context, "pp_session.txt", FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"), sessionId, sessionStr);
    }
}
