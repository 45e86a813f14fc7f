/*
 * Saves one iBeacon record with one tag. It checks that BeaconStore.buildBeacon resolves a
 * detection by UUID, major and minor to that record's id, name and tag. A major with no stored
 * record still yields a beacon, but without a name.
 */
package jp.evvetro.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.data.model.BeaconData;
import jp.evvetro.android.data.model.BeaconTag;

/** A detected iBeacon takes its name and tags from the stored iBeacon list. */
@RunWith(RobolectricTestRunner.class)
public class BeaconStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aStoredIBeaconIsNamedAndTagged() {
        BeaconData data = new BeaconData();
        data.uuid = "U1";
        data.major = 7;
        data.minor = 2;
        data.beaconName = "entrance";
        BeaconTag tag = new BeaconTag();
        // The tag key joins uuid, major and minor with underscores, the same form as the beacon id
        // asserted below.
        tag.key = "U1_7_2";
        tag.tagId = "t9";
        data.tags = Collections.singletonList(tag);
        BeaconStore.saveBeacons(context, Collections.singletonList(data));

        // the advertisement gives major and minor as text
        PPiBeacon beacon = BeaconStore.buildBeacon(context, "U1", "007", "2");
        // "007" turns into 7 in the id, so the major is read as a number and not compared as text.
        assertEquals("U1_7_2", beacon.getBeaconID());
        assertEquals("entrance", beacon.getName());
        assertEquals("t9", beacon.getTags().get(0).getTagId());

        // No record exists for major 3, yet a beacon is still built, just without a name.
        assertNull(BeaconStore.buildBeacon(context, "U1", "3", "2").getName());
    }
}
