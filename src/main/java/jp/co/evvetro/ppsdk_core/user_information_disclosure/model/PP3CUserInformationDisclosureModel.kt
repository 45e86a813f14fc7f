/*
 * Builds a per-app URL from a SHA-256 hash of "android/" plus the package name, downloads a JSON
 * document from it and turns the result into a PP3CUserInformationDisclosureEntity handed to a
 * callback. The constructor computes the hash and URL once. requestUserInformationDisclosureJson
 * then fetches on the IO dispatcher, parses with parseJsonData on the Default dispatcher, and
 * calls back on the main thread. A missing, malformed or rejected response is replaced by the
 * fixed entity from createErrorData. Networking goes through the injected request object, which
 * the class also exposes through its own PP3CRequestInterface methods.
 */
package jp.co.evvetro.ppsdk_core.user_information_disclosure.model

import android.content.Context
import android.text.TextUtils
import java.net.HttpURLConnection
import jp.co.evvetro.ppsdk_core.consts.PP3CConst
import jp.co.evvetro.ppsdk_core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk_core.debug.PP3CLog
import jp.co.evvetro.ppsdk_core.network.request.PP3CRequestInterface
import jp.co.evvetro.ppsdk_core.network.request.PP3CUserInformationDisclosureRequest
import jp.co.evvetro.ppsdk_core.user_information_disclosure.entity.PP3CUserInformationDisclosureEntity
import jp.co.evvetro.ppsdk_core.util.PP3CHashUtil
import jp.co.evvetro.ppsdk_core.util.PP3CJsonUtil
import jp.co.evvetro.ppsdk_core.util.PP3CUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The request parameter defaults to PP3CUserInformationDisclosureRequest; passing another
 * PP3CRequestInterface changes where requestWithURL and closeConnect go, since both only forward
 * to it.
 */
