package jp.co.evvetro.ppsdk_core.consts

/**
 * 定数
 */
internal object PP3CConst {
    // The real domain is not in the source tree: a placeholder host, served by the stand-in (stubs/).
    /** 利用者情報の開示のドメイン */
    const val userInformationDisclosureDomain = "disclosure.example"
}
