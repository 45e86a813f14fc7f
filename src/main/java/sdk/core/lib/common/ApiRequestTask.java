package sdk.core.lib.common;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jp.selneza.gci_sdk.checkin.GCIGlobalVariable;

/**
 * チェックインAPI通信タスク
 * パラメータがあればフォーム形式でPOST、なければGETし、JSONの応答をハンドラへ渡す。
 */
public class ApiRequestTask extends AsyncTask<Void, Void, JSONObject> {

    /** API応答ハンドラ */
    public abstract static class ApiResponseHandler {
        /** HTTP 200 */
        public abstract void onPostCompleted(JSONObject response);
        /** HTTP 200 以外 */
        public abstract void onPostFailed(JSONObject response);
        /** 通信エラー、JSON以外の応答 */
        public abstract void onOtherFailed(JSONObject response);
    }

    public Context context;
    public String url;
    public Map<String, String> params;
    public ApiResponseHandler handler;
    public int statusCode = -1;

    public ApiRequestTask(Context context, String url, Map<String, String> params, ApiResponseHandler handler) {
        this.context = context;
        this.url = url;
        this.params = params;
        this.handler = handler;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("X-GCI-SDK-Version", "A/" + GCIGlobalVariable.getSdkVersion());
            if (params != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            statusCode = connection.getResponseCode();
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                }
            }
            return new JSONObject(data.toString("UTF-8"));
        } catch (Exception e) {
            statusCode = -1;
            return error(String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        if (handler == null) {
            return;
        }
        if (statusCode == HttpURLConnection.HTTP_OK) {
            handler.onPostCompleted(response);
        } else if (statusCode > 0) {
            handler.onPostFailed(response);
        } else {
            handler.onOtherFailed(response);
        }
    }

    /** エラー応答と同じ形の JSON */
    public static JSONObject error(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", "error");
            json.put("error", message);
        } catch (JSONException ignore) {
        }
        return json;
    }
}
