/*
 * Runs an Android background service that watches for BLE beacons and runs a two-step server
 * check-in when one is ranged. onCreate builds a BeaconLocationManager with this service as its
 * listener, and starts a MonitoringScheduler whose timer calls startMonitoring every 5000 ms; each
 * call turns region monitoring on for 2500 ms, and enter or inside events start ranging.
 * notifyRangeBeaconsInRegion picks the first sorted beacon that has no log entry since the last
 * 05:00 cutoff. If no proximity level is stored for it, a shop request runs through
 * ShopApiHandler, which stores the level; otherwise postBeaconCheckin and BeaconApiHandler run the
 * check-in, write logs, save the response and broadcast or notify. The static flags rangingBusy,
 * shopCheckPending and beaconCheckPending block re-entry while a request is in flight, and the
 * handler callbacks and onDestroy clear them.
 */
package jp.selneza.gci_sdk.checkin.service;

import sdk.core.internal.entity.CheckinRecord;
import sdk.core.internal.entity.ProximityLevel;
import sdk.core.internal.data.model.ApiError;
import sdk.core.internal.data.model.BeaconEntry;
import sdk.core.internal.data.model.CheckinResult;
import sdk.core.internal.data.model.ShopInfo;
import sdk.core.lib.common.ApiRequestTask;
import sdk.core.lib.common.CheckinHelper;
import sdk.internal.core.database.BeaconLogDbHelper;
import sdk.core.internal.db.BeaconLogWriter;
import sdk.internal.core.database.ProximityDbHelper;
import sdk.core.internal.db.OfflineStore;
import sdk.internal.common.text.MessageFormatter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.selnerex.android.ble.beacon.Beacon;
import jp.selnerex.android.ble.beacon.BeaconLocationListener;
import jp.selnerex.android.ble.beacon.BeaconLocationManager;
import jp.selnerex.android.ble.beacon.BeaconRegion;
import jp.selneza.gci_sdk.checkin.GCIApiUrl;
import jp.selneza.gci_sdk.checkin.GCIGlobalVariable;
import jp.selneza.gci_sdk.checkin.GCIUtil;
import jp.selneza.gci_sdk.ui.activity.GCIActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beacon監視サービス
 */
