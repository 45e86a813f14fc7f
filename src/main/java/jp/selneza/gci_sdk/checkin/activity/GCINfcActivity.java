/*
 * Handles a launch caused by reading an NFC tag. In onCreate it vibrates, shows a toast, and fills
 * an NfcCheckinParam from the stored user ID, the medium ID and the tag contents. It then starts
 * an NfcCheckinTask and finishes straight away. Any failure before the task starts shows a toast
 * and ends the activity. The nested CheckinCallback reports the result: UI service types open
 * GCIActivity on success, and other types send local broadcasts for both success and failure.
 */
package jp.selneza.gci_sdk.checkin.activity;

import sdk.core.lib.checkin.NfcCheckinParam;
import sdk.core.lib.checkin.NfcCheckinTask;
import sdk.core.lib.common.CheckinHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.Locale;

import jp.selneza.gci_sdk.checkin.CheckinDataSet;
import jp.selneza.gci_sdk.checkin.GCI;
import jp.selneza.gci_sdk.checkin.GCIException;
import jp.selneza.gci_sdk.checkin.GCIGlobalVariable;
import jp.selneza.gci_sdk.checkin.GCIUtil;
import jp.selneza.gci_sdk.ui.activity.GCIActivity;

/**
 * NFCタグが読み込まれた際の処理を行うActivity
 */
public class GCINfcActivity extends Activity {
    public LocationManager locationManager;
    public NfcCheckinParam nfcCheckinParam = null;
    public String appName;
    public boolean isExecuted = false;
    /**
     * Off/on timings in milliseconds: wait 0, vibrate 250, pause 250, vibrate 500. The repeat
     * index -1 used below plays the pattern once.
     */
    public final static long[] vibratePattern = { 0, 250, 250, 500 };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent, title-less theme keeps this short-lived activity from covering the
        // screen.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The app label is put in front of every toast so the user can tell which app is checking
        // in.
        appName = (String) this.getApplicationInfo().loadLabel(this.getPackageManager());

        // 読み込み時にバイブレーション
        Vibrator vibrator  = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // VibrationEffect exists only from API 26 (O); older versions use the long[] overload with
        // the same pattern.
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

        nfcCheckinParam = new NfcCheckinParam();

