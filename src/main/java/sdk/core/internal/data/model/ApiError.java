package sdk.core.internal.data.model;

import org.json.JSONObject;

/**
 * API応答のエラー（"result" が "success" 以外）
 */
public class ApiError {
    public final JSONObject response;

    public ApiError(JSONObject response) {
        this.response = response;
    }

    public boolean isError() {
        return response == null || !"success".equals(response.optString("result"));
    }

    public String message() {
        return response == null ? "" : response.optString("error", "");
    }
}
