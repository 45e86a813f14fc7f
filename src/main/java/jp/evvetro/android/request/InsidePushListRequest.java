/*
 * Fetches the in-app push condition list for one push id from S3. fetchInsidePushList builds the
 * object url in prepare and signs it through execute only when S3 authentication is in use. It
 * then sends the request with no body. When the JSON status_code is 2000, the "tags" and "data"
 * fields become a RequestParams through GeofenceChecker. Failures end in null; null-pointer and
 * other unexpected exceptions are reported through EventSender.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.data.entity.GeoArea;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.network.NetworkParamsEditor;
import jp.evvetro.android.model.RequestParams;
import jp.evvetro.android.network.json.JsonMapper;
import jp.evvetro.android.util.GeofenceChecker;
import jp.evvetro.android.util.SdkFlags;

import org.json.JSONException;
import org.json.JSONObject;

public final class InsidePushListRequest extends ApiRequest {

    /**
     * Push id placed in the S3 path and copied to the result's label.
     */
    private String pushId;

    public InsidePushListRequest(Context context, String pushId) {
        super(context);
        this.pushId = pushId;
    }

    @Override
    protected final void buildBody() {
        // このリクエストはbodyを持たない
    }

    @Override
    protected final void prepare() {
        // Without an app key url is left as it was, and fetchInsidePushList still sends the
        // request.
        if (this.appKey == null) {
            return;
        }
        String appKey = this.appKey;
        String pushId = this.pushId;
        String uuid = this.deviceId;
        String s3Host = NetworkParamsEditor.getS3Host();
        this.url = "https://" + s3Host + ".s3.amazonaws.com/" +
                "manager_v2_push/app_key/" + appKey +"/inside_push/" + pushId + "/inside_condition_list.json.gz" +
                "?uuid=" + uuid;
    }

    @Override
    protected final void execute() {
        // 認証ヘッダ作成
        this.addSignedHeaders(this.url, this.deviceId);
    }

    /**
     * アプリ内PUSHリクエスト送信
     * @return リクエスト結果
     */
    public final RequestParams fetchInsidePushList(){

    	RequestParams params = null;

        try {
            // prepare runs before the token check so url is ready for signing; execute adds signed
            // headers only in the S3-auth branch, otherwise this.headers go out unchanged.
            this.prepare();
            if (SdkFlags.isDisuseS3Auth(this.appContext) == false) {
                if (!this.hasValidCredentials()) {
                    TokenRequest tokenRequest = new TokenRequest(this.appContext);
                    if (!tokenRequest.authenticate()) {
                        return params;
                    }
                }
                this.execute();
            }
            // This local map holds the flattened response fields and is separate from
            // this.headers, which are sent with the request.
            HashMap<String, String> headers = new HashMap<String, String>();
            String respString = this.awsSigner.request(this.headers, null, this.url, null);

            if (!TextUtils.isEmpty(respString)) {
                headers = JsonMapper.toMap(new JSONObject(respString));
            }

            int statusCode = 0;
            if (!TextUtils.isEmpty(headers.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(headers.get("status_code"));
                } catch (NumberFormatException e) {
                }
            }
            // Only status 2000 gives a result; a non-numeric code counts as 0 and leaves params
            // null.
            if (2000 == statusCode) {
            	params = toInsidePushList(headers);
            }

        } catch (ParseException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("ParseException");
            sb.append(e.getMessage());
        } catch (JSONException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("JSONException");
            sb.append(e.getMessage());
        } catch (NullPointerException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("NullPointerException");
            sb.append(e.getMessage());

            EventSender.reportMessage(this.appContext, ExceptionWrapper.wrap(e));
        } catch (Exception e) {
            EventSender.reportMessage(this.appContext, ExceptionWrapper.wrap(e));
        }
        return params;
    }

    /**
     * RequestParamsの作成
     * @param headers JsonMapperで加工したアプリ内PUSHのレスポンス
     * @return アプリ内PUSHリクエストparams
     */
    private RequestParams toInsidePushList(HashMap<String, String> headers) {

    	RequestParams params = null;

    	try {
    		// Tags are parsed first because parseGeoAreas takes them as input; any exception in
    		// this block makes the method return null.
    		HashMap<String, String> tags = GeofenceChecker.parseTags(headers.get("tags"));
            List<GeoArea> body = GeofenceChecker.parseGeoAreas(headers.get("data"), tags);

            params = new RequestParams();
            params.label = this.pushId;
            params.value = headers.get("created");
            params.entries = body;
    	} catch (Exception e) {
    		StringBuilder sb = new StringBuilder();
            sb.append("[PPInsidePushListRequest][getInsidePushListData] : " + e.getMessage());
    	}

    return params;
    }

}
