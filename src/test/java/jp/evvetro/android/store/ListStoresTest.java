/*
 * Exercises the stores that the S3 list sync fills and compares against. ProfileStore keeps one
 * row per file path and updates that row in place by its id. GeofenceStore returns an area with
 * its points and tags. BeaconDataStore replaces a beacon list once the old areas and their "p"
 * tags are cleared. GeoQueries finds Wi-Fi places by id and counts them within an area.
 */
package jp.evvetro.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.data.entity.GeoAreaPoint;
import jp.evvetro.android.data.entity.GeoAreaTag;
import jp.evvetro.android.data.model.BeaconArea;
import jp.evvetro.android.data.model.BeaconTag;
import jp.evvetro.android.data.model.FileEntry;
import jp.evvetro.android.data.model.PlaceRecord;
import jp.evvetro.android.data.model.StoredFileEntry;
import jp.evvetro.android.data.model.TagEntry;

/** The stores that the S3 list sync fills and compares with. */
@RunWith(RobolectricTestRunner.class)
public class ListStoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aFetchedFileIsFoundByPathAndUpdatedInPlace() {
        // Nothing is stored under "appconfig" yet, so the lookup returns null.
        assertNull(ProfileStore.loadProfile(context, "appconfig"));

        FileEntry entry = new FileEntry();
        entry.path = "appconfig";
        entry.lastModified = "1";
        ProfileStore.saveProfileByKey(context, "appconfig", entry);
        StoredFileEntry stored = ProfileStore.loadProfile(context, "appconfig");

        entry.lastModified = "2";
        // Saving at the stored row's id overwrites that row instead of adding another, which is
        // why the id is unchanged and lastModified reads "2".
        ProfileStore.saveProfileAt(context, stored.id, entry);
        StoredFileEntry updated = ProfileStore.loadProfile(context, "appconfig");
        assertEquals(stored.id, updated.id);
        assertEquals("2", updated.lastModified);
    }

    @Test
    public void aSavedGeoAreaComesBackWithItsPointsAndTags() {
        GeoArea area = new GeoArea();
        area.id = 7;
        area.name = "shop";
        GeoAreaPoint point = new GeoAreaPoint();
        point.geofenceId = 7;
        point.latitude = 35.5;
        point.longitude = 139.5;
        point.radius = 200;
        GeoAreaTag tag = new GeoAreaTag();
        tag.geofenceId = 7;
        tag.tagId = "t1";
        // The point and the tag are tied to the area by geofenceId 7, the same value as area.id.
        area.points = Collections.singletonList(point);
        area.tags = Collections.singletonList(tag);

        // The store starts empty, so the area found below can only come from this save.
        assertFalse(GeofenceStore.hasSpots(context));
        assertTrue(GeofenceStore.saveSpots(context, Collections.singletonList(area)));
        GeoArea found = GeofenceStore.findById(context, 7);
        assertEquals("shop", found.name);
        assertEquals(200, found.points.get(0).radius);
        assertEquals("t1", found.tags.get(0).tagId);
    }

    @Test
    public void theBeaconListIsReplacedWithItsTags() {
        List<BeaconArea> list = new ArrayList<>();
        list.add(ppBeacon("P1", "a"));
        assertTrue(BeaconDataStore.saveBeaconDataList(context, list));
        assertEquals(1, BeaconDataStore.countBeaconData(context));

        // the refresh clears the areas and the "p" tags before the new list
        assertTrue(BeaconDataStore.clearBeaconData(context));
        // Removes the tags of type "p", the type ppBeacon gives every tag, so the old "a" tag does
        // not stay beside "b".
        assertTrue(BeaconStore.deleteTag(context, "p"));
        BeaconDataStore.saveBeaconDataList(context, Collections.singletonList(ppBeacon("P1", "b")));
        BeaconArea stored = BeaconDataStore.loadBeaconData(context, "P1");
        // A single tag, "b", shows that the old tag was replaced and not added to.
        assertEquals(1, stored.tags.size());
        assertEquals("b", stored.tags.get(0).tagId);
    }

    @Test
    public void aWifiPlaceIsFoundByIdWithItsTags() {
        PlaceRecord place = new PlaceRecord();
        place.id = "w1";
        place.bssid = "00:11:22:33:44:55";
        place.latitude = "35.0";
        place.longitude = "139.0";
        TagEntry tag = new TagEntry();
        tag.wifiId = "w1";
        tag.tagId = "t3";
        place.tags = Collections.singletonList(tag);
        assertTrue(GeoQueries.insertPlaces(context, Collections.singletonList(place)));

        assertTrue(GeoQueries.hasEntries(context));
        PlaceRecord found = GeoQueries.findPlacesByIds(context, Collections.singletonList("w1")).get("w1");
        assertEquals("00:11:22:33:44:55", found.bssid);
        assertEquals("t3", found.tags.get(0).tagId);
        // The count box is given by the place's own coordinates, 35.0 and 139.0, and sizes of 0.1
        // each, so the one stored place is inside it.
        assertEquals(1L, GeoQueries.countPlacesInArea(context, 35.0, 139.0, 0.1, 0.1));
    }

    /**
     * Builds a beacon area named "beacon " plus the product number. With a tag id it gets one tag
     * of type "p", keyed by the product number. With null, its tags are left unset.
     */
    private static BeaconArea ppBeacon(String productNo, String tagId) {
        BeaconArea area = new BeaconArea();
        area.productNo = productNo;
        area.name = "beacon " + productNo;
        if (tagId != null) {
            BeaconTag tag = new BeaconTag();
            tag.key = productNo;
            tag.tagId = tagId;
            tag.tagType = "p";
            area.tags = Collections.singletonList(tag);
        }
        return area;
    }
}
