package jp.co.evvetro.ppsdk_core.network.request

import java.net.HttpURLConnection

/**
 * リクエストインターフェース
 */
interface PP3CRequestInterface {
    /**
     * URLのコネクションクローズ
     */
    fun closeConnect(connection: HttpURLConnection)

    /**
     * サーバーからデータ取得
     */
    fun requestWithURL(url: String): String?
}
