/*
 * Downloads a GZIP-compressed response with a plain GET and returns the body unzipped as a string,
 * or null on any failure.
 */
package jp.co.evvetro.ppsdk_core.network.request

import java.net.HttpURLConnection
import java.net.URL
import jp.co.evvetro.ppsdk_core.debug.PP3CLog
import jp.co.evvetro.ppsdk_core.util.PP3CGzipUtil
import jp.co.evvetro.ppsdk_core.util.PP3CNetworkUtil

/**
 * 利用者情報の開示データ(GZIP圧縮したJSON)の取得
 */
class PP3CUserInformationDisclosureRequest : PP3CRequestInterface {

    companion object {
        private const val TIMEOUT_MILLIS = 10000
    }

    /**
     * URLのコネクションクローズ
     */
    override fun closeConnect(connection: HttpURLConnection) {
        connection.disconnect()
    }

    /**
     * サーバーからデータ取得 (失敗時はnull)
     */
    override fun requestWithURL(url: String): String? {
        var connection: HttpURLConnection? = null
        try {
            // openConnection does no network I/O; the request goes out when responseCode is read
            // below.
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            PP3CNetworkUtil.setUserAgentHeader(connection)
            val statusCode = connection.responseCode
            // Any status other than 200 returns null without reading the body, and the finally
            // block still disconnects.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                PP3CLog.e("[PP3CUserInformationDisclosureRequest][requestWithURL] statusCode : $statusCode")
                return null
            }
            // use closes the stream after unzipping, before finally disconnects.
            return connection.inputStream.use { PP3CGzipUtil.unzipData(it) }
        } catch (e: Exception) {
            // Exceptions from connecting, from the 10-second connect or read timeouts, or from
            // unzipping are logged and turned into null.
            PP3CLog.e("[PP3CUserInformationDisclosureRequest][requestWithURL] error: ${e.message}", e)
            return null
        } finally {
            connection?.let { closeConnect(it) }
        }
    }
}
