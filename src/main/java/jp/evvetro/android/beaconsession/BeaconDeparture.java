/*
 * Ends a beacon visit: both factories read the start time from the stored BeaconSession, take the
 * current time as the end, keep the session ID as the visit ID and set the depart status.
 * saveDepartureSessions hands a list of integers to FileRecovery.deleteLines for pp_session.txt.
 */
package jp.evvetro.android.beaconsession;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.beacon.BeaconSession;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileRecovery;

public final class BeaconDeparture extends SessionBase {

    /* JAVADOC
    ビーコン訪問 */
    public static PPiBeaconVisit createDepartureVisit(final PPiBeacon ppBeacon,
                                                         final int calcDistanceRssi,
                                                         final BeaconSession beaconSession) {
        Date endDate = new Date();
        Date startDate = null;
        long vTime = 0L;
        try {
            // The start time is stored as text in the same pattern the save methods write. If
            // parsing fails, the exception is caught and startDate stays null, and that null is
            // still passed to diffSeconds and into the visit.
            startDate = DateUtil.parseDate(beaconSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            String err = e.getLocalizedMessage();
        }
        // The current time is passed first and the parsed start second.
        vTime = DateUtil.diffSeconds(endDate, startDate);
        String visitId = beaconSession.getSessionId();
        // VisitIdは前のセッションから引き継がれる
        return createBeaconVisit(ppBeacon, startDate, endDate, visitId, vTime, calcDistanceRssi, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART);
    }

    /* JAVADOC
    ビーコン訪問 */
    public static PPiBeaconVisit createDepartureVisitNoIndex(final PPiBeacon ppBeacon,
                                                             final BeaconSession beaconSession) {

        new StringBuilder("createDepartSessionInfo#離脱判定ビーコンセッション情報: ").append(beaconSession);

        List<PPiBeaconVisit> calcList = new ArrayList<>();

        Date endDate = new Date();
        Date startDate = null;
        long vTime = 0L;
        try {
            startDate = DateUtil.parseDate(beaconSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            String err = e.getLocalizedMessage();
        }
        vTime = DateUtil.diffSeconds(endDate, startDate);
        String visitId = beaconSession.getSessionId();
        // Unlike createDepartureVisit, this variant takes no RSSI from the caller and records 0.
        int rangeRssi = 0;

        // VisitIdは前のセッションから引き継がれる
        return createBeaconVisit(ppBeacon, startDate, endDate, visitId, vTime, rangeRssi, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART);
    }

    /* JAVADOC
    ビーコンセッション作成 */
    public static void saveDepartureSessions(Context context, List<Integer> needDepartBeaconList) {
        // The integers are passed through unchanged, and FileRecovery.deleteLines decides which
        // entries they select.
        FileRecovery.deleteLines(context, "pp_session.txt", FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"), needDepartBeaconList);
    }
}
