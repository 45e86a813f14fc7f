/*
 * Fills each SDK table LogDropService should clear and runs the service once through Robolectric.
 * It then checks that the tables are empty, that no check-in data set remains, and that
 * BeaconScanService was stopped and then started again. count and insert each close their helper
 * after one query or insert.
 */
package jp.selneza.gci_sdk.checkin.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.selneza.gci_sdk.checkin.GCI;
import sdk.core.internal.db.BeaconLogWriter;
import sdk.core.internal.db.OfflineStore;
import sdk.internal.core.database.GeofenceDbHelper;
import sdk.internal.core.database.NfcDbHelper;
import sdk.internal.core.database.ProximityDbHelper;

/** LogDropService empties the SDK's tables and restarts scanning. */
@RunWith(RobolectricTestRunner.class)
public class LogDropServiceTest {

    private static long count(SQLiteOpenHelper helper, String table) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // queryNumEntries counts all rows, with no filter.
        long n = DatabaseUtils.queryNumEntries(db, table);
        helper.close();
        return n;
    }

    private static void insert(SQLiteOpenHelper helper, String table, String column) {
        ContentValues values = new ContentValues();
        // Inserts one row whose given column is "x"; the other columns take their defaults.
        values.put(column, "x");
        helper.getWritableDatabase().insert(table, null, values);
        helper.close();
    }

    @Test
    public void logsAreClearedAndScanningRestarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GCI.startService(app, "user-1");
        // Drops the start made by GCI.startService, so the start read at the end is the one
        // LogDropService made.
        shadowOf(app).clearStartedServices();
        BeaconLogWriter writer = new BeaconLogWriter(app);
        writer.open();
        writer.insert("uuid", 1, 1);
        writer.database.close();
        insert(new ProximityDbHelper(app), "beacon_proximity", "uuid");
        insert(NfcDbHelper.create(app), "nfc", "tag_id");
        insert(new GeofenceDbHelper(app), "gci_geofences", "shop_id");
        OfflineStore store = new OfflineStore(app);
        store.open();
        // Saves one JSON record with a onetime_token field, which must be gone after the drop.
        store.save("{\"onetime_token\":\"t\"}");
        store.close();

        // setupService creates the service and delivers a start command, so the whole drop runs
        // before the assertions.
        Robolectric.setupService(LogDropService.class);

        // The row BeaconLogWriter inserted is read back through BeaconLogDbHelper's beacon_log
        // table.
        assertEquals(0, count(new sdk.internal.core.database.BeaconLogDbHelper(app), "beacon_log"));
        assertEquals(0, count(new ProximityDbHelper(app), "beacon_proximity"));
        assertEquals(0, count(NfcDbHelper.create(app), "nfc"));
        assertEquals(0, count(new GeofenceDbHelper(app), "gci_geofences"));
        assertEquals(null, GCI.getCheckinDataSet(app));
        // The stop is read first and the start second; both target BeaconScanService.
        assertEquals(BeaconScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BeaconScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