        // Both the user ID and the medium ID must be present before the tag is read. A missing
        // user ID is thrown as a GCIException so that both failures reach the same toast and
        // finish.
        try {
            // ユーザーIDを取得
            String userId = CheckinHelper.getPreference(getApplicationContext(), "user_id");
            if (userId == null) {
                throw new GCIException("UserIDが取得できませんでした", new Exception());
            }
            nfcCheckinParam.userId = userId;

            // 端末ID(MediumId)を取得
            nfcCheckinParam.mediumId = GCIGlobalVariable.getMediumId(getApplicationContext());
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
            // Messages from tag parsing already start with appName and are shown as they are.
            setNfcCheckinParamForTagData(getIntent());
        } catch(GCIException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // If the task cannot be built, the failure goes through the same callback used for task
        // results, so the toast and broadcast path still runs.
        try {
            // TaskとCallback生成
            new NfcCheckinTask(
                    getApplicationContext(),
                    nfcCheckinParam,
                    new CheckinCallback(this)
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch(GCIException e){
            e.printStackTrace();
            new CheckinCallback(this).onFailure(e.getMessage());
        }

        // The activity finishes without waiting for the task; the callback keeps its own reference
        // and calls finish again when the result arrives.
        finish();
    }

    /**
     * タグ情報をNfcCheckinParamに反映する
     * @param intent タグの読み込みイベントが発生させたIntent
     * @throws GCIException タグ情報を読み込めない場合
     */
    public void setNfcCheckinParamForTagData(Intent intent) throws GCIException {
        // Every failure in this method throws the same "tag read failed" message, so the user sees
        // one text whatever the cause.
        if(intent == null) {
            throw new GCIException(
                    String.format("%s\nタグ情報読み込み失敗", appName),
                    new Exception()
            );
        }

        Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if(detectedTag == null) {
            throw new GCIException(
                    String.format("%s\nタグ情報読み込み失敗", appName),
                    new Exception()
            );
        }

        // タグIDを16進文字列に変換
        StringBuilder builder = new StringBuilder();
        // Each ID byte becomes two uppercase hex digits, and %X treats a negative byte as
        // unsigned. For example, the bytes 0x04 and 0xA1 give "04A1".
        for (byte b : detectedTag.getId()) {
            builder.append(String.format(Locale.JAPAN, "%02X", b));
        }
        String tagId = builder.toString();

        // This extra is only present for tags that carry NDEF messages; without it the read fails.
        Parcelable[] parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if(parcelables == null) {
            throw new GCIException(
                    String.format("%s\nタグ情報読み込み失敗", appName),
                    new Exception()
            );
        }

        NdefMessage[] msgs = new NdefMessage[parcelables.length];
        // The array is sized from parcelables, so this accepts only tags that carry exactly one
        // NDEF message.
        if(msgs.length != 1) {
            throw new GCIException(
                    String.format("%s\nタグ情報読み込み失敗", appName),
                    new Exception()
            );
        }
        msgs[0] = (NdefMessage) parcelables[0];
        // Only the payload of the first record is used, and it is read below as a text record.
        byte[] payload = msgs[0].getRecords()[0].getPayload();
        if(payload == null || payload.length == 0) {
            throw new GCIException(
                    String.format("%s\nタグ情報読み込み失敗", appName),
                    new Exception()
            );
        }
        // The status byte holds the language code length in its low six bits and marks UTF-16
        // text with its top bit.
        int langLength = payload[0] & 0x3F;
        // This guards the String slice below. For example, status 0x02 needs at least 3 bytes, and
        // a 3-byte payload with status and "en" gives an empty shop ID rather than an error.
        if(payload.length < 1 + langLength) {
            throw new GCIException(
                    String.format("%s\nタグ情報読み込み失敗", appName),
                    new Exception()
            );
        }
        // Skips the status byte and the language code, so status byte + "en" + "ABC123" leaves
        // "ABC123" as the shop ID.
        String payloadGciCode = new String(payload, 1 + langLength, payload.length - 1 - langLength,
                Charset.forName((payload[0] & 0x80) != 0 ? "UTF-16" : "UTF-8"));
        // shopId and tagId are set only after every check has passed.
        nfcCheckinParam.shopId = payloadGciCode;
        nfcCheckinParam.tagId = tagId;

    }

    /**
     * Keeps the activity for toasts, its application context and finish(), and loads the app label
     * once in the constructor.
     */
    static class CheckinCallback extends GCI.NfcCheckinCallback {
        public Activity activity;
        public String appName;

        @Override
        public void onSuccess(CheckinDataSet data) {
            String msg = data.getMessage();
            Toast.makeText(activity, appName + "\n" + msg, Toast.LENGTH_LONG).show();

            Context cx = activity.getApplicationContext();

            // UI types open GCIActivity with type "nfc_checkin". NEW_TASK is needed because the
            // start comes from the application context, and CLEAR_TOP removes any activities above
            // an existing GCIActivity.
            if (GCIUtil.hasServiceTypeIsUI(cx)) {
                // Appにチェックイン情報を送信
                Intent newIntent = new Intent(cx, GCIActivity.class);
                newIntent.putExtra("type", "nfc_checkin");
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cx.startActivity(newIntent);
            } else {
                Intent sendIntent;
                sendIntent = new Intent();
                try {
                    // If the receiver class is absent, Class.forName throws and the plain Intent
                    // made just before is kept, so the broadcast still goes out with its action
                    // and extras.
                    sendIntent = new Intent(activity.getApplicationContext(), Class.forName("jp.selneza.gci_sdk.ui.receiver.GCIUiBroadcastReceiver"));
                } catch (Exception ignore) {
                }
                // The action starts with the host package name, so receivers must register for
                // "<package>.GCI_NFC_CHECKIN_SUCCESS".
                sendIntent.setAction(activity.getPackageName() + ".GCI_NFC_CHECKIN_SUCCESS");
                sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendIntent.putExtra("checkin_id", data.getCheckinId());
                sendIntent.putExtra("shop_id", data.getShopId());
                sendIntent.putExtra("shop_name", data.getShopName());
                sendIntent.putExtra("point", data.getPoint());
                sendIntent.putExtra("has_coupon", data.hasCoupon());

                // Only receivers registered with LocalBroadcastManager in this process get the
                // broadcast.
                LocalBroadcastManager.getInstance(
                        activity.getApplicationContext()
                ).sendBroadcast(sendIntent);
            }
            
            activity.finish();
        }

        @Override
        public void onFailure(String errorMsg) {
            Toast.makeText(activity, appName + "\n" + errorMsg, Toast.LENGTH_LONG).show();
            Context cx = activity.getApplicationContext();

            // For UI service types, a failure only shows the toast above.
            if (GCIUtil.hasServiceTypeIsUI(cx)) {
                // チェックイン失敗
                // 何もしない
            } else {
                Intent sendIntent;
                sendIntent = new Intent();
                try {
                    sendIntent = new Intent(activity.getApplicationContext(), Class.forName("jp.selneza.gci_sdk.ui.receiver.GCIUiBroadcastReceiver"));
                } catch (Exception ignore) {
                }
                // Receivers must register for "<package>.GCI_NFC_CHECKIN_FAILURE".
                sendIntent.setAction(activity.getPackageName() + ".GCI_NFC_CHECKIN_FAILURE");
                sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendIntent.putExtra("error_message", errorMsg);

                LocalBroadcastManager.getInstance(
                        activity.getApplicationContext()
                ).sendBroadcast(sendIntent);
            }
            activity.finish();
        }

        public CheckinCallback(Activity activity) {
            this.activity = activity;
            // The label is loaded again here because this static nested class cannot read the
            // outer activity's appName.
            this.appName = (String) activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        }
    }
}
