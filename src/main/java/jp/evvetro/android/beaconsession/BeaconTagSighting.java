/*
 * Refreshes ongoing tag visits and their records. createTagSightingVisit builds a tag visit from
 * the stored tag session start to now. createAppleBeaconSightingVisit rebuilds a beacon and a
 * sighting visit from stored data alone. saveTagSightingSession joins the sighted beacon IDs and
 * rewrites the tag's record in pp_t_session.txt. Session times use the pattern yyyy/MM/dd
 * HH:mm:ss.SSS, and a failed parse leaves that date null.
 */
package jp.evvetro.android.beaconsession;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.beacon.BeaconSession;
import jp.evvetro.android.beacon.BeaconTagSession;
import jp.evvetro.android.data.model.BeaconData;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileRecovery;

public final class BeaconTagSighting extends SessionBase {

    /* JAVADOC
    ビーコンタグ訪問 */
    public static PPiBeaconTagVisit createTagSightingVisit(PPiBeaconTag pPiBeaconTag,
                                                        PPiBeaconVisit currentBeaconVisit,
                                                        List<PPiBeaconVisit> currentBeaconVisitList,
                                                        BeaconTagSession beaconTagSessionObj) {

        Date endDate = new Date();
        Date startDate = null;
        try {
            startDate = DateUtil.parseDate(beaconTagSessionObj.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            String err = e.getLocalizedMessage();
        }
        long tContinueSeconds = DateUtil.diffSeconds(endDate, startDate);

        // The tag session ID is reused as the tag visit's ID, so repeated sightings of one tag
        // session share it.
        String visitId = beaconTagSessionObj.getTagSessionId();

        return createTagVisit(currentBeaconVisit, currentBeaconVisitList, pPiBeaconTag, startDate, endDate, tContinueSeconds, visitId);
    }

    /**
     * Builds a sighting visit without a live reading: the beacon comes from the stored BeaconData
     * and the times come from the stored session.
     */
    public static PPiBeaconVisit createAppleBeaconSightingVisit(BeaconData beaconModel, BeaconSession beaconSession, int calcDistanceRssi) {
        List<PPiBeaconTag> tagList = toBeaconTags(beaconModel.tags);
        String beaconName = beaconModel.beaconName;
        // The beacon is built from the model's uuid, major, minor and name, plus its tags after
        // toBeaconTags has dropped null entries.
        PPAppleiBeacon ppAppleiBeacon = new PPAppleiBeacon(beaconModel.uuid,
                beaconModel.major,
                beaconModel.minor,
                beaconName,
                tagList);

        String visitId = beaconSession.getSessionId();

        Date lastUpdateDate = null;
        Date startDate = null;
        try {
            // The visit ends at the session's last-update time, not at the current time, so the
            // duration covers only the span already on record. Each date is parsed in its own try,
            // so one bad field leaves only that date null.
            lastUpdateDate = DateUtil.parseDate(beaconSession.getLastUpdateTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            String err = e.getLocalizedMessage();
        }
        try {
            startDate = DateUtil.parseDate(beaconSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            String err = e.getLocalizedMessage();
        }
        long vTime = DateUtil.diffSeconds(lastUpdateDate, startDate);
        // No live RSSI is available here, so 0 is recorded.
        int rangeRssi = 0;

        // VisitIdは前のセッションから引き継がれる
        return createBeaconVisit(ppAppleiBeacon, startDate, lastUpdateDate, visitId, vTime, rangeRssi, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING);
    }

    /* JAVADOC
    ビーコンタグセッション作成 */
    public static void saveTagSightingSession(Context context, String beaconTagId, List<String> needSightingBeaconIds, String beaconTagSessionId, String tagStartTime, Date nowDate) {
        // Only nowDate is formatted. tagStartTime is already a formatted string and is written
        // back unchanged, which keeps the tag session's original start.
        String nowDateStr = DateUtil.formatDate(nowDate, "yyyy/MM/dd HH:mm:ss.SSS");
        String beaconIdsStr = null;
        // A null or empty list leaves beaconIdsStr null, and null is what gets stored as
        // session_beacon_ids.
        if (needSightingBeaconIds != null && needSightingBeaconIds.size() != 0) {
            StringBuilder keySb = new StringBuilder("");
            for (String _beaconId : needSightingBeaconIds) {
                if (!TextUtils.isEmpty(_beaconId)) {
                    // A comma is added only once the builder holds text, and null or empty IDs are
                    // skipped. For example, ["b1", null, "", "b2"] joins to "b1,b2", while a list
                    // of only empty IDs gives an empty string rather than null.
                    if (!TextUtils.isEmpty(keySb.toString())) {
                        keySb.append(",");
                    }
                    keySb.append(_beaconId);
                }
            }
            beaconIdsStr = keySb.toString();
        }
        String sessionStr = buildBeaconTagSessionInfo(beaconTagId, beaconIdsStr, beaconTagSessionId, tagStartTime, nowDateStr);
        // beaconTagSessionId goes to replaceLine with the rebuilt record, and the target is the
        // tag file, not pp_session.txt.
        FileRecovery.replaceLine(context, "pp_t_session.txt", FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"), beaconTagSessionId, sessionStr);
    }
}