public class BeaconScanService extends Service
		implements BeaconLocationListener {

	/**
	 * Static so that the static handler classes can release it. It is acquired in
	 * notifyRangeBeaconsInRegion with a 10 minute cap, and released by the BeaconApiHandler
	 * callbacks or by the opt-out path of postBeaconCheckin.
	 */
	public static PowerManager.WakeLock wakeLock = null;	// ビーコンチェックイン通信中のスリープ防止

	/**
	 * Static so that BeaconApiHandler and the monitoring-stop task can reach it. onDestroy sets it
	 * to null, and those users check for null before calling it.
	 */
	public static BeaconLocationManager beaconManager;

	/**
	 * Only startMonitoring uses this timer, to schedule the 2500 ms monitoring stop;
	 * startMonitoring returns early while it is null. It is separate from MonitoringScheduler's
	 * own timer.
	 */
	public Timer timer;	//タイマークラス領域
	
	/**
	 * Read once in onCreate and later sent as the "mid" request parameter, and also copied into
	 * the saved check-in response.
	 */
	public static String bluetoothAddress;	// 端末MACアドレス

	/** Bluetoothアダプタ */
	public BluetoothAdapter bluetoothAdapter;

	/** BeaconLocation監視に必要な領域設定 */
	public static final BeaconRegion scanRegion = new BeaconRegion(
			UUID.fromString(""),
			"");
	
	/** BeaconLocationMonitoringが有効か */
	public boolean monitoringEnabled = true;	
	
	/** Beaconレンジ処理中フラグ */
	public static boolean rangingBusy = false;
	
	/** Shopチェックイン通信待ちフラグ */
	public static boolean shopCheckPending = false;
	
	/** Beaconチェックイン通信待ちフラグ */
	public static boolean beaconCheckPending = false; 

	/** BeaconLocation監視スケジューラ */
	public MonitoringScheduler scheduler;
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		
		// OS ver.チェック
		if(Build.VERSION.SDK_INT < 18)
			return;
		
		// ビーコン監視
		rangingBusy = false;
		shopCheckPending = false; // 店舗チェックイン通信待ちフラグ
		beaconCheckPending = false; // ビーコンチェックイン通信待ちフラグ
		// Without Bluetooth LE nothing is set up and the service stays idle; onDestroy and
		// startMonitoring already allow for the null fields this leaves.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Android4.3以降
			// Bluetoothアダプタ
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			// getSystemService may return null, so the adapter stays null and the check below
			// skips all setup.
			bluetoothAdapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
			// The manager is created only when the adapter exists and both ranging and region
			// monitoring are reported available.
			if (bluetoothAdapter != null &&
					BeaconLocationManager.isRangingAvailable(this) &&
					BeaconLocationManager.isRegionMonitoringAvailable(this)) {
				
				// Captured here because postBeaconCheckin and BeaconApiHandler read the static
				// value later.
				bluetoothAddress = bluetoothAdapter.getAddress();
				
				beaconManager = new BeaconLocationManager(this);
				
				String stringBeaconManager = "" + beaconManager.toString();
				
				// ビーコン監視通知対象をセット
				beaconManager.setListener(this);
				
				// 定期監視用タイマー
				timer = new Timer();
				
				// BeaconLocation監視が有効
				if(monitoringEnabled == true) {
					// A fresh service instance has no scheduler, so one is built. The reschedule
					// branch only replaces the two delays. 2500 + 2500 gives the 5000 ms period
					// used by start.
					if(scheduler == null)
						scheduler = new MonitoringScheduler(2500, 2500);
					else
						scheduler.reschedule(2500, 2500);
					
					// start cancels any earlier task and timer first, so calling it again restarts
					// cleanly instead of stacking timers.
					scheduler.start();
				}
			}
		}
	}
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only runs when started.
		return null;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then sets everything up again.
		return START_STICKY;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Stop Scan
		if (bluetoothAdapter != null && beaconManager != null) {
			/// ビーコンレンジ監視停止
			beaconManager.stopRangingBeaconsInRegion(scanRegion);
		}

		// タイマー停止
		if (timer != null) {
			// タイマー停止
			timer.cancel();
		}
		
		// BeaconLocation監視停止
		if(scheduler != null)
			scheduler.stop();

		// Catching Throwable here means a failure while tearing down regions still reaches the
		// null assignment and the flag reset below.
		try {
			if (beaconManager != null) {

				// レンジリージョン全停止
				Set<BeaconRegion> ranged = beaconManager.getRangedRegions();
				for (BeaconRegion region : ranged) {
					beaconManager.stopRangingBeaconsInRegion(region);
					ranged.remove(region);
				}

				// 監視リージョン全停止
				Set<BeaconRegion> monitored = beaconManager
						.getMonitoredRegions();
				for (BeaconRegion region : monitored) {
					beaconManager.stopMonitoringForRegion(region);
					monitored.remove(region);
				}

				// ビーコン監視のビーコンリスナー削除
				beaconManager.setListener(null);
			}
		}
		catch (Throwable e) {

		}
		// Clearing the static reference makes the handlers and the delayed monitoring-stop task
		// skip their beaconManager calls after destruction.
		beaconManager = null;
		
		// The flags are static and outlive this instance. Resetting them keeps a later service
		// instance from starting with ranging blocked.
		rangingBusy = false;
		shopCheckPending = false;
		beaconCheckPending = false;
	}

	/** レンジリージョン内ビーコン受信 */
	@Override
	public void notifyRangeBeaconsInRegion(
			BeaconLocationManager beaconLocationManager,
			ArrayList<Beacon> beacons, BeaconRegion region) {
		
		// While rangingBusy is true, every ranging callback is dropped until a request callback or
		// an early return below clears it.
		if(rangingBusy)
			return;
		
		// This is set before the pending checks. If a shop or beacon request is still in flight,
		// the method returns with rangingBusy left true, and that request's callback clears it.
		rangingBusy = true;

		if(shopCheckPending)
			return;
		
		// ビーコンチェックイン通信中
		if(beaconCheckPending)
			return;

		// UUID, major, minor でソートする
		Collections.sort(beacons, Beacon.sComparator);

		// Any throw in this block resets all three flags, so one failure does not block ranging
		// for the rest of the service's life.
		try {
			Beacon resultBeacon = null;
			// Beacons are visited in sorted order. The first beacon without a recent log decides
			// the outcome: it starts a shop request, ends the call on the proximity check, or is
			// chosen for check-in.
			for (Beacon beacon : beacons) {
				
				// 当日分のログが登録済みのビーコンは対象外
				if (hasRecentLog(beacon.getUuid().toString(),
						beacon.getMajor(), beacon.getMinor())) {

					// A beacon that already has a beacon_log row since the last 05:00 cutoff is
					// skipped, and the next one is tried.
					continue;
				}
				
				Object[] object = new Object[] { beacon.getMajor(), beacon.getMinor() };

				// null means beacon_proximity has no row for this uuid/major/minor. That row is
				// written only by ShopApiHandler.onPostCompleted.
				ProximityLevel level = lookupProximity(beacon);
				if (level == null) {
					// This is set before the opt-out check, and the opt-out path clears it again
					// together with rangingBusy.
					shopCheckPending = true;

					// 店舗チェックイン通信
					
					// Opt-out状態（ジオプッシュ停止のみ）
					if (CheckinHelper.isOptedOut(getApplicationContext()) == true) {
						rangingBusy = false;
						shopCheckPending = false;
						return;
					}
					
					String uuid = beacon.getUuid().toString();
					int major = beacon.getMajor();
					int minor = beacon.getMinor();

					String mediumId = GCIGlobalVariable
							.getMediumId(getApplicationContext());
					String userId = CheckinHelper.getPreference(getApplicationContext(),
							"user_id");
					String requestToken = CheckinHelper.generateToken();

					String shopApi = GCIApiUrl.getShopApiUrl(getApplicationContext());
					object = new Object[] { shopApi };
					// ShopApiHandler reads uuid, major and minor back out of this same map, so its
					// callbacks know which beacon triggered the request.
					Map<String, String> params = new HashMap<String, String>();
					params.put("medium_id", mediumId);
					params.put("cuid", userId);

					String token = CheckinHelper.createCheckinToken(mediumId, userId,
							"", "");

					params.put("checkin_token", token);
					params.put("", requestToken);
					params.put("uuid", uuid);
					params.put("major", Integer.toString(major));
					params.put("minor", Integer.toString(minor));
					params.toString();
					
					ShopApiHandler handler = new ShopApiHandler(this, params);
					ApiRequestTask task = new ApiRequestTask(getApplicationContext(),
							shopApi, params, handler);
					// The request runs on the thread pool and this method returns at once.
					// rangingBusy and shopCheckPending stay true until a ShopApiHandler callback
					// clears them.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					// At most one shop request is started per ranging callback; beacons later in
					// the list wait for a later callback.
					return;
				}
				
				// 記録済みProximityレベルと現在のProximityを比較
				if(level.compareTo(ProximityLevel.from(beacon.getProximity())) < 0) {

					// Reached when the stored level orders before the current reading's level
					// under ProximityLevel.compareTo. Ranging is released, no check-in is made,
					// and later beacons in the list are not tried.
					rangingBusy = false;
					
					return;
				}
				
				// 評価リストに含まれる
				(new Object[] { beacon.getMajor(), beacon.getMinor() }).toString();

				// The first beacon that passes both the log check and the proximity check is
				// chosen, and the loop stops.
				resultBeacon = beacon;
				break;
			}

			// Still null when the list was empty or every beacon had a recent log.
			if(resultBeacon == null)
			{
				rangingBusy = false;

				return;
			}
			
			// The earlier return makes sure the flag was false on entry. Setting it true blocks
			// further ranging until a BeaconApiHandler callback clears it.
			if (beaconCheckPending == false) {
				
				beaconCheckPending = true;
				
				Object[] object = new Object[] { resultBeacon.getMajor(), resultBeacon.getMinor() };
				
				/* CPUスリープ防止 */
				PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
				// Without a PowerManager the check-in is abandoned and both flags are released, so
				// ranging can resume.
				if (manager == null) {
					rangingBusy = false;
					beaconCheckPending = false;

					return;
				}
				
				// A new lock replaces the static reference each time. PARTIAL_WAKE_LOCK keeps the
				// CPU running while the request is in flight.
				wakeLock = manager.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE,
						"gci:BeaconScanService");
				
				// A freshly created lock is not held, so it is acquired with a 600000 ms (10 × 60
				// × 1000) timeout. After that it releases itself even if no callback does.
				if (wakeLock != null && wakeLock.isHeld() == false) {
					// 最長10分
					wakeLock.acquire(10 * 60 * 1000);
				}
				
				// Beaconチェックイン通信
				String mediumId = GCIGlobalVariable
						.getMediumId(getApplicationContext());
				String userId = CheckinHelper.getPreference(getApplicationContext(),
						"user_id");
				String requestToken = CheckinHelper.generateToken();

				// ビーコン通知時間（UNIX時間）
				long time = Calendar.getInstance().getTimeInMillis();
				// Milliseconds are divided down to whole seconds. For example, 1700000000123 ms
				// becomes 1700000000, and that value is sent as beacon_notify_time.
				int beaconNotifyTime = (int) (time / 1000);
				
				postBeaconCheckin(resultBeacon, mediumId, userId, requestToken,
						Integer.toString(beaconNotifyTime));			
			}
		}
		catch(Throwable e) {

			// Clears every gate so the next ranging callback can start fresh after an unexpected
			// failure.
			rangingBusy = false;
			shopCheckPending = false;
			beaconCheckPending = false;
		}
	}
	
	/** 
	 * Shopチェックイン処理ハンドラクラス
	 */
	static class ShopApiHandler extends ApiRequestTask.ApiResponseHandler {
		
		/** Contextオブジェクト */
		public Context mContext;
		/** リクエストパラメータ */
		public Map<String, String> mParams;
		/** ビーコン識別子 */
		public String mUuid;
		/** ビーコン識別子 */
		public int mMajor;
		/** ビーコン識別子 */
		public int mMinor;
	
		/**
		 * コンストラクタ
		 * @param context
		 * @param params
		 */
		public ShopApiHandler(Context context, Map<String, String> params) {
			
			// The context is the service itself, because notifyRangeBeaconsInRegion passes this.
			mContext = context;
			mParams = params;
			
			// The beacon identity is read back from the request map, so all three callbacks act on
			// the beacon that triggered the request.
			mUuid = mParams.get("uuid");

			// A missing major or minor key falls back to 0. The map built in
			// notifyRangeBeaconsInRegion always contains both keys.
			if(mParams.containsKey("major")) {
				String major = mParams.get("major");
				assert major != null;
				
				// Integer.parseInt throws NumberFormatException on text that is not numeric.
				mMajor = Integer.parseInt(major);
			}
			else {
				mMajor = 0;
			}

			if(mParams.containsKey("minor")) {
				String minor = mParams.get("minor");
				assert minor != null;
				
				mMinor = Integer.parseInt(minor);
			}
			else {
				mMinor = 0;
			}
		}
	
		/**
		 * チェックイン処理実行後の処理（チェックイン成功時）
		 * @param response レスポンスデータ
		 */
		@Override
		public void onPostCompleted(JSONObject response) {

			// These locals are filled from the response. target becomes the returned entry whose
			// major and minor match the requested beacon.
			ShopInfo shop = null;
			boolean push = false;
			String message = null;
			BeaconEntry target = null;

			// Any throw during parsing or lookup is routed to onOtherFailed, which broadcasts the
			// error and clears the shop flags.
			try {
				List<BeaconEntry> beaconEntries = null;

				// When the response is null or the parse below fails, beaconEntries stays null and
				// the loop further down throws, so control passes to onOtherFailed.
				if (response != null) {
					try {
						// resultがレスポンスに存在する場合取得
						String result = response.has("result") ? response.getString("result") : null;
						if(result != null) {
							// resultがerrorなどの場合
							if(result.equals("success") == false) {
								String errorMessage = response.has("error") ? response.getString("error") : null;
							}
						}

						// getString throws JSONException when a key is missing; the inner catch
						// swallows it and leaves beaconEntries null.
						String shopId = response.getString("shop_id");
						String shopName = response.getString("shop_name");
						String point = response.getString("point");
						String receivingPattern = response.getString("receiving_pattern");

						// 店舗情報クラス
						shop = new ShopInfo(shopId, shopName,
								point, null,
								receivingPattern);
						
						response.getString("");
						
						// Each element of "beacons" must supply major and minor; proximity is
						// optional.
						JSONArray identifiers = response.getJSONArray("beacons");

						// 全件読み込めた場合のみビーコン一覧として採用する
						List<BeaconEntry> entries = new ArrayList<BeaconEntry>();
						
						for (int i = 0; i < identifiers.length(); i++) {
							
							int id = identifiers.getJSONObject(i).getInt("");
							int major = identifiers.getJSONObject(i).getInt("major");
							int minor = identifiers.getJSONObject(i).getInt("minor");
							
							// Stays null when the element has no "proximity" value, and that null
							// is what gets stored in the database.
							String proximity = null;
							try {
								proximity = identifiers.getJSONObject(i).getString("proximity");
							}
							catch(Exception e) {
								
							}

							// ビーコンエントリー
							BeaconEntry entry = new BeaconEntry(id, major, minor,
									"", proximity);
							entries.add(entry);
						}

						// Assigned only after every element has parsed, so a partly parsed array
						// is never used.
						beaconEntries = entries;
						
	     				// The broadcast below is sent only when is_geopush is exactly "1".
	     				push = response.has("is_geopush") ? response.getString("is_geopush").equals("1") : false;
	     				message = response.has("push_msg") ? response.getString("push_msg") : null;
					}
					catch (Exception e) {

					}
				}
	
				// Matching uses major and minor only; the uuid is not compared.
				int major = mMajor;
				int minor = mMinor;
				
				// 対象のBeaconEntryを取得
				for(BeaconEntry entry : beaconEntries) {
					if(entry.major == major && entry.minor == minor) {
						
						// When several entries share the same major and minor, the first one wins.
						target = entry;
						
						break;
					}
				}

				// ログ
				target.toString();
			}
			catch(Throwable e) {
				
				onOtherFailed(response);
				return;
			}
				
			// Proximityレベルを DB に記録
			
			// SQLiteDatabase
			SQLiteDatabase db;
			
			// SQLiteOpenHelper
			SQLiteOpenHelper helper;
			
			// データベースヘルパー取得
			helper = new ProximityDbHelper(mContext);
			
			// If opening the database fails, db is left null.
			try {
				// データベースオープン
				db = helper.getWritableDatabase();
			}
			catch(Exception e) {
				db = null;
			}
			
			// UUID
			String uuid = target.uuid;
			int mjr = target.major;
			int mnr = target.minor;
			
			// Proximity
			String proximity = target.proximity;
			
			// 現在の日時を取得
			Date date = new Date();
			
			// フォーマット変更
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			// Uses the same "yyyy/MM/dd HH:mm:ss" pattern with Locale.US that beacon_log
			// timestamps are parsed with in hasRecentLog.
			String createdAt = formatter.format(date);
			
			// ContentValues
			ContentValues values = new ContentValues();
			values.put("uuid", uuid);
			values.put("major", mjr);
			values.put("minor", mnr);
			// lookupProximity later reads this column through ProximityLevel.from. Once this row
			// exists, later rangings of the beacon take the beacon check-in path instead of the
			// shop request.
			values.put("proximity", proximity);
			values.put("created_at", createdAt);
			
			// One row is added per successful shop response; lookupProximity reads only the first
			// matching row.
			db.insert("beacon_proximity", null, values);
			
			// データベースクローズ
			db.close();
			
			// ジオプッシュ
			if(push == true) {
				// The action is the package name plus ".CAPTURED_BEACON", delivered only inside
				// the app through LocalBroadcastManager.
				Intent intent = new Intent();
				intent.putExtra("shop_id", shop.shopId);
				intent.putExtra("shop_name", shop.shopName);
				intent.putExtra("point", shop.point);
				intent.putExtra("message", message);
				
				intent.setAction(mContext.getPackageName()
						+ ".CAPTURED_BEACON");

				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}

			// Releases the gate so the next ranging callback can go ahead.
			rangingBusy = false;
			shopCheckPending = false;
		}
	
		/**
		 * チェックイン処理実行後の処理（チェックイン成功以外）
		 * @param response ステータスコード
		 */
		@Override
		public void onPostFailed(JSONObject response) {

			// BeaconLog書き込み処理
			BeaconLogWriter writer = new BeaconLogWriter(mContext);
			// The beacon_log row written here makes hasRecentLog return true until the next 05:00
			// cutoff, so the failing beacon is not queried again in that period.
			writer.open();
			
			writer.insert(mUuid, mMajor, mMinor);
			
			writer.database.close();
			
			// The error broadcast is sent only when ApiError reports an error for this response.
			ApiError error = new ApiError(response);
			
			// エラーの場合
			if(error.isError()) {
				// LocalBroadcastでのintent送信
				Intent intent = new Intent();
				intent.putExtra("error_message", error.message());
				
				// The action is the package name plus ".GCI_ERROR", the same action onOtherFailed
				// uses.
				intent.setAction(mContext.getPackageName()
						+ ".GCI_ERROR");

				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}

			// Clears both shop gates whether or not an error was broadcast.
			rangingBusy = false;
			shopCheckPending = false;
		}
		
		/**
		 * Shopチェックイン処理実行後の処理（その他問題発生時）
		 * @param response ステータスコード
		 */
		@Override
		public void onOtherFailed(JSONObject response) {

			// Unlike onPostFailed, no beacon_log row is written, so the same beacon is queried
			// again on the next ranging callback.
			ApiError error = new ApiError(response);
			
			if(error.isError()) {
				// LocalBroadcastでのintent送信
				Intent intent = new Intent();
				intent.putExtra("error_message", error.message());
				
				intent.setAction(mContext.getPackageName()
						+ ".GCI_ERROR");

				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
			
			rangingBusy = false;
			shopCheckPending = false;
		}

	}

	/**
	 * 定期的にリージョン監視を開始するタスク
	 */
	private class MonitoringTask extends TimerTask {
		
		/**
		 * TimerTaskクラスの共通処理定義
		 */
		@Override
		public void run() {
			
			// Runs on the scheduler's Timer thread once every initialDelay + period ms.
			startMonitoring();
		}
	}
	
	/**
	 * BeaconMonitoringタスクのスケジューリングクラス
	 */
	private class MonitoringScheduler {
		
		/** Beacon監視タスク */
		public TimerTask task;
		/** タイマー */
		public Timer timer;
		
		/** 実行間隔の一部（periodと合算） */
		public long initialDelay = -1;
		/** 実行間隔の一部（initialDelayと合算） */
		public long period = -1;

		/**　動作状態 */
		public boolean running = false;
		
		/**
		 * コンストラクタ
		 * @param initialDelay 実行間隔の一部
		 * @param period 実行間隔の一部
		 */
		public MonitoringScheduler(long initialDelay, long period) {
			
			// start adds both values together to get the fixed-rate period, so only their sum
			// matters.
			this.initialDelay = initialDelay;
			this.period = period;
		}
		
		/**
		 * スケジューリングが動作中か否か
		 * @return スケジューリングが動作中か
		 */
		public synchronized boolean isRunning() {
			// Synchronized like the other methods, so it reads running under the same lock that
			// start and stop write it under.
			return running;
		}
		
		/**
		 * リスケジュールを行う
		 * @param initialDelay 実行間隔の一部
		 * @param period 実行間隔の一部
		 */
		public synchronized void reschedule(long initialDelay, long period) {

			// Only stores the values; they take effect on the next call to start.
			this.initialDelay = initialDelay;
			this.period = period;
		}

		/**
		 * スケジューリングを開始する
		 */
		public synchronized void start() {

			// 確認
			if(initialDelay > 0 && period > 0) {
				// 既存のタスクをキャンセルしておく
				if(task != null) {
					// Cancelling the old task and timer means only one MonitoringTask runs at a
					// time.
					task.cancel();
					task = null;
				}
				
				// 既存のタイマーをキャンセルしておく
				if(timer != null) {
					timer.cancel();
					timer = null;
				}
				
				// タイマーを新規生成して動作開始
				task = new MonitoringTask();
				
				// The true argument makes the timer thread a daemon. The name adds this object's
				// hashCode.
				timer = new Timer("MonitoringScheduling" + hashCode(), true);
				
				// The first run comes after 10 ms, then one every initialDelay + period ms; with
				// 2500 and 2500 that is every 5000 ms. At a fixed rate, late runs are caught up.
				timer.scheduleAtFixedRate(task, 10, initialDelay + period);
				
				// 動作中状態
				running = true;
			}
		}
		
		/**
		 * スケジューリングを停止する
		 */
		public synchronized void stop() {
			
			// 既存のタスクをキャンセルしておく
			if(task != null) {
				// Cancelling the task here keeps any further run from calling startMonitoring.
				task.cancel();
				task = null;
			}
			
			// 既存のタイマーをキャンセルしておく
			if(timer != null) {
				timer.cancel();
				timer = null;
			}

			// 動作停止中状態
			running = false;
			
			// リセット
			initialDelay = -1;
			// With both delays reset to -1, start does nothing until reschedule supplies positive
			// values.
			period = -1;
		}
	}
	
	/**
	 * 
	 * 取り扱いビーコンログ登録確認
	 * 
	 */
	public final boolean hasRecentLog(String uuid, int major, int minor) {
		
		// データベースヘルパー取得
		BeaconLogDbHelper helper = new BeaconLogDbHelper(BeaconScanService.this);
		
		// SQLiteDatabase
		SQLiteDatabase db;
		// If opening the database fails, db is left null.
		try {
			// データベースオープン
			db = helper.getWritableDatabase();
		}
		catch(Exception e) {
			db = null;
		}
		
		// Starts as true. The loop sets false only after checking every row without finding one
		// newer than the cutoff, and an empty result also sets false.
		boolean result = true;
		
		final String PATTERN = "yyyy/MM/dd HH:mm:ss";
		
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT created_at");
		builder.append(" FROM beacon_log");
		// Rows are matched on the exact uuid string plus the integer major and minor.
		builder.append(" WHERE uuid = \"" + uuid + "\"");
		builder.append(" AND major = " + major);
		builder.append(" AND minor = " + minor);
		builder.append(";");
		//クエリー発行
		Cursor cursor = db.rawQuery(builder.toString(), null);
		//データの数
		int count = cursor.getCount();
		//先頭へ移動
		cursor.moveToFirst();
		// カーソル１件ずつ見ていく
		if (count > 0) {
			Date[] dates = new Date[count];
			
			// Rows are walked in query order, and the loop stops at the first row newer than the
			// cutoff, leaving result true.
			for(int i = 0; i < count; i ++) {
				// 日付型変換
				SimpleDateFormat formatter = new SimpleDateFormat(
						PATTERN, Locale.US);
				
				try {
					// A string that fails to parse leaves dates[i] null.
					dates[i] = formatter.parse(cursor.getString(cursor.getColumnIndex("created_at")));
				} catch (ParseException e) {}
				
				// 現在時刻の5時以降判定
				Date date = dates[i];
				
				// 現在の日時を取得
				Calendar calNow = Calendar.getInstance();
				
				// 現在日時が午前5時を超えているか否か
				Calendar calFive = Calendar.getInstance();
				// The cutoff is today at 05:00, keeping the seconds and milliseconds from now. At
				// 03:00 that is later than now, so the line below moves it to the previous day's
				// 05:00. A log from 04:30 therefore counts as recent at 04:50 but not at 05:10. A
				// lenient Calendar turns day 0 into the last day of the previous month.
				calFive.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), calNow.get(Calendar.DAY_OF_MONTH), 5, 0);
				
				// 現在時刻が午前5時を過ぎていない場合、前日の午前5時
				if(calFive.after(calNow))
					calFive.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), calNow.get(Calendar.DAY_OF_MONTH) - 1, 5, 0);
				
				// ** 現在時刻を基準に**
				if(date.after(calFive.getTime()))
					break;
				
				// Moves the cursor in step with i, so the next pass reads the next row.
				cursor.moveToNext();
				
				// 全件が基準時刻以前の場合
				if (i == (count - 1)) {
					// Reaching the last row without a newer entry means no recent log exists.
					result = false;
					break;
				}
			}
		}
		else {
			
			// A beacon that was never logged is never treated as recent.
			result = false;
		}
		
		// カーソルクローズ
		cursor.close();
		
		// The helper is created on each call, and this closes the database opened above.
		db.close();
		
		return result;
	}

	/**
	 * 
	 * 取り扱いビーコンProximityレベル取得
	 * 
	 */
	public final ProximityLevel lookupProximity(Beacon beacon) {
		
		// Stays null when no row exists. notifyRangeBeaconsInRegion treats that as needing a shop
		// request.
		ProximityLevel proximity = null;

		Context context = getApplicationContext();
		
		// データベースヘルパー取得
		ProximityDbHelper helper = new ProximityDbHelper(context);
		
		// SQLiteDatabase
		SQLiteDatabase db;
		try {
			// データベースオープン
			db = helper.getWritableDatabase();
		}
		catch(Exception e) {
			// If opening the database fails, db is left null.
			db = null;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT *");
		builder.append(" FROM beacon_proximity");
		builder.append(" WHERE uuid = \"" + beacon.getUuid().toString() + "\"");
		builder.append(" AND major = " + beacon.getMajor());
		builder.append(" AND minor = " + beacon.getMinor());
		builder.append(";");
		//クエリー発行
		Cursor cursor = db.rawQuery(builder.toString(), null);
		//データの数
		int count = cursor.getCount();
		//先頭へ移動
		cursor.moveToFirst();
		if (count > 0) {
			// When several rows match, only the first row's proximity string is converted.
			proximity = ProximityLevel.from(cursor.getString(cursor.getColumnIndex("proximity")));
		}

		// カーソルクローズ
		cursor.close();
		
		db.close();
		
		return proximity;
	}

	/**
	 * 
	 * @param beacon ビーコンオブジェクト
	 * @param mediumId メディアID
	 * @param userId ユーザーID
	 * @param token チェックイン時トークン
	 * @param beaconNotifyTime ビーコン通知時刻（UNIXタイム）
	 */
	public final void postBeaconCheckin(Beacon beacon, String mediumId, String userId, String token, String beaconNotifyTime)
{
		

		// Opt-out状態（ジオプッシュ停止のみ）
		if (CheckinHelper.isOptedOut(getApplicationContext()) == true) {
			// wakelock開放
			if (wakeLock != null && wakeLock.isHeld()) {
				// With opt-out no request is sent, so no callback will run; the wake lock and both
				// flags must be released here.
				wakeLock.release();
				wakeLock = null;
			}
			beaconCheckPending = false;
			rangingBusy = false;
			return;
		}
		
		try {
			
			String beaconApi = GCIApiUrl.getBeaconApiUrl(getApplicationContext());
			
			String uuid = beacon.getUuid().toString();
			int major = beacon.getMajor();
			int minor = beacon.getMinor();
						
			// チェックイントークン生成
			String checkIdToken = CheckinHelper.createCheckinToken(mediumId, userId, "", "");

			// POSTパラメータ生成
			Map<String, String> params = new HashMap<String, String>();

			params.put("medium_id", mediumId); // メディアID
			params.put("cuid", userId); // ユーザーID
			params.put("uuid", uuid); // uuid
			params.put("major", Integer.toString(major)); // major
			params.put("minor", Integer.toString(minor)); // minor
			// This is the adapter address captured in onCreate.
			params.put("mid", bluetoothAddress); // 端末のBluetoothMacアドレス
			params.put("checkin_token", checkIdToken); // チェックイントークン
			params.put("", token); // チェックイン時トークン
			// The notify time is in whole seconds; BeaconApiHandler copies it into the record and
			// into the saved response.
			params.put("beacon_notify_time", beaconNotifyTime); // ビーコン通知時間
			params.toString();

			// ハンドラ生成
			ApiRequestTask.ApiResponseHandler responseHandler = new BeaconApiHandler(this, params);
			ApiRequestTask requestTask = new ApiRequestTask(getApplicationContext(), beaconApi, params,
					responseHandler);
			// Runs on the thread pool. beaconCheckPending and rangingBusy stay set until a
			// BeaconApiHandler callback clears them.
			requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch(Throwable e) {
			
			beaconCheckPending = false;
		}
	}
	
	/**
	 * 
	 * チェックイン通信クラス
	 * 
	 */
	static class BeaconApiHandler extends ApiRequestTask.ApiResponseHandler {

		/** Contextオブジェクト */
		public Context context;
		/** リクエストパラメータ */
		public Map<String, String> params;

		/** メディアID */
		public String mediumId;
		/** ビーコン対応情報 */
		public String uuid;	// UUID
		public int major;		// major
		public int minor;		// minor
		
		/**
		 * コンストラクタ
		 * 
		 * @param context
		 *            Contextオブジェクト
		 */
		public BeaconApiHandler(Context context, Map<String, String> params) {
			// コンテキストオブジェクト
			this.context = context;
			// リクエストパラメータ
			this.params = params;

			// Unlike ShopApiHandler, there is no default here: Integer.parseInt throws
			// NumberFormatException when major or minor is missing.
			this.uuid = params.get("uuid");
			this.major = Integer.parseInt(params.get("major"));
			this.minor = Integer.parseInt(params.get("minor"));
			
			this.mediumId = params.get("medium_id");
		}

		/**
		 * チェックイン処理実行後の処理（チェックイン成功時）
		 * @param response レスポンスデータ
		 */
		@Override
		public void onPostCompleted(JSONObject response) {

			// レスポンスチェック
			CheckinResult result = null;
			try {
				// result is built only when "result" equals "success" and every field below
				// parses. In every other case it stays null and control goes to onOtherFailed.
				if ("success".equals(response.getString("result"))) {

					String shopId = response.getString("shop_id");
					String shopName = response.getString("shop_name");
					String point = response.getString("point");
					// This four-argument ShopInfo has no receiving pattern, unlike the one built
					// in ShopApiHandler.
					ShopInfo shop = new ShopInfo(shopId, shopName, point, null);
					// ログ
					String.format("shopId:%s, shopName:%s, point:%s, dailyBudget:%s, receivingPattern:%s", shop.shopId, shop.shopName, shop.point, shop.dailyBudget, shop.receivingPattern);
					
					JSONArray identifiers = response.getJSONArray("beacons");
					
					List<BeaconEntry> entries = new ArrayList<BeaconEntry>();
					
					for (int i = 0; i < identifiers.length(); i++) {
						int id = identifiers.getJSONObject(i).getInt("");
						int major = identifiers.getJSONObject(i).getInt("major");
						int minor = identifiers.getJSONObject(i).getInt("minor");
						
						BeaconEntry entry = new BeaconEntry(id, major, minor,
								"", null);
						
						entries.add(entry);
					}
					
					String extraValue = response.getString("");
					// A missing onetime_token throws JSONException, which leaves result null.
					String tempOnetimeToken = response.getString("onetime_token");

					result = new CheckinResult(shop, extraValue,
							tempOnetimeToken, entries);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A null result sends the failure broadcast and releases the wake lock and both flags.
			if (result == null) {
				onOtherFailed(response);
				return;
			}

			// After a success ranging stops, and it resumes only when region monitoring reports
			// enter or inside again.
			if(beaconManager != null) {
				// Stop Ranging
				beaconManager
						.stopRangingBeaconsInRegion(scanRegion);
			}

			// データ永続化
			BeaconLogWriter logWriter = new BeaconLogWriter(context);

			logWriter.open();
			// Every beacon listed in the response is logged under the requested uuid, so
			// hasRecentLog skips all of them until the next 05:00 cutoff.
			for (BeaconEntry entry : result.entries) {

				// BeaconLog登録
				logWriter.insert(uuid, entry.major, entry.minor);
			}
			logWriter.database.close();

			// BeaconLog書き込み処理
			BeaconLogWriter writer = new BeaconLogWriter(context);
			writer.open();
			
			// The requested beacon is logged separately, so it has a row even when the response
			// list does not include it.
			writer.insert(uuid, major, minor);
			
			writer.database.close();
			
			// wakelock開放
			if (wakeLock != null && wakeLock.isHeld()) {
				// Released before the slower persistence and notification steps, once the check-in
				// itself has succeeded.
				wakeLock.release();
				wakeLock = null;
			}
			
			// チェックイン情報の生成
			CheckinRecord record = new CheckinRecord();
			record.mediumId = mediumId; // メディアID
			record.cuid = params.get("cuid"); // ユーザーID

			record.shopId = result.shop.shopId; // 店舗ID
			record.onetimeToken = result.onetimeToken; // onetimeToken

			// findBeacon looks the requested major and minor up among the returned entries.
			record.beaconId = result.findBeacon(major, minor).beaconId; // Beacon対応情報
			record.notifyTime = params.get("beacon_notify_time"); // ビーコン通知時刻（UNIXタイム）

			record.extraValue = result.extraValue;
			record.requestToken = params.get(""); // リクエストトークン

			try {
				// Tags the response with request details before the offline save. A JSONException
				// is ignored, and the save still goes ahead with whatever was added.
				response.put("method_type", "beacon"); // 通知方法
				response.put("response_code", "200"); // レスポンスコード
				response.put("medium_id", mediumId); // メディアID
				response.put("", params.get("")); // リクエストトークン
				response.put("cuid", params.get("cuid")); // CUID
				response.put("mid", bluetoothAddress); // MID
				response.put("beacon_id", result.findBeacon(major, minor).beaconId); // ビーコンID
				response.put("beacon_notify_time", params.get("beacon_notify_time")); // ビーコン通知時刻（UNIXタイム）
				
				params.get("beacon_notify_time");
				
				
			} catch (JSONException e1) {
			}

			OfflineStore backup = null;
			// The whole response string is saved to OfflineStore. Any failure is ignored, and
			// close runs in finally whenever the store was created.
			try {
				// バックアップ開始
				backup = new OfflineStore(context);
				backup.open();
				backup.save(response.toString());
			} catch (Throwable t) {
				// ignore
			} finally {
				if (backup != null) {
					backup.close();
				}
			}
			
			// When GCIUtil.hasServiceTypeIsUI returns false, the app gets a GET_CHECKIN_RIGHTS
			// broadcast; when it returns true, a system notification is shown instead.
			if (!GCIUtil.hasServiceTypeIsUI(context)) {
				
				// Local broadcast.
				Intent intent = new Intent();
				
				intent.setAction(context.getPackageName()
						+ ".GET_CHECKIN_RIGHTS");
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

				intent.putExtra("shop_id", result.shop.shopId);
				intent.putExtra("shop_name", result.shop.shopName);
				intent.putExtra("point", result.shop.point);

				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			else {
				NotificationManager manager = CheckinHelper
						.getNotificationManager(context);
				if (manager == null) {
					return;
				}

				ShopInfo shop = result.shop;
				// 店舗IDを通知IDとして使用
				int notificationId = Integer.parseInt(shop.shopId);
				String shopName = shop.shopName;
				String point = shop.point;

				Object[] object = new Object[] { notificationId, shopName, point };

				// Tapping opens GCIActivity with type "checkin". The fixed request code 4001 with
				// FLAG_UPDATE_CURRENT means each check-in replaces the extras of the existing
				// pending intent.
				Intent intent = new Intent(context, GCIActivity.class);
				intent.putExtra("type", "checkin");

				intent.putExtra("shop_name", shopName);
				intent.putExtra("point", point);

				// 既存のPendingIntentがある場合はextraを更新する
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
						4001, intent, Intent.FLAG_ACTIVITY_NO_HISTORY
								| PendingIntent.FLAG_UPDATE_CURRENT);

				Notification.Builder builder = CheckinHelper.createNotificationBuilder(context);

				// The ticker and content text come from the configured notification format filled
				// with shopName and point.
				String contentTicker = MessageFormatter.format(MessageFormatter.getNotificationFormat(context), shopName, point);

				builder.setContentIntent(pendingIntent); // Set an
															// intent.
				builder.setTicker(contentTicker); // Set ticker
													// message.
				builder.setSmallIcon(GCIUtil
						.getNotificationIconResourceId(context)); // Set
																			// a
																			// small
																			// icon.
				builder.setContentTitle(context.getApplicationInfo()
						.loadLabel(context.getPackageManager()));
				builder.setContentText(contentTicker);
				builder.setWhen(System.currentTimeMillis()); // Set the
																// creation
																// time.
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
				builder.setLights(Color.BLUE, 100, 100); // Set the
															// color
															// and the
															// timing of
															// flashing.
				builder.setAutoCancel(true); // Set to cancel when
												// tapping.
				builder.setOngoing(true); // Set as an ongoing
											// notification.

				// Build and output notification.
				manager.notify(notificationId,
						CheckinHelper.buildNotification(builder));
			}

			// The gates are cleared only after persistence and the broadcast or notification have
			// finished.
			beaconCheckPending = false;
			rangingBusy = false;
		}

		/**
		 * チェックイン処理実行後の処理（チェックイン成功以外）
		 * @param response ステータスコード
		 */
		@Override
		public void onPostFailed(JSONObject response) {

			// BeaconLog書き込み処理
			BeaconLogWriter writer = new BeaconLogWriter(context);
			// The beacon is logged so it is not retried until the next 05:00 cutoff, and then the
			// wake lock is released.
			writer.open();
			
			writer.insert(uuid, major, minor);
			
			writer.database.close();
			
			// wakelock開放
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
			
			ApiError error = new ApiError(response);
			
			// エラーの場合
			if(error.isError()) {
			
				// LocalBroadcastでのintent送信
				Intent intent = new Intent();
				intent.putExtra("error_message", error.message());
				
				intent.setAction(context.getPackageName()
						+ ".GCI_ERROR");
				
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}

			beaconCheckPending = false;
			rangingBusy = false;
		}
		
		/**
		 * BeaconService実行後の処理（その他問題発生時）
		 * @param response ステータスコード
		 */
		@Override
		public void onOtherFailed(JSONObject response) {
			
			// wakelock開放
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
			
			// No beacon_log row is written here, so the beacon is tried again on the next ranging
			// callback.
			ApiError error = new ApiError(response);
			
			if(error.isError()) {
				// LocalBroadcastでのintent送信
				Intent intent = new Intent();
				intent.putExtra("error_message", error.message());
				
				intent.setAction(context.getPackageName()
						+ ".GCI_ERROR");

				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			
			// Clears both gates so ranging resumes after any failure.
			beaconCheckPending = false;
			rangingBusy = false;
		}

	}

	/**
	 * リージョン監視を一定時間だけ実行する
	 */
	public final void startMonitoring() {

		try {
			// Returns when the service was never set up or has been destroyed.
			if(beaconManager == null)
				return;
	
			if(timer == null)
				return;
	
			// Beaconエリア判定開始
			beaconManager.startMonitoringForRegion(scanRegion);
	
			// 一定時間後に監視を停止する
			timer.schedule(new TimerTask() {
				// Stops monitoring 2500 ms after it starts. With the scheduler's 5000 ms period,
				// monitoring is on for about half of each cycle.
				@Override
				public void run() {
	
					// Skips the stop if the service was destroyed before the delay ran out.
					if (beaconManager == null)
						return;
	
					beaconManager.stopMonitoringForRegion(scanRegion);
				}
			}, 2500);
		}
		catch(Throwable e) {
			
			// Throwable is swallowed, so a failed start leaves the scheduler running and the next
			// cycle tries again.
			return;
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.selnerex.android.ble.beacon.BeaconLocationListener#
	 * notifyEnterRegion
	 * (jp.selnerex.android.ble.beacon.BeaconLocationManager,
	 * jp.selnerex.android.ble.beacon.BeaconRegion)
	 */
	@Override
	public void notifyEnterRegion(BeaconLocationManager bm, BeaconRegion region) {
		
		// region入場による
		beaconManager.startRangingBeaconsInRegion(scanRegion);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.selnerex.android.ble.beacon.BeaconLocationListener#notifyExitRegion
	 * (jp.selnerex.android.ble.beacon.BeaconLocationManager,
	 * jp.selnerex.android.ble.beacon.BeaconRegion)
	 */
	@Override
	public void notifyExitRegion(BeaconLocationManager bm, BeaconRegion region) {

		// region退場による
		beaconManager.stopRangingBeaconsInRegion(scanRegion);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.selnerex.android.ble.beacon.BeaconLocationListener#
	 * notifyDeterminedStateForRegion
	 * (jp.selnerex.android.ble.beacon.BeaconLocationManager,
	 * jp.selnerex.android.ble.beacon.BeaconRegion.RegionState,
	 * jp.selnerex.android.ble.beacon.BeaconRegion)
	 */
	@Override
	public void notifyDeterminedStateForRegion(BeaconLocationManager bm,
			BeaconRegion.RegionState state, BeaconRegion region) {
		
		// regionEventによる
		if (state.equals(BeaconRegion.RegionState.Inside)) {

			// Ranging results for this region arrive later in notifyRangeBeaconsInRegion.
			beaconManager.startRangingBeaconsInRegion(scanRegion);
		} else if (state.equals(BeaconRegion.RegionState.Outside)) {

			// Leaving the region stops ranging, so no check-ins happen until an enter or inside
			// event starts it again.
			beaconManager.stopRangingBeaconsInRegion(scanRegion);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.selnerex.android.ble.beacon.BeaconLocationListener#
	 * notifyStartedMonitoringForRegion
	 * (jp.selnerex.android.ble.beacon.BeaconLocationManager,
	 * jp.selnerex.android.ble.beacon.BeaconRegion)
	 */
	@Override
	public void notifyStartedMonitoringForRegion(BeaconLocationManager bm,
			BeaconRegion region) {

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.selnerex.android.ble.beacon.BeaconLocationListener#
	 * failedMonitoringForRegion
	 * (jp.selnerex.android.ble.beacon.BeaconLocationManager,
	 * jp.selnerex.android.ble.beacon.BeaconRegion,
	 * jp.selnerex.android.ble.beacon.BeaconLocationManager.Error)
	 */
	@Override
	public void failedMonitoringForRegion(BeaconLocationManager bm,
			BeaconRegion region, BeaconLocationManager.Error error) {

		// A monitoring failure stops the service, and onDestroy then tears down regions and clears
		// the flags.
		stopSelf();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.selnerex.android.ble.beacon.BeaconLocationListener#
	 * failedRangingBeaconsInRegion
	 * (jp.selnerex.android.ble.beacon.BeaconLocationManager,
	 * jp.selnerex.android.ble.beacon.BeaconRegion,
	 * jp.selnerex.android.ble.beacon.BeaconLocationManager.Error)
	 */
	@Override
	public void failedRangingBeaconsInRegion(BeaconLocationManager bm,
			BeaconRegion region, BeaconLocationManager.Error error) {

		// A ranging failure stops the service in the same way, with onDestroy doing the cleanup.
		stopSelf();
	}
}
