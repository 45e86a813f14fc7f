/*
 * Holds static, stateless helpers shared by the arrival, sighting and departure classes. Two
 * builders turn session fields into JSON strings for the beacon and beacon-tag session files. A
 * converter maps stored tag models to PPiBeaconTag objects, and two thin factories create beacon
 * visits and tag visits. Subclasses call the helpers directly. Both session builders take every
 * value as a string, so callers format dates before calling.
 */
package jp.evvetro.android.beaconsession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.data.model.BeaconTag;
import jp.evvetro.android.util.CoordinateParser;

public class SessionBase {

    /**
     * The fields go into a map under fixed keys and are serialized by CoordinateParser.toJson. The
     * parameter uuidStr is stored as beacon_session_id, and renaming any key changes the record
     * format written to pp_session.txt.
     */
    protected static String buildBeaconSessionInfo(final String beaconId,
                                                   final String uuidStr,
                                                   final String now,
                                                   final String lastUpdateTime) {

        Map<String, String> map = new HashMap<>();
        map.put("beacon_id", beaconId);
        map.put("beacon_session_id", uuidStr);
        map.put("beacon_start_time", now);
        map.put("beacon_last_update_time", lastUpdateTime);
        return CoordinateParser.toJson(map);
    }

    /**
     * nowDate becomes beacon_tag_start_time and beaconIds becomes session_beacon_ids unchanged.
     * That value can be null when saveTagSightingSession has no IDs to join.
     */
    protected static String buildBeaconTagSessionInfo(final String beaconTagId,
                                                      final String beaconIds,
                                                      final String beaconTagSessionId,
                                                      final String nowDate,
                                                      final String lastUpdateTime) {
        Map<String, String> map = new HashMap<>();
        map.put("beacon_tag_id", beaconTagId);
        map.put("session_beacon_ids", beaconIds);
        map.put("beacon_tag_session_id", beaconTagSessionId);
        map.put("beacon_tag_start_time", nowDate);
        map.put("beacon_tag_last_update_time", lastUpdateTime);
        return CoordinateParser.toJson(map);
    }

    /**
     * ビーコンタグモデルリストをPPiBeaconTagに変換する。
     *
     * @param tagModelList ビーコンタグモデルリスト
     * @return PPiBeaconTagリスト
     */
    public static List<PPiBeaconTag> toBeaconTags(List<BeaconTag> tagModelList) {
        List<PPiBeaconTag> beaconTagList = new ArrayList<>();
        // Null or empty input returns a new empty list, never null, so the result can go straight
        // into a beacon constructor.
        if (tagModelList == null || tagModelList.size() == 0) {
            return beaconTagList;
        }
        for (BeaconTag tagModel : tagModelList) {
            // Null entries are skipped and the order is kept, so [t1, null, t2] yields two tags,
            // t1 then t2.
            if (tagModel == null) {
                continue;
            }
            PPiBeaconTag beaconTag = new PPiBeaconTag(tagModel.tagId, tagModel.tagName, tagModel.tagType);
            beaconTagList.add(beaconTag);
        }
        return beaconTagList;
    }

    /**
     * ビーコンタグ訪問を作成する。
     *
     * @param beaconVisit      ビーコン訪問
     * @param beaconVisitList  ビーコン訪問リスト
     * @param beaconTag        ビーコンタグ
     * @param tagStartDate     ビーコンタグ看取開始日時
     * @param tagEndDate       ビーコンタグ看取終了日時
     * @param tContinueSeconds ビーコンタグ看取継続時間
     * @param tagSessionId     ビーコンタグセッションID
     * @return ビーコンタグ訪問
     */
    protected static PPiBeaconTagVisit createTagVisit(PPiBeaconVisit beaconVisit, List<PPiBeaconVisit> beaconVisitList, PPiBeaconTag beaconTag, Date tagStartDate, Date tagEndDate, long tContinueSeconds, String tagSessionId) {
        // The arguments pass to the PPiBeaconTagVisit constructor in the same order they arrive.
        PPiBeaconTagVisit beaconTagVisit = new PPiBeaconTagVisit(beaconVisit, beaconVisitList, beaconTag, tagStartDate, tagEndDate, tContinueSeconds, tagSessionId);
        return beaconTagVisit;
    }

    /**
     * ビーコン訪問を作成する。
     *
     * @param ppBeacon         ビーコン
     * @param startDate        ビーコン看取開始日時
     * @param endDate          ビーコン看取終了日時
     * @param visitId          ビーコン訪問ID
     * @param vTimes           ビーコン訪問継続時間
     * @param rangeRssi        ビーコン訪問時のRSSI値
     * @param visitStatus      ビーコン訪問ステータス
     * @return ビーコン訪問
     */
    protected static PPiBeaconVisit createBeaconVisit(PPiBeacon ppBeacon, Date startDate, Date endDate, String visitId, long vTimes, int rangeRssi, PPiBeaconVisit.PPiBeaconVisitStatus visitStatus) {
        // The constructor takes RSSI second and the visit ID after the duration, so this wrapper
        // reorders its arguments. Every caller uses the wrapper's order, which means swapping
        // start and end here, or the duration and RSSI, would mislabel every visit.
        PPiBeaconVisit ppiBeaconVisit = new PPiBeaconVisit(ppBeacon, rangeRssi, startDate, endDate, vTimes, visitId, visitStatus);
        return ppiBeaconVisit;
    }

}
