package jp.co.evvetro.ppsdk_core.user_information_disclosure.entity

import java.io.Serializable

/**
 * 利用者情報の開示データ
 */
class PP3CUserInformationDisclosureEntity : Serializable {
    /** ステータスコード */
    var statusCode: Int? = null
    /** タイトル */
    var title: String? = null
    /** 説明文 */
    var content: String? = null
    /** 画像URL */
    var imageUrl: String? = null
    /** 補足 */
    var supplement: String? = null
    /** リンク */
    var link: String? = null
    /** リンク文字列 */
    var linkText: String? = null
}
