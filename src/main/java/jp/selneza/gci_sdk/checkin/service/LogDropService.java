/*
 * Service that wipes locally stored check-in data as soon as it is created and then stops itself,
 * so starting it is all a caller does. It clears the beacon log, proximity, checkin, NFC and
 * geofence tables, each through its own database helper. When the run flag is set, the check-in
 * service is stopped before the deletions and restarted with the stored user_id once the NFC table
 * is cleared, before the geofence table goes.
 */
package jp.selneza.gci_sdk.checkin.service;

import sdk.core.lib.common.CheckinHelper;
import sdk.internal.core.database.BeaconLogDbHelper;
import sdk.internal.core.database.CheckinDbHelper;
import sdk.internal.core.database.GeofenceDbHelper;
import sdk.internal.core.database.NfcDbHelper;
import sdk.internal.core.database.ProximityDbHelper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;

import jp.selneza.gci_sdk.checkin.GCI;

/**
 * チェックイン情報削除サービス
 */
public class LogDropService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        String cuid = CheckinHelper.getPreference(context, "user_id");
        boolean isRun = CheckinHelper.getBoolean(context, "run");

        // The flag is read once before stopping, so the same value decides whether to restart
        // afterwards.
        if (isRun) {
            GCI.stopService(context);
        }

        //ビーコンログの削除
        BeaconLogDbHelper beaconLogDbHelper = new BeaconLogDbHelper(context);
        SQLiteDatabase db = null;
        try {
            db = beaconLogDbHelper.getWritableDatabase();
        } catch (Exception e) {
        }
        // Passing null as the where clause deletes every row in the table.
        db.delete("beacon_log", null, null);
        db.close();

        //スルー履歴（近距離）のログの削除
        ProximityDbHelper proximityDbHelper = new ProximityDbHelper(context);
        SQLiteDatabase db2 = null;
        try{
            db2 = proximityDbHelper.getWritableDatabase();
        } catch (Exception e) {
        }
        db2.delete("beacon_proximity", null, null);
        db2.close();

        //スルー履歴（チェックイン）の削除
        CheckinDbHelper checkinDbHelper = new CheckinDbHelper(context);
        // This helper and the geofence helper are used through open, their public database field
        // and close rather than getWritableDatabase.
        checkinDbHelper.open();
        long csr =  checkinDbHelper.database.delete("checkin", null, null);
        checkinDbHelper.close();

        //NFCの削除
        SQLiteOpenHelper nfcdb = NfcDbHelper.create(context);
        SQLiteDatabase nfcDb = null;
        try {
            nfcDb = nfcdb.getWritableDatabase();
        } catch (Exception e) {
        }
        long nfcCsr =  nfcDb.delete("nfc",null,null);
        nfcDb.close();

        if (isRun) {
            GCI.startService(context, cuid);
        }

        // ジオフェンスの削除
        GeofenceDbHelper geofenceDbHelper = new GeofenceDbHelper(context);
        geofenceDbHelper.open();
        long geofenceCsr = geofenceDbHelper.database.delete("gci_geofences", null, null);
        geofenceDbHelper.close();

        // Ends the service right after the synchronous work in onCreate; onBind returns null, so
        // it cannot be bound.
        LogDropService.this.stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
