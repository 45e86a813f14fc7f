package jp.co.evvetro.ppsdk_core.consts

/**
 * 利用者情報の開示画面の表示種別
 */
enum class PP3CUserInformationDisclosureType {
    /** WebView表示 */
    WebView,
    /** ダイアログ表示 */
    Dialog,
    /** 下半分表示 */
    LowerHalf
}
