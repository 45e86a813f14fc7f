/*
 * Starts a beacon visit: createArrivalVisit builds an arrive-status visit under a new random ID,
 * and saveArrivalSession records the matching session as a JSON line in pp_session.txt.
 */
package jp.evvetro.android.beaconsession;

import android.content.Context;

import java.util.Date;
import java.util.UUID;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileRecovery;

public final class BeaconArrival extends SessionBase {

    /* JAVADOC
    ビーコン訪問 */
    public static PPiBeaconVisit createArrivalVisit(final PPiBeacon ppBeacon, final int calcDistanceRssi) {
        Date date = new Date();
        // Start and end are one timestamp and the duration is 0, so an arrival visit spans zero
        // seconds.
        return createBeaconVisit(ppBeacon, date, date, UUID.randomUUID().toString(), 0L, calcDistanceRssi, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_ARRIVE);
    }

    /* JAVADOC
    ビーコンセッション作成 */
    public static void saveArrivalSession(Context context, String beaconId, String sessionId, Date date) {
        // If either ID is null, nothing is written and the caller gets no error.
        if (beaconId == null || sessionId == null) {
            return;
        }
        // One formatted string is used for both the start and the last-update time, so a new
        // record begins with them equal.
        String nowDate = DateUtil.formatDate(date, "yyyy/MM/dd HH:mm:ss.SSS");
        String sessionStr = buildBeaconSessionInfo(beaconId, sessionId, nowDate, nowDate);

        FileRecovery.writeLine(context, "pp_session.txt", FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"), sessionStr, true);
    }
}
