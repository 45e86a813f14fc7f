/*
 * Holds process-wide state that the app's activities share, since one Application instance lives
 * as long as the process. It installs MultiDex when the base context is attached and registers the
 * check-in receiver in onCreate. Most members are plain getters and setters for session, user,
 * scan and ad state. The alert flag works with the progress-wait flag: clearing the alert flag
 * shows a waiting progress dialog on the current activity. A few settings are saved to the "prefs"
 * SharedPreferences file so they survive restarts.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.util.Date;
import java.util.HashMap;

import jp.co.fenrenix.android.yamadamobile.GMO.CheckinReceiver;
import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIGetInitializeInfoResult;

public class YamadaApplication extends MultiDexApplication {
    /**
     * This is the activity that setDisplayAlertDialogCondition shows progress on. Activities set
     * it themselves through setCurrentActivity.
     */
    private Activity currentActivity;

    /**
     * Becomes true on the first setInitInfo call; nothing in this class sets it back to false.
     */
    private boolean isInitialized = false;
    private MallSession mallSession;

    /**
     * The TapTrack getters read this object, so they must be called only after setInitInfo.
     */
    private MobileAPIGetInitializeInfoResult initInfo;

    private String redirectUrl;

    private final String TAG = "YamadaApplication";

    private Date lastAuth3time;

    private Date timeEnteredBackground;     // バックグランドに入った時間

    private boolean eventFromUrlScheme = false;

    private boolean barcodeScanFromUrlScheme = false;

    private HashMap<String, String> checkinInfo;

    private boolean showBrowser;

    private String base64Url;

    private String barcodeScanText;

    private boolean showRestartView = false;

    private String adMobforUrl;

    private boolean adMobBarcodeScan = false;
    private boolean adMobOpenBrowser = false;

    private boolean adMobOpenBrowserAlert = false;

    private float adMobInitY = 0;

    private String gcmToken = null;
    private String adid = null;

    private String memberID;
    private String apiKey;
    private String appID;
    /**
     * Profile codes start as "0". setBirthday and setGender ignore null, so those two fields never
     * become null through their setters.
     */
    private String birthday = "0";
    private String gender = "0";
    private String occupation = "0";

    /**
     * True from the time an alert is shown until its default button handler runs.
     */
    private boolean displayAlertDialogCondition = false;

    /**
     * Marks a progress dialog that was held back while an alert was showing.
     */
    private boolean waitDisplayProgressDialog = false;

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String url) {
        redirectUrl = url;
    }

    /**
     * AlertDialogが表示中かどうかの条件を返す
     *
     * @return trueであればAlertDialog表示中
     */
    public boolean getDisplayAlertDialogCondition() {
        return displayAlertDialogCondition;
    }

    /**
     * AlertDialogが表示中かどうかの条件をセットする
     *
     * @param displayAlertDialogCondition trueであればAlertDialog表示中
     */
    public void setDisplayAlertDialogCondition(boolean displayAlertDialogCondition) {
        // The flag is stored before the check below. A waiting progress dialog is shown only when
        // the alert flag is being cleared, and only if the current activity is a BaseActivity. The
        // wait flag itself is left unchanged.
        this.displayAlertDialogCondition = displayAlertDialogCondition;

        // AlertDaialogが表示されないときのみ、ProgressDialogを表示させる
        if (displayAlertDialogCondition == false && waitDisplayProgressDialog) {
            if (currentActivity instanceof BaseActivity) {
                ((BaseActivity) currentActivity).showProgress();
            }
        }
    }

    /**
     * ProgressDialogの表示待ちかどうかを返す
     *
     * @return trueであれば表示待ち
     */
    public boolean getWaitDisplayProgressDialog() {
        return waitDisplayProgressDialog;
    }

    /**
     * ProgressDialogの表示待ちかどうかをセットする
     *
     * @param waitDisplayProgressDialog trueであれば表示待ち
     */
    public void setWaitDisplayProgressDialog(boolean waitDisplayProgressDialog) {
        this.waitDisplayProgressDialog = waitDisplayProgressDialog;
    }

    @Override
    public void onCreate() {
        // Log is constructed with the base context before its first static use below.
        new Log(getBaseContext());
        Log.e(TAG, "======== onCreate ========");
        super.onCreate();
        // チェックインSDKからのイベントを受け取る
        CheckinReceiver.getInstance(this).register(this);
    }

    @Override
    public void onLowMemory() {
        Log.e(TAG, "======== onLowMemory ========");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        Log.e(TAG, "======== onTerminate ========");
        super.onTerminate();
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setMallSession(MallSession mallSession) {
        this.mallSession = mallSession;
    }

    public MallSession getMallSession() {
        return this.mallSession;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return this.apiKey;
    }


    /**
     * 会員IDのセット
     */
    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    /**
     * 会員IDの取得
     */
    public String getMemberID() {
        return this.memberID;
    }

    /**
     * アプリケーションIDのセット
     */
    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * アプリケーションIDの取得
     */
    public String getAppID() {
        return this.appID;
    }

    /**
     * TapTrack稼働フラグ
     */
    public boolean enableTapTrack() {
        // Only the exact string "0" turns TapTrack off, so a null or any other flag value leaves
        // it on.
        if ("0".equals(this.initInfo.getTapTrackFlg())) {
            return false;
        }
        return true;
    }

    /**
     * TapStoreLog保持期限
     */
    public long getTapStoreLogLimit() {
        return this.initInfo.getTapStoreLogLimit();
    }

    /**
     * TapAlarm通知間隔
     */
    public long getTapAlarmInterval() {
        return this.initInfo.getTapAlarmInterval();
    }

    /**
     * TapTrack UUID
     */
    public String getTapUUID() {
        return this.initInfo.getTapUUID();
    }

    /**
     * 生年月日
     */
    public void setBirthday(String birthday) {
        // null is ignored, so the previous value, initially "0", stays.
        if (birthday != null) {
            this.birthday = birthday;
        }
    }

    /**
     * 生年月日
     */
    public String getBirthday() {
        // Expects eight yyyyMMdd digits and returns them as yyyy-MM-dd, so "19850412" becomes
        // "1985-04-12". Any other length, including the default "0", returns "".
        if (this.birthday != null && this.birthday.length() == 8) {
            return this.birthday.substring(0, 4) + "-" + this.birthday.substring(4, 6) + "-" + this.birthday.substring(6, 8);
        } else {
            return "";
        }
    }

    /**
     * 性別コード
     */
    public void setGender(String gender) {
        if (gender != null) {
            this.gender = gender;
        }
    }

    /**
     * 性別コード
     */
    public String getGender() {
        return this.gender;
    }

    /**
     * 職業コード
     */
    public void setOccupation(String occupation) {
        // Unlike the birthday and gender setters, this one accepts null.
        this.occupation = occupation;
    }

    /**
     * 職業コード
     */
    public String getOccupation() {
        return this.occupation;
    }

    /**
     * 設定情報（キャッシュの強制クリア）
     * SharedPreferencesを使った保存と読み込み
     */
    public void saveForceClearCacheSetting(boolean value) {
        // SharedPreferencesを宣言
        SharedPreferences prefdata = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // SharedPreferencesに保存するための編集用インスタンスを取得
        SharedPreferences.Editor e = prefdata.edit();

        // SharedPreferencesに保存する値を登録
        e.putBoolean("FORCE_CLEAR_CACHE", value);

        // SharedPreferencesに保存
        e.apply();
    }

    /**
     * 設定情報（キャッシュの強制クリア）
     * SharedPreferencesを使った保存と読み込み
     */
    public boolean loadForceClearCacheSetting() {
        // SharedPreferencesを宣言
        SharedPreferences prefdata = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // SharedPreferencesから呼び出し
        return prefdata.getBoolean("FORCE_CLEAR_CACHE", false);
    }

    public boolean getIsInitialized() {
        return isInitialized;
    }

    /**
     * initInfo保存
     */
    public void setInitInfo(MobileAPIGetInitializeInfoResult initInfo) {
        this.initInfo = initInfo;
        // Setting any value here, even null, marks the app initialized.
        this.isInitialized = true;
    }

    /**
     * initInfo読み込み
     */
    public MobileAPIGetInitializeInfoResult getInitInfo() {
        return initInfo;
    }

    /**
     * 最後にメイン認証した日時を返す
     */
    public Date getLastAuth3time() {
        return lastAuth3time;
    }

    /**
     * 最後にメイン認証した日時を格納
     */
    public void setLastAuth3time(Date date) {
        lastAuth3time = date;
    }

    /**
     * バックグランドに入った日時を返す
     */
    public Date getTimeEnteredBackground() {
        return timeEnteredBackground;
    }

    /**
     * バックグランドに入った日時を格納
     */
    public void setTimeEnteredBackground(Date date) {
        timeEnteredBackground = date;
    }

    public void setEventFromUrlScheme(boolean bool) {
        eventFromUrlScheme = bool;
    }

    public boolean getEventFromUrlScheme() {
        return eventFromUrlScheme;
    }

    public void setBarcodeScanFromUrlScheme(boolean bool) {
        barcodeScanFromUrlScheme = bool;
    }

    public boolean getBarcodeScanFromUrlScheme() {
        return barcodeScanFromUrlScheme;
    }

    public void setCheckinInfo(HashMap<String, String> checkinInfo) {
        this.checkinInfo = checkinInfo;
    }

    public HashMap<String, String> getCheckinInfo() {
        return checkinInfo;
    }

    public void setShowBrowser(boolean bool) {
        showBrowser = bool;
    }

    public boolean getShowBrowser() {
        return showBrowser;
    }

    public void setBase64Url(String base64Url) {
        this.base64Url = base64Url;
    }

    public String getBase64Url() {
        return base64Url;
    }

    public void setBarcodeScanText(String barcodeScanText) {
        this.barcodeScanText = barcodeScanText;
    }

    public String getBarcodeScanText() {
        return barcodeScanText;
    }

    public void setShowRestartView(boolean showRestartView) {
        this.showRestartView = showRestartView;
    }

    public boolean getShowRestartView() {
        return showRestartView;
    }

    public void setAdMobForUrl(String adMobforUrl) {
        this.adMobforUrl = adMobforUrl;
    }

    public String getAdMobForUrl() {
        return adMobforUrl;
    }

    public void setAdMobBarcodeScan(boolean adMobBarcodeScan) {
        this.adMobBarcodeScan = adMobBarcodeScan;
    }

    public boolean getAdMobBarcodeScan() {
        return adMobBarcodeScan;
    }

    public void setAdMobOpenBrowser(boolean adMobOpenBrowser) {
        this.adMobOpenBrowser = adMobOpenBrowser;
    }

    public boolean getAdMobOpenBrowser() {
        return adMobOpenBrowser;
    }

    public void setAdMobOpenBrowserAlert(boolean adMobOpenBrowserAlert) {
        this.adMobOpenBrowserAlert = adMobOpenBrowserAlert;
    }

    public boolean getAdMobOpenBrowserAlert() {
        return adMobOpenBrowserAlert;
    }

    public void setAdMobInitY(float Y) {
        adMobInitY = Y;
    }

    public float getAdMobInitY() {
        return adMobInitY;
    }


    public void setGcmToken(String token) {
        gcmToken = token;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    // PUSH設定の保存
    public void savePushStatus(boolean value) {
        // SharedPreferencesを宣言
        SharedPreferences prefdata = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // SharedPreferencesに保存するための編集用インスタンスを取得
        SharedPreferences.Editor e = prefdata.edit();

        // SharedPreferencesに保存する値を登録
        e.putBoolean("PUSH_FLAG", value);

        // SharedPreferencesに保存
        e.apply();
    }

    // PUSH設定の読み込み
    public boolean loadPushStatus() {
        // SharedPreferencesを宣言
        SharedPreferences prefdata = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // SharedPreferencesから呼び出し
        return prefdata.getBoolean("PUSH_FLAG", true);
    }

    // 広告IDの取得・保存
    public void setAdid(String adid) {
        this.adid = adid;
    }

    public String getAdid() {
        return adid;
    }


    // アクティビティ数のセット・取得
    public void setActivityCount(int activityCount) {
        this.activityCount = activityCount;
    }

    /**
     * The count is only stored here; callers keep it up to date through setActivityCount.
     */
    private int activityCount;

    public int getActivityCount() {
        return activityCount;
    }

    /**
     * MultiDex 対応
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before onCreate, so
        // classes in secondary dex files can be loaded later.
        MultiDex.install(this);
    }
}
