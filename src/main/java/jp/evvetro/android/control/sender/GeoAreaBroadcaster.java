/*
 * Sends geo-area events to the host app under one action whose pp_geo_area_status extra is at,
 * inside or left; the three public methods differ only in that word. send copies the area's id and
 * name together with the result's session id and dwell time.
 */
package jp.evvetro.android.control.sender;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPGeoArea;
import jp.evvetro.android.PPGeoAreaResult;

/**
 * Broadcasts the at / inside / left events of geo areas to the host app.
 */
public final class GeoAreaBroadcaster {

    public static final String ACTION_GEO_AREA = "jp.evvetro.android.PP_GEO_AREA_RESULT_ACTION";

    private GeoAreaBroadcaster() {
    }

    public static void sendGeoAreaAt(Context context, PPGeoAreaResult result) {
        send(context, result, "at");
    }

    public static void sendGeoAreaInside(Context context, PPGeoAreaResult result) {
        send(context, result, "inside");
    }

    public static void sendGeoAreaLeft(Context context, PPGeoAreaResult result) {
        send(context, result, "left");
    }

    private static void send(Context context, PPGeoAreaResult result, String status) {
        // A result without an area is dropped silently, since the id and name extras come from
        // that area.
        if (context == null || result == null || result.getPpGeoArea() == null) {
            return;
        }
        PPGeoArea area = result.getPpGeoArea();
        Intent intent = new Intent(ACTION_GEO_AREA);
        // Setting the package limits delivery of the broadcast to the host app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("pp_geo_area_status", status);
        intent.putExtra("pp_geo_area_id", area.getGeoAreaID());
        intent.putExtra("pp_geo_area_name", area.getGeoAreaName());
        intent.putExtra("pp_geo_area_session_id", result.getGeoAreaSessionID());
        intent.putExtra("pp_geo_area_dwell_time", result.getDwellTime());
        context.sendBroadcast(intent);
    }
}
