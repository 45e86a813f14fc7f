/*
 * Entry point of the check-in SDK. startService stores the user ID, sets the running flag,
 * registers the UI receiver and starts BeaconScanService; both stop methods stop that service, and
 * stopService also clears the flag. Check-in rights live in an OfflineStore and are read there and
 * removed by their one-time token. checkin builds its request from the stored user ID, a token
 * made from the medium ID and the right's beacon data, then posts it through ApiRequestTask.
 * CheckinHandler turns the response into one Callback call and removes the used right only on
 * success.
 */
package jp.selneza.gci_sdk.checkin;

import sdk.core.internal.data.model.ApiError;
import sdk.core.internal.db.OfflineStore;
import sdk.core.lib.common.ApiRequestTask;
import sdk.core.lib.common.CheckinHelper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import gci.internal.beacon.param.BeaconCheckinParam;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import jp.selneza.gci_sdk.checkin.service.BeaconScanService;
import jp.selneza.gci_sdk.ui.receiver.GCIUiBroadcastReceiver;

/**
 * チェックインSDKの入口
 */
public class GCI {

    /**
     * ビーコンチェックインの結果
     */
    public abstract static class Callback {
        public abstract void onSuccess(int checkinId, boolean hasCoupon);

        public abstract void onFailure(String errorMessage);
    }

    /**
     * NFCチェックインの結果
     */
    public abstract static class NfcCheckinCallback {
        public abstract void onSuccess(CheckinDataSet data);

        public abstract void onFailure(String errorMessage);
    }

    /**
     * QRコードチェックインの結果
     */
    public abstract static class QRCodeCheckinCallback {
        public abstract void onSuccess(CheckinDataSet data);

        public abstract void onFailure(String errorMessage);
    }

    /**
     * ビーコン監視を開始する（ユーザーIDと実行フラグを保存し、SDKのイベント受信を登録する）
     * @param cuid ユーザーID
     */
    public static void startService(Context context, String cuid) {
        CheckinHelper.setPreference(context, GCIConstant.USER_ID, cuid);
        CheckinHelper.setBoolean(context, GCIConstant.KEY_BEACON_RUNNING_FLAG, true);
        // The receiver is registered on the application context, so it is not tied to the calling
        // component's lifetime.
        new GCIUiBroadcastReceiver().register(context.getApplicationContext());
        context.startService(new Intent(context, BeaconScanService.class));
    }

    /**
     * ビーコン監視を停止する（実行フラグを落とす）
     */
    public static void stopService(Context context) {
        CheckinHelper.setBoolean(context, GCIConstant.KEY_BEACON_RUNNING_FLAG, false);
        stopScanWithoutBreakingFlag(context);
    }

    /**
     * ビーコン監視を停止する（実行フラグはそのまま）
     */
    public static void stopScanWithoutBreakingFlag(Context context) {
        context.stopService(new Intent(context, BeaconScanService.class));
    }

    /**
     * @return 最新のチェックイン権利。なければnull
     */
    public static CheckinDataSet getCheckinDataSet(Context context) {
        // The store is opened for each call and closed in finally, even when building the
        // CheckinDataSet from the JSON throws.
        OfflineStore store = new OfflineStore(context);
        store.open();
        try {
            String json = store.load();
            return json == null ? null : new CheckinDataSet(json);
        } finally {
            store.close();
        }
    }

    /**
     * チェックイン権利を削除する
     */
    public static void removeCheckinDataSet(Context context, CheckinDataSet checkinDataSet) {
        if (checkinDataSet == null) {
            return;
        }
        OfflineStore store = new OfflineStore(context);
        store.open();
        try {
            // The stored right is matched by the one-time token of the data set's beacon check-in
            // param.
            store.remove(checkinDataSet.getBeaconCheckinParam().onetimeToken);
        } finally {
            store.close();
        }
    }

    /**
     * チェックイン権利でチェックインする
     * @throws GCIException チェックイン権利がない、設定値を取得できない場合
     */
    public static void checkin(Context context, CheckinDataSet checkinDataSet, Callback callback) throws GCIException {
        // A null data set fails at once with GCIException, and no request or callback follows.
        if (checkinDataSet == null) {
            throw new GCIException("チェックインできる店舗がありません", new Exception());
        }
        // The application context serves the request and the handler, because the response arrives
        // after this method has returned.
        Context appContext = context.getApplicationContext();
        String mediumId = GCIGlobalVariable.getMediumId(appContext);
        BeaconCheckinParam param = checkinDataSet.getBeaconCheckinParam();

        Map<String, String> params = new HashMap<String, String>();
        params.put(GCIConstant.MEDIUM_ID, mediumId);
        // CUID is the user ID that startService stored.
        params.put(GCIConstant.CUID, CheckinHelper.getPreference(appContext, GCIConstant.USER_ID));
        params.put(GCIConstant.CHECKIN_TOKEN, CheckinHelper.createCheckinToken(appContext, mediumId));
        params.put(GCIConstant.ONETIME_TOKEN, param.onetimeToken);
        params.put(GCIConstant.SHOP_ID, param.shopId);
        params.put(GCIConstant.BEACON_ID, param.beaconId);
        params.put(GCIConstant.BEACON_NOTIFY_TIME, param.beaconNotifyTime);
        params.put(GCIConstant.MID, param.mid);

        // On the thread-pool executor this request can run alongside other AsyncTasks rather than
        // queue on the serial default executor.
        new ApiRequestTask(appContext, GCIApiUrl.getCheckinApiUrl(appContext), params,
                new CheckinHandler(appContext, checkinDataSet, callback))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * チェックインAPIの応答をCallbackへ渡す
     */
    static class CheckinHandler extends ApiRequestTask.ApiResponseHandler {
        public Context context;
        public CheckinDataSet checkinDataSet;
        public Callback callback;

        CheckinHandler(Context context, CheckinDataSet checkinDataSet, Callback callback) {
            this.context = context;
            this.checkinDataSet = checkinDataSet;
            this.callback = callback;
        }

        @Override
        public void onPostCompleted(JSONObject response) {
            // ApiError decides from the response body whether it is an error. An error response is
            // routed like a failed post, to onFailure.
            ApiError error = new ApiError(response);
            if (error.isError()) {
                onOtherFailed(response);
                return;
            }
            // 使ったチェックイン権利は削除する
            removeCheckinDataSet(context, checkinDataSet);
            // hasCoupon is true only when the coupon field is exactly 1. Missing fields give a
            // checkin ID of 0 and false.
            callback.onSuccess(response.optInt(GCIConstant.CHECKIN_ID, 0), response.optInt(GCIConstant.HAS_COUPON, 0) == 1);
        }

        @Override
        public void onPostFailed(JSONObject response) {
            // Failed posts and error responses both end in onFailure with ApiError's message, and
            // the check-in right is not removed.
            onOtherFailed(response);
        }

        @Override
        public void onOtherFailed(JSONObject response) {
            callback.onFailure(new ApiError(response).message());
        }
    }
}
