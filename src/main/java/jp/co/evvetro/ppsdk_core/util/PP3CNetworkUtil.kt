/*
 * Copies the JVM's http.agent system property onto an HttpURLConnection as its User-Agent request
 * header. setUserAgentHeader has to run before the connection is opened, because
 * setRequestProperty throws IllegalStateException once connected. That exception and any other is
 * caught and only logged, so the request proceeds with whatever User-Agent it already had.
 */
package jp.co.evvetro.ppsdk_core.util

import java.net.HttpURLConnection
import jp.co.evvetro.ppsdk_core.debug.PP3CLog

/**
 * ネットワーク共通処理
 */
internal object PP3CNetworkUtil {
    /**
     * UserAgent設定
     */
    fun setUserAgentHeader(connect : HttpURLConnection) {
        try {
            val userAgent = System.getProperty(SYSTEM_PROPERTY_HTTP_AGENT)
            PP3CLog.d("[PP3CNetworkUtil][setUserAgentHeader] Default UserAgent : $userAgent")
            // An absent or empty property leaves the header untouched instead of sending a blank
            // value.
            if (!userAgent.isNullOrEmpty()) {
                // 現在のUserAgentを設定
                connect.setRequestProperty(
                    HEADER_USER_AGENT,
                    userAgent
                )
            } else {
                PP3CLog.d("[PP3CNetworkUtil][setUserAgentHeader] UserAgent is null.")
            }
        } catch (e: Exception) {
            PP3CLog.e("[PP3CNetworkUtil][setUserAgentHeader] : ${e.message}",e)
        }

    }

    // ****************************************************************************************
    // ヘッダー関連定数
    // ****************************************************************************************
    private const val HEADER_USER_AGENT = "User-Agent"

    // ****************************************************************************************
    // UserAgent関連定数
    // ****************************************************************************************
    private const val SYSTEM_PROPERTY_HTTP_AGENT = "http.agent"
}
