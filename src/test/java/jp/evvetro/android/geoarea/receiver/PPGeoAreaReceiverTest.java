/*
 * Sends PPGeoAreaReceiver an enter intent and then an exit intent, shaped as Play services
 * geofencing delivers them, for a one-point circle area stored in GeofenceStore. Each transition
 * must produce one ACTION_GEO_AREA broadcast. They carry status "at" and then "left", the area
 * name, and one session id that both share. EventStore must also hold one "at" event and one
 * "left" event. The SDK is marked started and the geo-area start flag is set before any transition
 * is sent.
 */
package jp.evvetro.android.geoarea.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.control.sender.GeoAreaBroadcaster;
import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.data.entity.GeoAreaPoint;
import jp.evvetro.android.data.entity.GeoAreaTag;
import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.store.EventStore;
import jp.evvetro.android.store.GeofenceStore;

/** Geofence transitions of a circle area, delivered as Play services does, give at and left. */
@RunWith(RobolectricTestRunner.class)
public class PPGeoAreaReceiverTest {

    /**
     * Builds an intent in the form of a Play services geofencing event. It carries the transition
     * type, a list holding the triggering fence as serialized bytes, and the triggering location.
     * The fence's request id holds the area id as text, and its centre matches the stored point.
     */
    private static Intent transition(int kind, String requestId) {
        Geofence fence = new Geofence.Builder().setRequestId(requestId)
                .setCircularRegion(35.681, 139.767, 100).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(kind).build();
        ArrayList<byte[]> fences = new ArrayList<>();
        // The built Geofence is cast to SafeParcelable so that SafeParcelableSerializer can turn
        // it into the byte array form that the geofence list extra holds.
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        Location at = new Location("fused");
        at.setLatitude(35.681);
        at.setLongitude(139.767);
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", kind)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", at);
    }

    @Test
    public void enterAndExitGiveAtAndLeftOfOneSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.markStarted(app);
        // Turns on the geo-area start flag in the "pp_permission_data" preferences, ahead of both
        // transitions.
        PreferenceUtils.putBoolean(app, "pp_permission_data", "pp_geoarea_start_flag", true);
        GeoArea area = new GeoArea();
        area.id = 7;
        area.name = "Station";
        area.areaType = 1;
        GeoAreaPoint centre = new GeoAreaPoint();
        centre.geofenceId = 7;
        centre.latitude = 35.681;
        centre.longitude = 139.767;
        centre.radius = 100;
        // The point and the tag both carry geofenceId 7, the same value as area.id, and the
        // point's radius of 100 matches the fence built in transition.
        area.points = Collections.singletonList(centre);
        GeoAreaTag tag = new GeoAreaTag();
        tag.geofenceId = 7;
        tag.tagId = "g1";
        tag.tagName = "Gate";
        area.tags = Collections.singletonList(tag);
        GeofenceStore.saveSpots(app, Collections.singletonList(area));
        // The collector is set up before the first transition, so the "at" broadcast cannot be
        // sent before anything is listening for it.
        List<Intent> events = SdkTestSupport.catchBroadcasts(app, GeoAreaBroadcaster.ACTION_GEO_AREA);

        // setClass makes the broadcast explicit, so it reaches PPGeoAreaReceiver directly. The
        // request id "7" names the stored area.
        app.sendBroadcast(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7").setClass(app, PPGeoAreaReceiver.class));
        // The exit is sent only after the enter broadcast has arrived, which keeps enter at index
        // 0 and exit at index 1 of events.
        SdkTestSupport.await(() -> events.size() == 1);
        app.sendBroadcast(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "7").setClass(app, PPGeoAreaReceiver.class));
        SdkTestSupport.await(() -> events.size() == 2);

        assertEquals("at", events.get(0).getStringExtra("pp_geo_area_status"));
        assertEquals("Station", events.get(0).getStringExtra("pp_geo_area_name"));
        assertEquals("left", events.get(1).getStringExtra("pp_geo_area_status"));
        // The enter broadcast creates the session id, and the exit must bring back the same id.
        String session = events.get(0).getStringExtra("pp_geo_area_session_id");
        assertNotNull(session);
        assertEquals(session, events.get(1).getStringExtra("pp_geo_area_session_id"));
        // logged as an "at" and a "left" event, not as inside
        assertEquals(1, EventStore.findEventsByName(app, "at").size());
        assertEquals(1, EventStore.findEventsByName(app, "left").size());
    }
}