class PP3CUserInformationDisclosureModel(
    private var context: Context,
    private var type: PP3CUserInformationDisclosureType,
    private val request: PP3CRequestInterface =
        PP3CUserInformationDisclosureRequest()
) : PP3CRequestInterface {

    companion object {
        private const val JSON_KEY_DATA = "data"
        private const val JSON_KEY_DATA_TITLE = "title"
        private const val JSON_KEY_DATA_CONTENT = "content"
        private const val JSON_KEY_DATA_IMAGE_URL = "image_url"
        private const val JSON_KEY_DATA_SUPPLEMENT = "supplement"
        private const val JSON_KEY_DATA_LINK = "link"
        private const val JSON_KEY_DATA_LINK_TEXT = "link_text"

        private const val JSON_KEY_STATUS_CODE = "status_code"
        /**
         * parseJsonData accepts a response only when status_code equals this value; any other code
         * returns the error entity.
         */
        private const val JSON_VALUE_STATUS_CODE = 2000
        /**
         * Fallback title and message that createErrorData writes into the entity when no usable
         * data is available.
         */
        private const val JSON_DATA_ERROR_TITLE =
            "エラー"
        private const val JSON_DATA_ERROR_MESSAGE =
            "現在のネットワークは接続できません。\nしばらく経ってから、もう一度接続を試してください。"
    }


    /**
     * Assigned in init, so it is set once construction finishes; the JSON request appends
     * "/data.json.gz" to whatever value it holds at call time.
     */
    lateinit var urlPath: String


    private val sha256HashString: String

    /**
     * The hash must be assigned before createUserInformationDisclosurePath runs, because that
     * method reads sha256HashString to build urlPath.
     */
    init {
        PP3CLog.d("[PP3CUserInformationDisclosureModel] 初期化")

        // アプリID取得
        val appId = PP3CUtil.getPackageName(this@PP3CUserInformationDisclosureModel.context)

        // ハッシュ値作成
        sha256HashString = PP3CHashUtil.hashSha256("android/$appId")

        createUserInformationDisclosurePath()
    }


    /**
     * URLを作成
     */
    private fun createUserInformationDisclosurePath() {
        urlPath = StringBuilder()
            .append("https://")
            .append(PP3CConst.userInformationDisclosureDomain)
            .append("/ppsdk3/")
            .append(sha256HashString)
            .toString()
        PP3CLog.d("[PP3CUserInformationDisclosureModel] urlPath: $urlPath")
    }


    fun requestUserInformationDisclosureJson(callback: (PP3CUserInformationDisclosureEntity) -> Unit) {
        PP3CLog.d("[PP3CUserInformationDisclosureModel] Json取得・パース")

        // In WebView mode the method returns without calling the callback at all, so callers
        // waiting on it receive nothing.
        if (type == PP3CUserInformationDisclosureType.WebView) {
            PP3CLog.d("[PP3CUserInformationDisclosureModel] WebView表示ではJson取得は行わない.")
            return
        }

        // Each call starts a new coroutine on the main dispatcher, so the callback below runs on
        // the main thread; nothing here keeps a handle to cancel it.
        CoroutineScope(Dispatchers.Main).launch {
            var data_entity: PP3CUserInformationDisclosureEntity? = null
            var jsonData: String? = null

            // requestWithURL blocks on network I/O, hence the IO dispatcher; a null result leaves
            // jsonData null and skips parsing.
            withContext(Dispatchers.IO) {
                //URL作成
                val url = StringBuilder(urlPath)
                    .append("/data.json.gz")
                    .toString()
                PP3CLog.d("[PP3CUserInformationDisclosureModel] Json url : $url")

                //Jsonデータ取得
                jsonData = requestWithURL(url)
            }

            withContext(Dispatchers.Default) {
                // Jsonデータパース
                jsonData?.let {
                    parseJsonData(it)?.let { entity ->
                        data_entity = entity
                    }
                }
            }

            // 個人情報提供Jsonデータ取得
            val result = data_entity ?: createErrorData()
            // result falls back to createErrorData when the fetch returned null, so the callback
            // always receives a non-null entity.
            callback(result)

        }
    }


    /**
     * Jsonデータパース
     */
    fun parseJsonData(
        jsonStr: String
    ): PP3CUserInformationDisclosureEntity? {

        PP3CLog.d("[PP3CUserInformationDisclosureModel][parseJsonData] パース文字列: $jsonStr")

        // 取得データ加工失敗時 || 取得データ無し
        if (TextUtils.isEmpty(jsonStr)) {
            PP3CLog.d("[PP3CUserInformationDisclosureModel][parseJsonData] 取得データが空.")

            // Empty input returns the error entity rather than null; with the other branches,
            // parseJsonData never actually returns null.
            return createErrorData()
        }

        val dataEntity =
            PP3CUserInformationDisclosureEntity()

        // A missing "data" object makes getJSONObject throw, which lands in the catch below and
        // returns the error entity, just like malformed JSON.
        try {
            // パース実行
            val jsonObject 	= JSONObject(jsonStr)

            // ステータスコード
            dataEntity.statusCode = PP3CJsonUtil.getJsonInt(jsonObject, JSON_KEY_STATUS_CODE)
            // Example: a status_code of 2000 continues parsing, while 4000, or a null from
            // getJsonInt, returns the error entity.
            if (dataEntity.statusCode == null ||
                JSON_VALUE_STATUS_CODE != dataEntity.statusCode
            ) {
                PP3CLog.d("[PP3CUserInformationDisclosureModel][parseJsonData] ステータスコードが2000以外 : ${dataEntity.statusCode}")

                return createErrorData()
            }

            // データオブジェクト
            jsonObject.getJSONObject(JSON_KEY_DATA)?.let { dataObj ->
                dataEntity.title = PP3CJsonUtil.getJsonString(dataObj,
                    JSON_KEY_DATA_TITLE
                )
                dataEntity.content = PP3CJsonUtil.getJsonString(dataObj,
                    JSON_KEY_DATA_CONTENT
                )
                // content is the only required field in the data object; title, imageUrl,
                // supplement, link and linkText may stay null.
                if (dataEntity.content == null){
                    PP3CLog.d("[PP3CUserInformationDisclosureModel][parseJsonData] 説明文がnull : ${dataEntity.content}")

                    return createErrorData()
                }

                dataEntity.imageUrl = PP3CJsonUtil.getJsonString(dataObj,
                    JSON_KEY_DATA_IMAGE_URL
                )
                dataEntity.supplement = PP3CJsonUtil.getJsonString(dataObj,
                    JSON_KEY_DATA_SUPPLEMENT
                )
                dataEntity.link = PP3CJsonUtil.getJsonString(dataObj,
                    JSON_KEY_DATA_LINK
                )
                dataEntity.linkText = PP3CJsonUtil.getJsonString(dataObj,
                    JSON_KEY_DATA_LINK_TEXT
                )
            }

        } catch (e: Exception) {
            PP3CLog.e("[PP3CUserInformationDisclosureModel][parseJsonData] parse error: ${e.message}.", e)

            // Any exception discards the partly filled dataEntity, so callers never see
            // half-parsed data.
            return createErrorData()
        }

        return dataEntity
    }




    /**
     * 取得データが無い場合にダミーのエラーデータを表示
     */
    fun createErrorData(): PP3CUserInformationDisclosureEntity {

        // 変数初期化
        val dataEntity =
            PP3CUserInformationDisclosureEntity()
        // Only title and content are set; the remaining fields keep whatever defaults the entity
        // constructor gives.
        dataEntity.title = JSON_DATA_ERROR_TITLE
        dataEntity.content = JSON_DATA_ERROR_MESSAGE
        return dataEntity
    }


    /**
     * URLのコネクションクローズ
     */
    override fun closeConnect(
        connection: HttpURLConnection
    ) {
        // リクエストインターフェースのメソッド呼び出し
        request.closeConnect(connection)
    }


    /**
     * サーバーからデータ取得
     */
    override fun requestWithURL(url: String) : String? {
        // リクエストインターフェースのメソッド呼び出し
        return request.requestWithURL(url)
    }
}
