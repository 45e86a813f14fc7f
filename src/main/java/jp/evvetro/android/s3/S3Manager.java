/*
 * Keeps the app's config files in step with their S3 copies. The cached S3 object list, held in
 * the inner S3State, is compared by path and lastModified against entries saved through
 * ProfileStore, and a file is fetched again when they differ or its local data is missing.
 * refresh() handles appconfig first, and goes on to the beacon, geoarea and Wi-Fi lists for
 * enabled features only when that step returns true, the SDK is not remotely stopped and the
 * service is started. The S3 list API is throttled by a stored interval, and reloading S3State
 * from the saved list is limited by a five-minute window. One shared instance is kept in a static
 * field.
 */
package jp.evvetro.android.s3;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.control.GeofenceController;
import jp.evvetro.android.data.model.FileEntry;
import jp.evvetro.android.data.model.StoredFileEntry;
import jp.evvetro.android.network.NetworkParamsEditor;
import jp.evvetro.android.request.BeaconListRequest;
import jp.evvetro.android.request.BeaconListRequest2;
import jp.evvetro.android.request.GeoAreaRequest;
import jp.evvetro.android.request.ObjectListRequest;
import jp.evvetro.android.request.WifiListRequest;
import jp.evvetro.android.store.BeaconDataStore;
import jp.evvetro.android.store.BeaconStore;
import jp.evvetro.android.store.GeofenceStore;
import jp.evvetro.android.store.GeoQueries;
import jp.evvetro.android.store.ProfileStore;
import jp.evvetro.android.storage.AppConfigStore;
import jp.evvetro.android.storage.BatchPrefsStore;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.tasks.AppConfigManager;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.NetworkUtil;
import jp.evvetro.android.util.SdkFlags;

/**
 * PPS3Managerは、S3から取得する各種設定ファイルを管理します。<br>
 * 設定ファイルがS3とアプリ内ストレージで同じ場合はデータの更新を行いません。
 * 
 */
public class S3Manager {
    /**
     * シングルトンのインスタンス
     */
    private static S3Manager instance = null;

    /**
     * S3の情報を保持
     */
    private S3State s3State;

    /**
     * オンラインS3の情報
     */
    private final class S3State {
    	// S3から取得した時刻
        private long fetchedTime = 0;
        
        // S3ListのAPIを発行した時刻
        private long s3ListRequestTime = 0;
        
        // appconfig.jsonのS3上のファイル情報
        private FileEntry appConfigEntry = null;
        
        // beaconlist.jsonのS3上のファイル情報
        private FileEntry beaconListEntry = null;
        
        // ppbeaconlist.jsonのS3上のファイル情報
        private FileEntry ppBeaconListEntry = null;
        
        // geolist.jsonのS3上のファイル情報
        private FileEntry geoListEntry = null;
        
        //wifilist.jsonのS3上のファイル情報
        private FileEntry wifiListEntry = null;
        
        // 新パスのappconfig.jsonがS3リストに存在するかのフラグ
        private boolean appConfigFound = false;
    }

