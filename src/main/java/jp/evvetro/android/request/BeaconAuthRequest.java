/*
 * Turns a received beacon packet into an authentication call. A fixed 20-byte window of the packet
 * is Base64-encoded into encryptedPacket, and buildBody places it in a JSON body with app and
 * device identifiers. fetchBeaconInfo sends that body synchronously through awsSigner, getting a
 * token first when S3 authentication is in use, then hands the reply to parseBeaconInfo.
 * parseBeaconInfo merges the returned dates into the beacon data already stored for the product
 * number. sendBeaconAuth builds the same fields but passes them to FcmManager with a request id
 * instead of waiting for a reply.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;

import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.util.HexUtil;
import jp.evvetro.android.data.model.BeaconArea;
import jp.evvetro.android.store.BeaconDataStore;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.network.NetworkParamsEditor;
import jp.evvetro.android.network.json.JsonMapper;
import jp.evvetro.android.tasks.FcmManager;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.util.SdkFlags;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a 20-byte slice of a received beacon packet for authentication, either directly or through
 * FcmManager.
 */
public final class BeaconAuthRequest extends ApiRequest {

	/**
	 * Base64 text of the 20 packet bytes, written by fetchBeaconInfo or sendBeaconAuth; buildBody
	 * reads it as "encrypted_packet", so it must be set before buildBody runs.
	 */
	private String encryptedPacket = null;

	public BeaconAuthRequest(Context context) {
		super(context);
	}

	@Override
	protected final void buildBody() {
        // Any failure while building the JSON is swallowed, so no body is added for this call.
        try {

            JSONObject dict = new JSONObject();
            dict.put("os", "android");
            dict.put("app", PackageUtil.getPackageNameOrSandbox(this.appContext));
            dict.put("app_key", this.appKey);
            dict.put("uuid", ApiKeyHolder.getInstance(this.appContext).getUuid());
            dict.put("encrypted_packet", this.encryptedPacket);

            String jsonString = dict.toString();

            this.bodies.add(jsonString);
        } catch (Exception _err) {
            _err.getMessage();
            _err.fillInStackTrace();
        }
	}

	@Override
	protected final void prepare() {
		// Without an app key the url is left as it was, and fetchBeaconInfo still goes on to build
		// and send.
		if (this.appKey == null) {
			return;
		}

        this.url = NetworkParamsEditor.getApiBaseUrl("ppbeaconauth");
	}

	@Override
	protected final void execute() {
	}

    /**
     * BeaconAuthリクエスト送信
     */
    public final BeaconArea fetchBeaconInfo(final byte[] bytes) {

        BeaconArea beacon = null;

		// Copies bytes 11 through 30, so the input must be at least 31 bytes long; a shorter array
		// throws ArrayIndexOutOfBoundsException here, outside any try, to the caller.
		byte[] enc_packet = new byte[20];

		for (int idx = 0; idx < 20; idx++) {
			enc_packet[idx] = bytes[11 + idx];
		}

		StringBuilder sb = new StringBuilder();
		sb.append("[PPPPBeaconAuthRequest][startApiRequest] before base64Encrypt length:");
		sb.append(20);
		sb.append(" data:");
		sb.append(HexUtil.toHex(enc_packet));
		// NO_WRAP keeps the text on one line with no newline; 20 bytes become 28 characters (six
		// full 3-byte groups plus 2 bytes, padded with one '=').
		this.encryptedPacket = Base64.encodeToString(enc_packet, Base64.NO_WRAP);

        // A token is fetched only when S3 authentication is in use and the current credentials are
        // not valid; a failed token request returns null before anything is sent.
        if (SdkFlags.isDisuseS3Auth(this.appContext) == false) {
            if (!this.hasValidCredentials()) {
                TokenRequest tokenRequest = new TokenRequest(this.appContext);
                if (!tokenRequest.authenticate()) {
                    return null;
                }
            }
        }

		// prepare must run first so url is set before the body carrying encryptedPacket is added.
		this.prepare();
		this.buildBody();

        try {
            // A failure in the request or in parsing is reported through EventSender, and the
            // method returns null.
            String respString = this.awsSigner.request(null, this.bodies, this.url, null);
            beacon = parseBeaconInfo(respString);

        } catch (Exception e) {
            EventSender.reportMessage(this.appContext, ExceptionWrapper.wrap(e));
        }

        return beacon;
    }

