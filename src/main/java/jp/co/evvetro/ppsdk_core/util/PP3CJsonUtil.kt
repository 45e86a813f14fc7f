/*
 * Reads optional string and int values from a JSONObject, returning null or -1 for a key that is
 * missing or holds JSON null.
 */
package jp.co.evvetro.ppsdk_core.util

import jp.co.evvetro.ppsdk_core.debug.PP3CLog
import org.json.JSONObject

/**
 * JSON操作
 */
internal object PP3CJsonUtil {

    /**
     * JSONから文字列を取得
     */
    fun getJsonString(json: JSONObject, key: String): String? {
        return if (!json.isNull(key) && json.has(key)) {
            json.getString(key)
        } else {
            PP3CLog.d("[PP3CJsonUtil][getJsonString] $key is null.")
            null
        }
    }

    /**
     * JSONから数値を取得
     */
    fun getJsonInt(json: JSONObject, key: String): Int {
        // getInt still throws JSONException when the value cannot be read as a number, and a
        // stored -1 looks the same as the missing case.
        return if (!json.isNull(key) && json.has(key)) {
            json.getInt(key)
        } else {
            PP3CLog.d("[PP3CJsonUtil][getJsonInt] $key is null.")
            -1
        }
    }

}