    /**
     * S3上のファイル情報がアプリ内に保存されたファイル情報と異なっていればtrue。同一の内容であればfalse
     *
     * @param path   appconfig | beaconlist | ppbeaconlist | geolist | wifilist
     * @param entry1 S3上のファイル情報
     */
    private boolean hasConfigChanged(String path, FileEntry entry1) {
        // Returns false, meaning no sync, for an empty path, a null entry or any exception while
        // loading, so a storage failure holds updates back instead of forcing them.
        if (TextUtils.isEmpty(path) || entry1 == null) return false;
        try {
            // アプリ内ストレージから保存済みのファイル情報を取得
            StoredFileEntry entry2 = ProfileStore.loadProfile(this.context, path);
            // Nothing saved for this path counts as changed; for example, after
            // invalidateAppConfig deletes the appconfig entry.
            if (entry2 == null) return true;
            
            // ファイルの中身に変更があったかを判定
            if (!entry1.path.equals(entry2.path)
                    || !entry1.lastModified.equals(entry2.lastModified)) {
                // A different S3 key or a different lastModified string triggers a sync; file
                // contents are not compared.
                return true;
            }

        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * pathに対応するファイル情報を保存する
     *
     * @param path  : appconfig | beaconlist | ppbeaconlist | geolist | wifilist
     * @param entry : pathに対応するS3上のファイル情報
     */
    private void saveConfigEntry(String path, FileEntry entry) {
        // Looking the path up first means an existing row is updated in place by its id, instead
        // of a second row being added for the same path.
        StoredFileEntry target = ProfileStore.loadProfile(this.context, path);
        if (target == null) {
            // アプリ内に該当するファイル情報が存在しない場合、新しく追加する。
            ProfileStore.saveProfileByKey(this.context, path, entry);
        } else {
            // アプリ内に保存されていた時はデータを更新
            ProfileStore.saveProfileAt(this.context, target.id, entry);
        }
    }

    /**
     * コンストラクタ
     */
    private S3Manager(Context context) {
        // The application context is kept so the singleton does not hold on to an activity; a null
        // context is stored as null.
        this.context = (context != null) ? context.getApplicationContext() : null;
        this.s3State = new S3State();
    }

    /**
     * S3Managerのインスタンスを取得します。 <br>
     * S3Managerはシングルトンのため、既に生成済みの場合は同一のインスタンスが返ります。 <br>
     * 未生成の場合、新しいインスタンスを生成します。
     * 
     * @param context
     *            アクティビティのコンテキスト
     */
    public static S3Manager getInstance(Context context) {
        // The first call creates the instance with that call's context.
        if (instance == null) {
            // S3Managerが生成されていない場合のみ生成
            instance = new S3Manager(context);

        } else if (context != null) {
            // Each non-null caller replaces the held context, so later calls use the application
            // context of the most recent context.
            instance.context = context.getApplicationContext();
        }

        return instance;
    }

    /**
     * アプリキーを含むS3上のパスを生成します。 <br>
     * 
     * @return : "manager_v2/app_key/" + アプリキー + path
     */
    private String buildAppKeyPath(String path) {
        // Example: app key K and path /beacon/beacon_list.json.gz give
        // manager_v2/app_key/K/beacon/beacon_list.json.gz. No slash is added after the key, so
        // every path passed in starts with one.
        StringBuilder basePath = new StringBuilder();
        basePath.append("manager_v2/app_key/");
        basePath.append(ApiKeyHolder.getInstance(context).getAppKey());
        basePath.append(path);
        return basePath.toString();
    }
    
    /**
     * 保存済みのS3リストから各設定ファイルの情報を取り出し、S3Stateに格納します。 <br>
     * 前回の取得から5分以内の場合は、isRequestApiがtrueの時を除き取り出しません。
     */
    private void refreshS3List(boolean isRequestApi) {

        long currentTime = System.currentTimeMillis();
        // s3State is created in the constructor; this guard only recreates it if it is null.
        boolean firstRequest = (this.s3State == null);
        // S3Stateオブジェクトの準備
        if (firstRequest) {
            this.s3State = new S3State();
        }

        // 続けて２回呼び出さないようにチェック
        new StringBuilder("[PPS3Manager] currentTime: ").append(currentTime).append(", s3ListRequest: ").append(this.s3State.s3ListRequestTime);

        // Reloads when the state is new, was never filled, is more than five minutes old, the
        // clock has gone backwards, or the caller forces it. With fetchedTime 1,000,000 ms, a
        // current time of 1,250,000 or 1,300,000 skips, while 1,300,001 or 900,000 reloads.
        if (firstRequest ||
                0L == this.s3State.fetchedTime ||
                currentTime > this.s3State.fetchedTime + 5 * 60 * 1000L ||
                currentTime < this.s3State.fetchedTime || isRequestApi) {

            try {
                // A null list from ProfileStore leaves the entries and fetchedTime untouched, so
                // the next call tries again.
                List<FileEntry> entryList = ProfileStore.listProfiles(this.context);
                if (entryList != null) {
                    // 取得したS3リストを保存用S3stateに格納
                    // 設定ファイルのパス情報を保存
                	
                    // appconfig.jsonのパス情報
                    String appConfigName = buildAppKeyPath("/" + ApiKeyHolder.getInstance(this.context).getAppConfigDirectory() + "/app_config.json.gz");
                    String oldAppConfigName = buildAppKeyPath("/app_config.json.gz");
                    
                    String beaconFileName = buildAppKeyPath("/beacon/beacon_list.json.gz");
                    String ppBeaconFileName = buildAppKeyPath("/beacon/ppbeacon_list.json.gz");
                    String geoFileName    = buildAppKeyPath("/geoarea/geoarea_list.json.gz");
                    String wifiFileName   = buildAppKeyPath("/wifi/wifi_list.json.gz");
                    
                    boolean newExists = false; // 新パスでのappconfig.jsonの存在フラグ初期化
                    
                    // S3に存在するファイルについて、S3Stateの設定ファイル情報を追加
                    // 新パスが存在する場合、旧パスは無視する
                    
                    // 設定ファイル情報を初期化
                    s3State.appConfigEntry  = null;
                    // Entries are cleared before the scan, so a file missing from the list ends up
                    // null and its update method skips syncing it.
                    s3State.beaconListEntry = null;
                    s3State.ppBeaconListEntry = null;
                    s3State.geoListEntry    = null;
                    s3State.wifiListEntry   = null;
                    
                    // entryListから各設定ファイルを検索
                    for (FileEntry entry : entryList) {
                    	// 新パスでappconfig.jsonを検索
                        if (appConfigName.equals(entry.path)) {
                        	// 新パスのappconfig.jsonが見つかったことをnewExistsフラグを用いて記録
                            s3State.appConfigEntry = entry;
                            // If the old path appeared earlier in the list, this overwrites it;
                            // the flag then makes any later old-path entry be ignored.
                            newExists = true;
                        } else if (oldAppConfigName.equals(entry.path)) {
                            // 旧パスでappconfig.jsonを検索
                        	// 新パスのappconfig.jsonが見つかっていない場合だけ旧パスを反映する
                            if (!newExists)
                            s3State.appConfigEntry = entry;
                        } else if (beaconFileName.equals(entry.path)) {
                        	// ビーコンリスト(beacon_list.json.gz)
                        	s3State.beaconListEntry = entry;
                        } else if (ppBeaconFileName.equals(entry.path)) {
                        	// ビーコンリスト(ppbeacon_list.json.gz)
                        	s3State.ppBeaconListEntry = entry;
                        } else if (geoFileName.equals(entry.path)) {
                        	// geoarea_list.json.gz
                            s3State.geoListEntry = entry;
                        } else if (wifiFileName.equals(entry.path)) {
                        	// wifi_list.json.gz
                        	s3State.wifiListEntry = entry;
                        }
                    }
                    // This flag is passed to AppConfigManager.sendAppConfig to say whether the
                    // new-path file was chosen.
                    s3State.appConfigFound = newExists;
                    // The time is stamped only after a full scan, which restarts the five-minute
                    // window.
                    s3State.fetchedTime = currentTime;
                }
                
                

            } catch (Exception ex) {
                // Any failure leaves fetchedTime unchanged, so the next call reloads; entries
                // cleared before the failure stay null until then.
                return;
            }
        }
    }

    /**
     * アプリ内 のappconfig.jsonのAppConfig設定の更新を行う
     * 
     * @return true / false 実行できた場合にtrueを返す
     */
    private synchronized boolean updateAppConfig() {
    	// ネットワークの接続状態を確認 ->　インターネットとの接続がない場合は、コンフィグファイルの更新をせずに終了
        if (!NetworkUtil.isNetworkConnected(context)) {
            // When offline this returns false, and refresh() then stops before any list update.
            return false;
        }
        // Fills S3State from the stored list, subject to the five-minute window, so the entries
        // below have data even if no new list is fetched.
        refreshS3List(false);

        long interval = AppConfigStore.getS3ListUpdateInterval(context);
        long currentTime = System.currentTimeMillis();
        long lastTime = 0L;
        boolean isGetS3List = true;
        
        // 前回のS3ListAPI発行時間の取得
        if (0L != s3State.s3ListRequestTime) {
            // The in-memory time is preferred. It is zero in a new process, so the persisted time
            // from BatchPrefsStore is used instead.
            lastTime = s3State.s3ListRequestTime;
        } else {
            lastTime = BatchPrefsStore.getS3ListRequestTime(context);
        }
        new StringBuilder("[isGetS3List] currentTime:").append(currentTime).append(", lastTime:")
                .append(lastTime).append(", interval: ").append(interval);

        // 条件の整理
        isGetS3List = !((0L != lastTime
                && currentTime <= lastTime + interval
                && currentTime >= lastTime));

        // API発行間隔を経過したら実行する
        // 初回起動時も実行する
        if (isGetS3List) {
            ObjectListRequest objectListRequest = new ObjectListRequest(this.context);
            
            // List取得ができたら、間隔チェックの時間更新
            objectListRequest.url = NetworkParamsEditor.buildS3ListUrl(ApiKeyHolder.getInstance(this.context).getAppKey(), null);
            // Only a successful fetch records the request time, in memory and in preferences, and
            // forces S3State to reload despite the five-minute window. After a failure, the
            // entries from the earlier load are used and the next call sees the interval as
            // elapsed again.
            if (objectListRequest.fetchObjectList(true)) {
                s3State.s3ListRequestTime = System.currentTimeMillis();
                BatchPrefsStore.setS3ListRequestTime(this.context, s3State.s3ListRequestTime);
                refreshS3List(true);
            }
            
            boolean forceSend = false;

            // status_codeが保存されていない(-1)場合、またはS3上のappconfigに変更がある場合に更新する
            if (s3State.appConfigEntry != null) {
                // -1 is the default for a missing status_code, so a status that was never stored
                // forces a send even when the S3 entry matches the saved one.
                forceSend = (-1 == PreferenceUtils.getInt2(context, "pp_app_config", "status_code", -1) )
                        ? true
                        : hasConfigChanged("appconfig", s3State.appConfigEntry);
            }

            // appconfig.jsonの設定に更新があった場合はデータ送信を行う。
            if (forceSend) {
                // When SdkFlags.isSdkDevelop is true, the requested path, lastModified and time
                // are recorded in pp_app_config and the saved raw data is removed before sending.
                if (SdkFlags.isSdkDevelop(context)) {
                    try{
                        Context requestContext = this.context;
                        String requestPath = s3State.appConfigEntry.path;
                        String requestLastModified = s3State.appConfigEntry.lastModified;
                        // リクエスト情報を保存
                        try {
                            PreferenceUtils.putString(requestContext, "pp_app_config", "pp_config_request_time",
                                    DateUtil.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS"));
                            PreferenceUtils.putString(requestContext, "pp_app_config", "pp_config_request_path", requestPath);
                            PreferenceUtils.putString(requestContext, "pp_app_config", "pp_config_request_last_modified",
                                    requestLastModified);
                        } catch (Exception ex) {
                            new StringBuilder("[PPAppConfigSharedPreferences][saveAppConfigRequestInfo]:")
                                    .append(ex.getMessage());
                        }

                        // 保存済みの生データを削除
                        Context clearContext = this.context;
                        try {
                            PreferenceUtils.removeKey(clearContext, "pp_app_config", "pp_config_raw_data");
                        } catch (Exception ex) {
                            new StringBuilder("[PPAppConfigSharedPreferences][clearRawAppConfig]:")
                                    .append(ex.getMessage());
                        }
                    }catch(Exception ex){
                        new StringBuilder("[PPS3Manager] debug info : ").append(ex.getMessage());
                    }
                }

                AppConfigManager instance = AppConfigManager.getInstance(this.context);
                // The entry is saved only when the send succeeds, so after a failed send the old
                // entry remains and hasConfigChanged stays true on the next pass.
                if (instance.sendAppConfig(s3State.appConfigFound)) {
                    this.saveConfigEntry("appconfig", s3State.appConfigEntry);
                }
            }

            // Returns true whenever the interval had passed, even if the list fetch or the send
            // failed; refresh() uses this to decide whether to go on.
            return true;
        }

        // False here means the S3 list interval has not elapsed.
        return false;
    }

    /**
     * ポイントデータ（設定ファイル: beaconlist.json）を更新 / ダウンロード し、ローカルファイルへ保存します。
     *
     */
    private boolean updateBeaconList() {
        // Starts as true so that having nothing to sync counts as success.
        boolean status = true;
        // 現在のファイルと新しく取得したファイルの内容が異なっていたらDownloadを行う
        boolean forceSend = false;
        
        // A sync runs when no beacons are stored locally or the S3 entry differs from the saved
        // one.
        if (s3State.beaconListEntry != null) {
        	// 保存済みのファイル情報と比較して更新されているか否かを判定する
        	forceSend = !BeaconStore.hasBeacons(this.context) || hasConfigChanged("beaconlist", s3State.beaconListEntry);
        }

        // 新 アプリ内に設定ファイルが存在しない とき/ ファイルに更新があるときtrue
        if (forceSend) {
        	// S3に存在が確認されたAPIを発行
        	BeaconListRequest2 beaconManager = new BeaconListRequest2(this.context);
        	// The result of syncBeaconList becomes this method's return value.
        	status = beaconManager.syncBeaconList();
        	// ビーコンリストの取得に成功したらファイル情報を保存
        	if (status) {
                // Saved only on success, so after a failed sync the stored entry stays out of date
                // and the next pass tries again.
                this.saveConfigEntry("beaconlist", s3State.beaconListEntry);
            }
        }
        return status;
    }

    /**
     * ポイントデータを更新 / ダウンロード し、ローカルファイルへ保存します。
     *
     */
    private boolean updatePpBeaconList() {
        boolean status = true;
        boolean forceSend = false;
        if (s3State.ppBeaconListEntry != null) {
            // Same rule as updateBeaconList, but this checks BeaconDataStore rows and fetches with
            // BeaconListRequest.
            forceSend = !BeaconDataStore.hasBeaconDataRows(this.context) || hasConfigChanged("ppbeaconlist", s3State.ppBeaconListEntry);
        }

        // 新 アプリ内に設定ファイルが存在しない とき/ ファイルに更新があるときtrue
        if (forceSend) {
        	// S3に存在が確認されたAPIを発行
        	BeaconListRequest beaconManager = new BeaconListRequest(this.context);
        	status = beaconManager.syncBeaconList();
        	// ビーコンリストの取得に成功したらファイル情報を保存
        	if (status) {
                this.saveConfigEntry("ppbeaconlist", s3State.ppBeaconListEntry);
            }
        	
        }
        return status;
    }

    /**
     * エリアデータ（設定ファイル: geolist.json）を更新 / ダウンロード し、ローカルファイルへ保存します。
     *
     */
    private boolean updateGeoList() {
        boolean status = true;
        // 現在のファイルと新しく取得したファイルの内容が異なっていたらDownloadを行う
        boolean forceSend = false;
        // A sync runs when no areas are stored locally or the S3 entry differs.
        if (s3State.geoListEntry != null) {
            forceSend = !GeofenceStore.hasSpots(this.context) || hasConfigChanged("geolist", s3State.geoListEntry);
        }

        // 新 アプリ内に設定ファイルが存在しない とき/ ファイルに更新があるときtrue
        if (forceSend) {
        	// S3に存在が確認されたAPIを発行
        	GeoAreaRequest geoManager = new GeoAreaRequest(this.context);
            // A failed fetch returns false, and neither the entry nor the geofences are touched.
            status = geoManager.fetchGeoAreas();
            // エリアリストの取得に成功したらファイル情報を保存
            if (status) {
                this.saveConfigEntry("geolist", s3State.geoListEntry);
                // エリア情報更新後、ジオフェンス情報を更新
            	GeofenceController.getInstance();
            	// This refresh runs only after a successful download and entry save.
            	GeofenceController.refresh(this.context);
            }
        }
        return status;
    }
    
   /**
    * 接続候補Wi-Fi情報(wifilist.json.gz)を更新 / ダウンロード し、ファイルへ保存する
    * 
    * @return 更新に成功した場合、または更新が不要な場合true
    */
    private boolean updateWifiList(){
        boolean status = true;
        // 現在のファイルと新しく取得したファイルの内容が異なっていたらDownloadを行う
        boolean forceSend = false;
        
        // A sync runs when no Wi-Fi entries are stored locally or the S3 entry differs.
        if (s3State.wifiListEntry != null) {
            forceSend = !GeoQueries.hasEntries(this.context) || hasConfigChanged("wifilist", s3State.wifiListEntry);
          }

          // ファイルに更新がある時 trueが返る
          if (forceSend) {
          	// S3に存在が確認されたAPIを発行
          	WifiListRequest wifiManager = new WifiListRequest(this.context);
          	// The Wi-Fi sync result is returned as is; with no entry or no change, true is
          	// returned.
          	status = wifiManager.syncWifiList();
          	// 接続候補Wi-Fiリストの取得に成功したらファイル情報を保存
          	if (status) {
                  // Saved only on success, as with the other lists.
                  this.saveConfigEntry("wifilist", s3State.wifiListEntry);
              }
          	
          }
          return status;
    }
    

    /**
     * アプリケーションコンテキストを保持する変数
     */
    private Context context;

    /**
     * appconfigを更新し、有効な機能の設定ファイルを必要に応じて更新します。
     */
    public final void refresh() {
        // Appconfig must come first. A false result (offline, or the S3 list interval not elapsed)
        // skips every list update in this pass.
        if (!updateAppConfig()) {
            return;
        }

        // リモートでSDKの機能停止が要求されていないか
        if (PermissionPreferences.isRemoteStopPpsdk(this.context)) {
            return;
        }

        // サービスが起動されていないか
        if (!PermissionPreferences.isServiceStarted(this.context)) {
            return;
        }
        // Both beacon lists update when beacon is enabled; their results are ignored here.
        if (PermissionPreferences.isBeaconStarted(context)) {
        	updateBeaconList();
        	updatePpBeaconList();
        }
        if (PermissionPreferences.isGeoareaStarted(context)) {
        	updateGeoList();
        }
        if(PermissionPreferences.isWifiStarted(context) ){
        	updateWifiList();
        }
    }

    /**
     * 停止状態が変わる場合、保存済みのappconfigのファイル情報を削除します。
     */
    public final void invalidateAppConfig(boolean enable) {
        // Returns early when enable equals the current stop state. For example, enable true while
        // stopped returns, and enable false while stopped deletes the entry.
        if (enable == AppConfigStore.isStop(this.context)) {
            return;
        }

        // With the stored appconfig entry gone, hasConfigChanged returns true, so the next refresh
        // whose interval has passed resends appconfig if S3 lists it.
        StoredFileEntry entry = ProfileStore.loadProfile(this.context, "appconfig");
        if (entry != null) {
            ProfileStore.deleteProfile(this.context, "appconfig");
        }
    }

    public final boolean updateBeacons() {
        // These public updaters skip the network check and the S3 list interval used by refresh().
        // They only reload from the stored list, and only outside the five-minute window.
        refreshS3List(false);
        boolean status =  updateBeaconList();
        boolean newstatus = updatePpBeaconList();
        // Both updates run before their results are combined. The result is true if either reports
        // success, including when it had nothing to sync.
        return status || newstatus;
    }
    public final boolean updateGeoAreas() {
        refreshS3List(false);
        // The result is updateGeoList's status; a successful sync also refreshes the geofences.
        return updateGeoList();
    }
    
    public final boolean updateWifi() {
        refreshS3List(false);	
        // Returns true when the Wi-Fi list was synced or needed no sync.
        return updateWifiList();
    }
}
