/*
 * Shared helpers for the geo area tasks. They convert stored tag and point entities into the
 * public result types and send at, inside and left offline log events through EventSender, with
 * tag IDs joined into one "|"-separated string. Each of the three log methods sends only when that
 * joined string is non-null and both the area name and the session id are present.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.evvetro.android.PPGeoArea;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.data.entity.GeoAreaPoint;
import jp.evvetro.android.data.entity.GeoAreaTag;
import jp.evvetro.android.events.EventSender;

/**
 * Base Task for GeoArea
 */
public class GeoAreaTaskBase {

    /**
     * タグIDリスト->"|"区切り文字列変換
     *
     * @param tagList
     * @return "|"区切りのタグID文字列
     */
    private static String joinTagIds(List<PPGeoAreaTag> tagList) {
        // Null only for a null or empty list. A list whose IDs are all empty gives an empty string
        // instead, which still lets the log methods send.
        String tagString = null;
        if (tagList != null && tagList.size() != 0) {
            StringBuilder stringBuilder = new StringBuilder("");

            Iterator<PPGeoAreaTag> geoAreaTagIterator = tagList.iterator();
            while (geoAreaTagIterator.hasNext()) {
                PPGeoAreaTag ppGeoAreaTag = geoAreaTagIterator.next();
                if (!TextUtils.isEmpty(ppGeoAreaTag.getGeoAreaTagID())) {
                    // A separator is added only once something is already in the builder, so
                    // skipped empty IDs leave no stray bars: IDs "3", "" and "7" become "3|7".
                    if (!TextUtils.isEmpty(stringBuilder.toString())) {
                        stringBuilder.append("|");
                    }
                    stringBuilder.append(ppGeoAreaTag.getGeoAreaTagID());
                }
            }
            tagString = stringBuilder.toString();
        }
        return tagString;
    }

    /**
     * タグ情報リスト生成.
     *
     * @param geoAreaTagDtoList ストレージから取得したタグリスト
     * @return DTOに転送したタグリスト
     */
    protected static List<PPGeoAreaTag> buildTags(final List<GeoAreaTag> geoAreaTagDtoList, final PPGeoAreaResult.PPGeoAreaResultStatus status) {

        // Always returns a list, empty rather than null when there are no tags.
        List<PPGeoAreaTag> tagList = new ArrayList<PPGeoAreaTag>();

        if (geoAreaTagDtoList != null && geoAreaTagDtoList.size() > 0) {
            for (GeoAreaTag tagDto : geoAreaTagDtoList) {

                String geoAreaTagName = tagDto.tagName;
                String geoAreaTagId = String.valueOf(tagDto.tagId);

                String statusmode;
                // INSIDE maps to "inside", LEFT maps to "left", and every other status, the
                // arrival status included, maps to "at". Every tag in one call gets the same
                // state.
                switch (status) {
                    case PP_GEO_AREA_RESULT_STATUS_INSIDE:
                        statusmode = "inside";
                        break;
                    case PP_GEO_AREA_RESULT_STATUS_LEFT:
                        statusmode = "left";
                        break;
                    default:
                        statusmode = "at";
                        break;
                }
                tagList.add(new PPGeoAreaTag(geoAreaTagId, geoAreaTagName, statusmode));
            }
        }

        return tagList;
    }

    /**
     * 座標情報リスト生成.
     *
     * @param geoAreaPointList ストレージから取得した座標リスト
     * @return 座標ごとのLocationリスト
     */
    protected static List<Location> buildLocations(final String geoAreaId , final List<GeoAreaPoint> geoAreaPointList) {

        List<Location> locationList = new ArrayList<Location>();
        // A null or empty point list yields an empty list.
        if (geoAreaPointList == null || geoAreaPointList.size() <= 0) {
            return locationList;
        }
        for (GeoAreaPoint pointDto : geoAreaPointList) {
            double latitude = pointDto.latitude;
            double longitude = pointDto.longitude;
            // The area id is used as the Location provider name. Points keep their order, so a
            // closing point already appended to the list appears as a final duplicate.
            Location location = new Location(geoAreaId);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            locationList.add(location);
        }

        return locationList;
    }

    /**
     * 施設到着ログ送信.
     *
     * @param context
     * @param geoAreaID
     * @param result
     */
    protected static void logAt(final Context context, final String geoAreaID, final PPGeoAreaResult result) {
        PPGeoArea ppGeoAreaData = result.getPpGeoArea();
        if (ppGeoAreaData == null) {
            return;
        }

        String geoAreaTagIDList = joinTagIds(ppGeoAreaData.getTags());
        String dwellTime = String.valueOf(result.getDwellTime());

        // Because a null tag string stops the send, an area with no tags is never logged as an
        // arrival.
        if (geoAreaTagIDList != null) {
            if (ppGeoAreaData.getGeoAreaName() != null && result.getGeoAreaSessionID() != null) {
                // オフラインログ
                EventSender.sendAtEvent(context, geoAreaID, ppGeoAreaData.getGeoAreaName(), geoAreaTagIDList, dwellTime, result.getGeoAreaSessionID());
            }
        }
    }

    /**
     * 施設内ログ送信.
     *
     * @param context
     * @param geoAreaID
     * @param result
     */
    protected static void logInside(final Context context, final String geoAreaID, final PPGeoAreaResult result) {
        PPGeoArea ppGeoAreaData = result.getPpGeoArea();
        if (ppGeoAreaData == null) {
            return;
        }

        String geoAreaTagIDList = joinTagIds(ppGeoAreaData.getTags());
        String dwellTime = String.valueOf(result.getDwellTime());

        if (geoAreaTagIDList != null) {
            if (ppGeoAreaData.getGeoAreaName() != null && result.getGeoAreaSessionID() != null) {
                // オフラインログ
                EventSender.sendInsideEvent(context, geoAreaID, ppGeoAreaData.getGeoAreaName(), geoAreaTagIDList, dwellTime, result.getGeoAreaSessionID());
            }
        }
    }

    /**
     * 施設外ログ送信.
     *
     * @param context
     * @param geoAreaID
     * @param result
     */
    protected static void logLeft(final Context context, final String geoAreaID, final PPGeoAreaResult result) {
        // These defaults let a result without area data past the first step, but the empty tag
        // list then becomes a null tag string, so nothing is sent in that case.
        String geoAreaName = "";
        List<PPGeoAreaTag> tagList = new ArrayList<PPGeoAreaTag>();

        PPGeoArea ppGeoAreaData = result.getPpGeoArea();
        if (ppGeoAreaData != null) {
            tagList = ppGeoAreaData.getTags();
            geoAreaName = ppGeoAreaData.getGeoAreaName();
        }

        String geoAreaTagIDList = joinTagIds(tagList);
        String dwellTime = String.valueOf(result.getDwellTime());

        if (geoAreaTagIDList != null) {
            if (geoAreaName != null && result.getGeoAreaSessionID() != null) {
                // オフラインログ
                EventSender.sendLeftEvent(context, geoAreaID, geoAreaName, geoAreaTagIDList, dwellTime, result.getGeoAreaSessionID());
            }
        }
    }
}
