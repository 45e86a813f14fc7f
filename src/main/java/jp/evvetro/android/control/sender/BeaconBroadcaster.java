/*
 * Turns beacon and beacon-tag visit events into broadcasts for the host app: each of the six
 * public methods picks the status word arrive, visit or depart and hands off to sendBeacon or
 * sendTag, which put the id, session id and dwell time into extras. Every intent is limited to the
 * app's own package, so it is delivered only to receivers in that app.
 */
package jp.evvetro.android.control.sender;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;

/**
 * Broadcasts the arrive / visit / depart events of beacons and beacon tags to the host app.
 */
public final class BeaconBroadcaster {

    /**
     * Receivers register for one of these two actions and tell the phase apart by the status
     * extra.
     */
    public static final String ACTION_BEACON = "jp.evvetro.android.PP_BEACON_ACTION";
    public static final String ACTION_BEACON_TAG = "jp.evvetro.android.PP_BEACON_TAG_ACTION";

    private BeaconBroadcaster() {
    }

    public static void sendBeaconArrive(Context context, PPiBeaconVisit visit) {
        sendBeacon(context, visit, "arrive");
    }

    public static void sendBeaconVisit(Context context, PPiBeaconVisit visit) {
        sendBeacon(context, visit, "visit");
    }

    public static void sendBeaconDepart(Context context, PPiBeaconVisit visit) {
        sendBeacon(context, visit, "depart");
    }

    public static void sendTagArrive(Context context, PPiBeaconTagVisit visit) {
        sendTag(context, visit, "arrive");
    }

    public static void sendTagVisit(Context context, PPiBeaconTagVisit visit) {
        sendTag(context, visit, "visit");
    }

    public static void sendTagDepart(Context context, PPiBeaconTagVisit visit) {
        sendTag(context, visit, "depart");
    }

    private static void sendBeacon(Context context, PPiBeaconVisit visit, String status) {
        if (context == null || visit == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BEACON);
        // Setting the package limits delivery of the broadcast to the host app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("pp_beacon_status", status);
        // The id extra is left out when the visit has no beacon, so a receiver may find it absent
        // while status, session id and dwell time are present.
        if (visit.getPPiBeacon() != null) {
            intent.putExtra("pp_beacon_id", visit.getPPiBeacon().getBeaconID());
        }
        intent.putExtra("pp_beacon_session_id", visit.getBeaconSessionID());
        intent.putExtra("pp_beacon_dwell_time", visit.getDwellTime());
        context.sendBroadcast(intent);
    }

    private static void sendTag(Context context, PPiBeaconTagVisit visit, String status) {
        if (context == null || visit == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BEACON_TAG);
        intent.setPackage(context.getPackageName());
        intent.putExtra("pp_beacon_tag_status", status);
        // As for beacons, the tag id is left out when the visit carries no tag.
        if (visit.getPPiBeaconTag() != null) {
            intent.putExtra("pp_beacon_tag_id", visit.getPPiBeaconTag().getTagId());
        }
        intent.putExtra("pp_beacon_tag_session_id", visit.getBeaconTagSessionID());
        intent.putExtra("pp_beacon_tag_dwell_time", visit.getDwellTime());
        context.sendBroadcast(intent);
    }
}
