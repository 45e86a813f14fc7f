package jp.selneza.gci_sdk.checkin.activity;

import sdk.core.lib.checkin.QrCheckinParam;
import sdk.core.lib.checkin.QrCheckinTask;
import sdk.core.lib.common.CheckinHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.Toast;

import jp.selneza.gci_sdk.checkin.CheckinDataSet;
import jp.selneza.gci_sdk.checkin.GCI;
import jp.selneza.gci_sdk.checkin.GCIException;
import jp.selneza.gci_sdk.checkin.GCIGlobalVariable;
import jp.selneza.gci_sdk.checkin.GCIUtil;
import jp.selneza.gci_sdk.ui.activity.GCIActivity;
import jp.selneza.gci_sdk.ui.receiver.GCIUiBroadcastReceiver;

/**
 * QRコードが読み込まれた際の処理を行うActivity
 */
public class GCIQRCodeActivity extends Activity{
    public QrCheckinParam checkinParam = null;
    public String appName;
    /**
     * Wait 0 ms, vibrate 250 ms, pause 250 ms, then vibrate 500 ms. A repeat index of -1 plays the
     * pattern once.
     */
    public final static long[] vibratePattern = { 0, 250, 250, 500 };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        appName = (String) this.getApplicationInfo().loadLabel(this.getPackageManager());

        try {
            // Checkin is refused while mock locations are allowed. If the setting is not found, it
            // counts as not allowed and checkin goes on.
            if(Settings.Secure.getInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) == 1){
                Toast.makeText(getApplicationContext(), String.format("%s\n擬似ロケーションを無効にしてください", appName), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } catch(Settings.SettingNotFoundException e){
            // 何もしない
        }

        // 読み込み時にバイブレーション
        Vibrator vibrator  = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // VibrationEffect exists only from API 26. Older versions use the long[] overload with the
        // same pattern.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            VibrationEffect vibrationEffect = VibrationEffect.createWaveform(vibratePattern, -1);
            if(vibrator != null) {
                vibrator.vibrate(vibrationEffect);
            }
        }else{
            if(vibrator != null) {
                vibrator.vibrate(vibratePattern, -1); // 認識時の振動パターン
            }
        }

        Toast.makeText(
                getApplicationContext(),
                String.format("%s\nチェックイン実行中...", appName),
                Toast.LENGTH_LONG
        ).show();

        checkinParam = new QrCheckinParam();

        try {
            // ユーザーIDを取得
            String userId = CheckinHelper.getPreference(getApplicationContext(), "user_id");
            // Without a stored user ID no checkin is attempted, and the activity closes after a
            // toast.
            if (userId == null) {
                throw new GCIException("UserIDが取得できませんでした", new Exception());
            }
            checkinParam.userId = userId;

            // 端末ID(MediumId)を取得
            checkinParam.mediumId = GCIGlobalVariable.getMediumId(getApplicationContext());
        } catch(GCIException e) {
            Toast.makeText(
                    getApplicationContext(),
                    String.format("%s\nチェックインユーザー情報が取得できません ", appName),
                    Toast.LENGTH_LONG
            ).show();
            finish();
            return;
        }

        try {
            // Reads sid, lat and lon from the launching URI, as in "?sid=S1&lat=35.68&lon=139.76".
            // A missing URI, or a missing or non-numeric lat or lon, throws into the catch below.
            // A missing sid only leaves shopId null.
            Uri uri = getIntent().getData();
            getIntent().getData();
            checkinParam.shopId = uri.getQueryParameter("sid");
            checkinParam.latitude = Double.parseDouble(uri.getQueryParameter("lat"));
            checkinParam.longitude = Double.parseDouble(uri.getQueryParameter("lon"));
        } catch(Exception e) {
            Toast.makeText(
                    getApplicationContext(),
                    String.format("%s\nチェックイン情報が取得できません ", appName),
                    Toast.LENGTH_LONG
            ).show();
            finish();
            return;
        }

        try {
            // TaskとCallback生成
            new QrCheckinTask(
                    getApplicationContext(),
                    checkinParam,
                    new CheckinCallback(this)
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch(GCIException e){
            e.printStackTrace();
        }

        // finish() does not wait for the task. The callback reports the result through a toast and
        // an activity start or broadcast.
        finish();
    }

    static class CheckinCallback extends GCI.QRCodeCheckinCallback {
        public Activity activity;
        public String appName;

        @Override
        public void onSuccess(CheckinDataSet data) {
            String msg = data.getMessage();
            Toast.makeText(activity, appName + "\n" +  msg, Toast.LENGTH_LONG).show();

            Context cx = activity.getApplicationContext();

            if (GCIUtil.hasServiceTypeIsUI(cx)) {
                // Appにチェックイン情報を送信
                Intent newIntent = new Intent(cx, GCIActivity.class);
                newIntent.putExtra("type", "qr_checkin");
                // NEW_TASK is needed because the start comes from the application context.
                // CLEAR_TOP drops any activities above an existing GCIActivity.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cx.startActivity(newIntent);
            } else {
                Intent sendIntent;

                // The receiver class is referenced directly, so this broadcast always names
                // GCIUiBroadcastReceiver.
                sendIntent = new Intent(activity.getApplicationContext(), GCIUiBroadcastReceiver.class);
                // The action is prefixed with the app's package name, as in
                // "<package>.GCI_QR_CODE_CHECKIN_SUCCESS".
                sendIntent.setAction(activity.getPackageName() + ".GCI_QR_CODE_CHECKIN_SUCCESS");
                sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendIntent.putExtra("checkin_id", data.getCheckinId());
                sendIntent.putExtra("shop_id", data.getShopId());
                sendIntent.putExtra("shop_name", data.getShopName());
                sendIntent.putExtra("point", data.getPoint());
                sendIntent.putExtra("has_coupon", data.hasCoupon());

                LocalBroadcastManager.getInstance(
                        activity.getApplicationContext()
                ).sendBroadcast(sendIntent);
            }
            activity.finish();
        }

        @Override
        public void onFailure(String errorMsg) {
            // Unlike onSuccess, a failure is broadcast whatever the service type.
            Toast.makeText(activity, appName + "\n" +  errorMsg, Toast.LENGTH_LONG).show();
            Intent sendIntent;

            sendIntent = new Intent(activity.getApplicationContext(), GCIUiBroadcastReceiver.class);
            sendIntent.setAction(activity.getPackageName() + ".GCI_QR_CODE_CHECKIN_FAILURE");
            sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendIntent.putExtra("error_message", errorMsg);

            LocalBroadcastManager.getInstance(
                    activity.getApplicationContext()
            ).sendBroadcast(sendIntent);
            activity.finish();
        }

        public CheckinCallback(Activity activity) {
            this.activity = activity;
            this.appName = (String) activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        }
    }
}
