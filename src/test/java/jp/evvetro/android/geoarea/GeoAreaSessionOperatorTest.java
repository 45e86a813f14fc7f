/*
 * Checks, on Robolectric's application context, how GeoAreaSessionOperator keeps area sessions. A
 * circle session is looked up by the whole area id, so a session for "12" never answers for "1". A
 * delete by start time removes only the session with that start time. A polygon session returns
 * the GeoArea it was saved with, points included and in order.
 */
package jp.evvetro.android.geoarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.data.entity.GeoAreaPoint;

/** Area sessions are found by their own area id and survive the session file. */
@RunWith(RobolectricTestRunner.class)
public class GeoAreaSessionOperatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aCircleSessionIsFoundAndDeletedByItsOwnAreaOnly() {
        // Area "12" is saved first, so the null lookup for "1" shows that ids are compared whole
        // and not by prefix.
        GeoAreaSessionOperator.saveCircleSession(context, "12", "s12", new Date());
        assertNull(GeoAreaSessionOperator.loadCircleSession(context, "1"));

        // A start time of 0 differs from the "12" session's current time, so the delete by start
        // time below can pick out this session alone.
        GeoAreaSessionOperator.saveCircleSession(context, "1", "s1", new Date(0L));
        GeoAreaSession session = GeoAreaSessionOperator.loadCircleSession(context, "1");
        assertEquals("s1", session.getSessionId());

        // the exit deletes by the session's start time
        GeoAreaSessionOperator.deleteCircleSession(context, session.getStartTime());
        // After the delete, "1" is gone, while "12", which has a different start time, is still
        // there.
        assertNull(GeoAreaSessionOperator.loadCircleSession(context, "1"));
        assertNotNull(GeoAreaSessionOperator.loadCircleSession(context, "12"));
    }

    @Test
    public void aPolygonSessionKeepsItsOutline() {
        GeoArea area = new GeoArea();
        area.id = 5;
        area.name = "station";
        area.tags = new ArrayList<>();
        area.points = new ArrayList<>();
        // Gives latitudes 35.0, 36.0 and 37.0, so the 37.0 at index 2 below checks the order of
        // the points as well as their count.
        for (int i = 0; i < 3; i++) {
            GeoAreaPoint p = new GeoAreaPoint();
            p.geofenceId = 5;
            p.pointId = i;
            p.latitude = 35.0 + i;
            p.longitude = 139.0;
            area.points.add(p);
        }
        GeoAreaSessionOperator.savePolygonSession(context, "5", "p5", new Date(), area);

        // getPolygonArea returns the full GeoArea kept in the session, not only its id.
        GeoArea stored = GeoAreaSessionOperator.loadPolygonSession(context, "5").getPolygonArea();
        assertEquals(5, stored.id);
        assertEquals(3, stored.points.size());
        assertEquals(37.0, stored.points.get(2).latitude, 0.0);
    }
}
