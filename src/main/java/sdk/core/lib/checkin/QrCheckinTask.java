package sdk.core.lib.checkin;

import sdk.core.internal.data.model.ApiError;
import sdk.core.lib.common.ApiRequestTask;
import sdk.core.lib.common.CheckinHelper;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import jp.selneza.gci_sdk.checkin.CheckinDataSet;
import jp.selneza.gci_sdk.checkin.GCI;
import jp.selneza.gci_sdk.checkin.GCIApiUrl;
import jp.selneza.gci_sdk.checkin.GCIConstant;
import jp.selneza.gci_sdk.checkin.GCIException;

/**
 * QRコードチェックインタスク（店舗コードと位置をQRコードチェックインAPIへ送る）
 */
public class QrCheckinTask extends ApiRequestTask {

    public QrCheckinTask(Context context, QrCheckinParam param, GCI.QRCodeCheckinCallback callback) throws GCIException {
        super(context, GCIApiUrl.getQrCheckinApiUrl(context), params(context, param), new Handler(callback));
    }

    static Map<String, String> params(Context context, QrCheckinParam param) throws GCIException {
        Map<String, String> params = new HashMap<String, String>();
        params.put(GCIConstant.MEDIUM_ID, param.mediumId);
        params.put(GCIConstant.CUID, param.userId);
        params.put(GCIConstant.CHECKIN_TOKEN, CheckinHelper.createCheckinToken(context, param.mediumId));
        params.put(GCIConstant.QR_SHOP_CODE, param.shopId);
        params.put(GCIConstant.LAT, Double.toString(param.latitude));
        params.put(GCIConstant.LON, Double.toString(param.longitude));
        return params;
    }

    static class Handler extends ApiResponseHandler {
        public GCI.QRCodeCheckinCallback callback;

        Handler(GCI.QRCodeCheckinCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPostCompleted(JSONObject response) {
            if (new ApiError(response).isError()) {
                onOtherFailed(response);
                return;
            }
            callback.onSuccess(new CheckinDataSet(response.toString()));
        }

        @Override
        public void onPostFailed(JSONObject response) {
            onOtherFailed(response);
        }

        @Override
        public void onOtherFailed(JSONObject response) {
            callback.onFailure(new ApiError(response).message());
        }
    }
}
