/*
 * Drives the ALog collection service end to end under Robolectric. Each test builds an LTE device
 * with one registered cell on operator 44010. It reaches ServiceStateManagement through the PP
 * location broadcast, supplies a signal strength and waits until the service stops itself. It then
 * checks the alogtable and alogsendtable rows and the counters in shared preferences. The @Before
 * step resets DataAlogDBManager's static helper, and the @After step turns DEBUG_FLAG_UNENCODE off
 * so that plain storage cannot carry over between tests. The last test calls LogIOManager's read
 * and delete directly through listeners.
 */
package com.android.alog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** ALog collection, upload and stored-log jobs with Robolectric's telephony and sensor shadows as the device. */
@RunWith(RobolectricTestRunner.class)
public class AlogTest {
    // fixes as the PP SDK sends them (DataLocation's keys)
    static final String TOKYO = "{\"lat\":35.681,\"lon\":139.767,\"gTime\":\"20260101120000000\","
            + "\"locationType\":1,\"prv\":\"Network\",\"accH\":30}";
    /**
     * This is the same fix moved outside Japan, and it is used to check that such a location is
     * not collected.
     */
    static final String PARIS = TOKYO.replace("35.681", "48.857").replace("139.767", "2.352");

    private Application app;
    private TelephonyManager tm;
    /**
     * The same strength object backs both the cell info and the later SignalStrength. That is why
     * RSRP -95 appears in the stored line.
     */
    private final CellSignalStrengthLte lte = CellSignalStrengthLteBuilder.newBuilder()
            .setRsrp(-95).setRsrq(-10).setRssnr(50).build();

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // alog.db's helper is static: open this test's database
        ReflectionHelpers.setStaticField(DataAlogDBManager.class, "mAlogIDSQLiteHelper", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        tm = app.getSystemService(TelephonyManager.class);
        // Operator 44010 carries MCC 440, which is Japan. Switching the SIM operator to 31026 in
        // the gating test makes the broadcast stop without a run.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("44010");
        shadowOf(tm).setNetworkOperator("44010");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        List<CellInfo> cells = new ArrayList<>();
        // The registered cell's MCC and MNC match the operator set above, so both the cell and the
        // SIM report the same network.
        cells.add(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellSignalStrength(lte)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("440").setMnc("10")
                        .setCi(0x123401).setPci(101).setTac(4660).setEarfcn(1850).build()).build());
        shadowOf(tm).setAllCellInfo(cells);
    }

    @After
    public void encodeAgain() {
        UtilConstants.DEBUG_FLAG_UNENCODE = false;
    }

    private ServiceStateManagement start(Intent intent) {
        // The service is created, then given one start command with flags 0 and start ID 1, and
        // the live instance is returned so its shadow can be inspected.
        return Robolectric.buildService(ServiceStateManagement.class, intent).create().startCommand(0, 1).get();
    }

    /** PP_LOCATION_ACTION -> StartReceiver (manifest) -> the service it starts. */
    private ServiceStateManagement broadcast(String json) {
        // setPackage makes the broadcast explicit, which lets it reach the receiver declared in
        // the manifest.
        app.sendBroadcast(new Intent(UtilConstants.BROADCAST_PP_LOCATION_ACTION)
                .setPackage(app.getPackageName()).putExtra("pp_location_data", json));
        // Idling the main looper delivers the broadcast. The service the receiver starts is only
        // recorded, not run, until start builds it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceStateManagement.class.getName(), started.getComponent().getClassName());
        return start(started);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // This polls up to 400 times at 50 ms, about 20 seconds, and idles the main looper between
        // checks so posted work can run. The final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Gives the device a signal, then waits until the service has stopped itself. */
    private void runToEnd(ServiceStateManagement service) throws InterruptedException {
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(lte)).build());
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    private String storedLine(String table) {
        DataAlogDBManager.openAlogDataBase(app, true);
        Cursor c = DataAlogDBManager.getAlogCursor(app, null, table);
        // Exactly one row is required. Column 1 is a blob that is read as UTF-8 text, which is
        // readable only while DEBUG_FLAG_UNENCODE is on.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String line = new String(c.getBlob(1), StandardCharsets.UTF_8);
        c.close();
        return line;
    }

    @Test
    public void locationBroadcastStoresARadioLogAndTheUploadStopsAtTheBlankUrl() throws Exception {
        // ACTION_ENABLE records consent first. Without it, the broadcast stops the service at
        // once, as the gating test shows.
        start(new Intent(UtilConstants.ACTION_ENABLE));
        // the stored-log key is blank: store plain with the code's own debug switch
        UtilConstants.DEBUG_FLAG_UNENCODE = true;
        // a normal run an instant ago: this one samples the radio only
        UtilSharedPreferences.setCollectionLogTime(app, System.currentTimeMillis());
        // queued line of an old log version: the upload's read drops it
        DataAlogDBManager.setAlog(app, "20250101120000000", "1,Android".getBytes(StandardCharsets.UTF_8), "alogsendtable");

        runToEnd(broadcast(TOKYO));

        String line = storedLine("alogtable");
        // The stored line is expected to start with the log version and platform, carry the
        // operator and RSRP, carry the TOKYO coordinates, and end with ",2100".
        assertTrue(line, line.startsWith("2,Android,"));
        assertTrue(line, line.contains(",44010,-95,"));
        assertTrue(line, line.contains(",35.681,139.767,"));
        assertTrue(line, line.endsWith(",2100"));
        // the upload: read (old line dropped) and zipped, then no server URL: still queued, no send time
        assertEquals(line, storedLine("alogsendtable"));
        assertEquals(0L, UtilSharedPreferences.getLogSendTime(app));
    }

    @Test
    public void withTheShippedBlankKeyTheRunStoresNothing() throws Exception {
        start(new Intent(UtilConstants.ACTION_ENABLE));
        // A collection time of just now makes this run sample only the radio.
        UtilSharedPreferences.setCollectionLogTime(app, System.currentTimeMillis());

        runToEnd(broadcast(TOKYO));

        // With DEBUG_FLAG_UNENCODE left off, the radio log is counted but no row reaches
        // alogtable.
        assertEquals(1, UtilSharedPreferences.getCollectionRadioLogCount(app));
        assertEquals(0, LogIOManager.getLogIOManager().getStoreLogsNum(app, "alogtable"));
    }

    @Test
    public void aNormalRunTakesThePressureAndStopsAtTheBlankDownloadUrl() throws Exception {
        start(new Intent(UtilConstants.ACTION_ENABLE));
        UtilConstants.DEBUG_FLAG_UNENCODE = true;
        // A pressure sensor is added before the broadcast so the run can register a listener on
        // it.
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(barometer);

        ServiceStateManagement service = broadcast(TOKYO);
        // The test waits for that listener first, because events sent earlier would reach no one.
        // It then feeds five readings of 1013.2.
        await(() -> !sensors.getListeners().isEmpty());
        for (int i = 0; i < 5; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[] {1013.2f}).build());
        }
        runToEnd(service);

        // There is no recent collection time here, so this counts as a full collection rather than
        // a radio-only one, yet alogtable still ends empty.
        assertEquals(1, UtilSharedPreferences.getCollectionLogCount(app));
        assertEquals(0, LogIOManager.getLogIOManager().getStoreLogsNum(app, "alogtable"));
    }

    @Test
    public void noRunWithoutConsentAJapaneseSimOrALocationInJapan() {
        // Each broadcast here must stop the service at once. The cases are no consent, a fix in
        // Paris, the Tokyo latitude with longitude 39.767, and a SIM operator with MCC 310.
        assertTrue(shadowOf(broadcast(TOKYO)).isStoppedBySelf());
        start(new Intent(UtilConstants.ACTION_ENABLE));
        assertTrue(shadowOf(broadcast(PARIS)).isStoppedBySelf());
        assertTrue(shadowOf(broadcast(TOKYO.replace("139.767", "39.767"))).isStoppedBySelf());
        shadowOf(tm).setSimOperator("31026");
        assertTrue(shadowOf(broadcast(TOKYO)).isStoppedBySelf());

        // No log thread is left running and no collection is counted after any of the four.
        assertFalse(ThreadCommunication.isRunningLog());
        assertEquals(0, UtilSharedPreferences.getCollectionLogCount(app));
    }

    @Test
    public void readAndDeleteGoThroughAlogLibListeners() throws Exception {
        UtilConstants.DEBUG_FLAG_UNENCODE = true;
        // Setting the log version to the current one keeps the "2,Android" line and drops the
        // "1,Android" line on read.
        UtilSharedPreferences.setLogVersion(app, UtilConstants.LOG_VERSION);
        DataAlogDBManager.setAlog(app, "20260101120000000", "2,Android".getBytes(StandardCharsets.UTF_8), "alogtable");
        // a line of another log version is dropped on read
        DataAlogDBManager.setAlog(app, "20250101120000000", "1,Android".getBytes(StandardCharsets.UTF_8), "alogtable");
        LogIOManager logs = LogIOManager.getLogIOManager();

        List<AlogReadLogs> read = new ArrayList<>();
        // read returns 0 synchronously and delivers the logs later on the listener. A nonzero code
        // adds null, which makes the following asserts fail.
        assertEquals(0, logs.read(app, (code, readLogs) -> read.add(code == 0 ? readLogs : null), null, "alogtable"));
        await(() -> !read.isEmpty());
        assertEquals(List.of("20260101120000000"), read.get(0).getLogIDList());
        // getLog puts COLUMN_HEADER in front and ends each kept line with a newline.
        assertEquals(UtilConstants.COLUMN_HEADER + "2,Android\n", read.get(0).getLog());

        // a read cancelled with activeCancel leaves the next read's answer alone
        logs.read(app, (code, readLogs) -> read.add(null), null, "alogtable");
        // The listener of the cancelled read only ever adds null, so the clear and the next read
        // prove that the cancellation does not disturb a later result.
        logs.activeCancel(app);
        read.clear();
        assertEquals(0, logs.read(app, (code, readLogs) -> read.add(code == 0 ? readLogs : null), null, "alogtable"));
        await(() -> !read.isEmpty());
        assertEquals(List.of("20260101120000000"), read.get(0).getLogIDList());

        List<List<String>> deleted = new ArrayList<>();
        // REQUEST_DELETE_READ deletes the IDs of the last read, which here is only the 2026 entry.
        assertEquals(0, logs.delete(app, (code, ids) -> deleted.add(code == 0 ? ids : null), null,
                LogIOManager.REQUEST_DELETE_READ));
        await(() -> !deleted.isEmpty());
        assertEquals(List.of("20260101120000000"), deleted.get(0));
        // A count of zero shows that the version-1 line is not left in the table either.
        assertEquals(0, logs.getStoreLogsNum(app, "alogtable"));
    }
}