    /**
     * Yields a beacon only when status_code parses to exactly 2000; an empty response, a
     * non-numeric code (treated as 0) or any other code gives null.
     */
    public static BeaconArea parseBeaconInfo(String respString) {

        BeaconArea beacon = null;
        try {
            HashMap<String,String> headers = new HashMap<String, String>();
            JSONObject jsonObject = null;

            if (!TextUtils.isEmpty(respString)) {
            	jsonObject = new JSONObject(respString);
            	headers = JsonMapper.toMap(jsonObject);
            }

            int statusCode = 0;
            if (!TextUtils.isEmpty(headers.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(headers.get("status_code"));
                } catch (NumberFormatException e) {
                }
            }

            if (2000 == statusCode) {
        		if (jsonObject != null) {
        			// beacon is assigned before the five getString calls, so if one of those keys
        			// is missing, the JSONException catch returns this partly filled object rather
        			// than null.
        			beacon = new BeaconArea();
        			beacon.productNo = jsonObject.getString("product_no");
        			beacon.beaconKey = jsonObject.getString("beaconkey");
        			beacon.hashKey = jsonObject.getString("hashkey");
        			beacon.beaconDate = jsonObject.getString("beacon_date");
        			beacon.serverDate = jsonObject.getString("server_date");

        			// 保存済みのビーコン情報に受信した日時を反映して返す
        			BeaconArea storedBeacon = BeaconDataStore.loadBeaconData(appContext, beacon.productNo);
        			// If nothing is stored for the returned product_no, the result is null even on
        			// status 2000; otherwise the stored object comes back with only its two date
        			// fields replaced.
        			if (storedBeacon == null) {
        				return null;
        			}
        			BeaconDataStore.hasBeaconData(appContext, beacon);
                    storedBeacon.beaconDate = beacon.beaconDate;
                    storedBeacon.serverDate = beacon.serverDate;
                    return storedBeacon;
        		}
            }
         } catch (JSONException e) {
         	// JSONException
         } catch (NullPointerException e) {
         	// NullPointerException
             EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
         } catch (Exception e) {
             EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
         }

         return beacon;
    }

	/**
	 * beacon認証をタスク経由で送信する.
	 */
    public final void sendBeaconAuth(byte[] bytes, int requestId) {

		// This extracts the packet the same way as fetchBeaconInfo, but queues the body through
		// FcmManager with requestId. Exceptions after the extraction are swallowed.
		byte[] enc_packet = new byte[20];

		for (int idx = 0; idx < 20; idx++) {
			enc_packet[idx] = bytes[11 + idx];
		}

		StringBuilder sb = new StringBuilder();
		sb.append("[PPPPBeaconAuthRequest][FCM] before base64Encrypt length:");
		sb.append(20);
		sb.append(" data:");
		sb.append(HexUtil.toHex(enc_packet));
		this.encryptedPacket = Base64.encodeToString(enc_packet, Base64.NO_WRAP);

        try {
			JSONObject dict = new JSONObject();
			// On a new object with distinct keys, accumulate stores plain values, so this dict has
			// the same five fields as buildBody's body.
			dict.accumulate("os", "android");
			dict.accumulate("app", PackageUtil.getPackageNameOrSandbox(this.appContext));
			dict.accumulate("app_key", this.appKey);
			dict.accumulate("uuid", ApiKeyHolder.getInstance(this.appContext).getUuid());
			dict.accumulate("encrypted_packet", this.encryptedPacket);

	        FcmManager managerTasks = FcmManager.getInstance(this.appContext);
	        managerTasks.sendBeaconAuthRequest(dict, requestId);
        } catch (Exception e) {
        }
    }
}
