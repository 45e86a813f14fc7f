package sdk.core.lib.checkin;

import sdk.core.internal.data.model.ApiError;
import sdk.core.lib.common.ApiRequestTask;
import sdk.core.lib.common.CheckinHelper;
import sdk.internal.core.database.NfcDbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.selneza.gci_sdk.checkin.CheckinDataSet;
import jp.selneza.gci_sdk.checkin.GCI;
import jp.selneza.gci_sdk.checkin.GCIApiUrl;
import jp.selneza.gci_sdk.checkin.GCIConstant;
import jp.selneza.gci_sdk.checkin.GCIException;

/**
 * NFCチェックインタスク（店舗コードとタグIDをNFCチェックインAPIへ送る）
 */
public class NfcCheckinTask extends ApiRequestTask {

    public NfcCheckinTask(Context context, NfcCheckinParam param, GCI.NfcCheckinCallback callback) throws GCIException {
        super(context, GCIApiUrl.getNfcCheckinApiUrl(context), params(context, param), new Handler(context, param, callback));
    }

    static Map<String, String> params(Context context, NfcCheckinParam param) throws GCIException {
        Map<String, String> params = new HashMap<String, String>();
        params.put(GCIConstant.MEDIUM_ID, param.mediumId);
        params.put(GCIConstant.CUID, param.userId);
        params.put(GCIConstant.CHECKIN_TOKEN, CheckinHelper.createCheckinToken(context, param.mediumId));
        params.put(GCIConstant.SHOP_ID, param.shopId);
        params.put(GCIConstant.NFC_UUID, param.tagId);
        return params;
    }

    static class Handler extends ApiResponseHandler {
        public Context context;
        public NfcCheckinParam param;
        public GCI.NfcCheckinCallback callback;

        Handler(Context context, NfcCheckinParam param, GCI.NfcCheckinCallback callback) {
            this.context = context;
            this.param = param;
            this.callback = callback;
        }

        @Override
        public void onPostCompleted(JSONObject response) {
            if (new ApiError(response).isError()) {
                onOtherFailed(response);
                return;
            }
            // NFCチェックインログ
            SQLiteOpenHelper helper = NfcDbHelper.create(context);
            ContentValues values = new ContentValues();
            values.put("tag_id", param.tagId);
            values.put("shop_id", param.shopId);
            values.put("created_at", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()));
            helper.getWritableDatabase().insert("nfc", null, values);
            helper.close();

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
