package jp.co.evvetro.ppsdk_core

import android.app.Activity
import jp.co.evvetro.ppsdk_core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk_core.user_information_disclosure.PP3CUserInformationDisclosureManager

/**
 * PP3C SDK の窓口
 */
object PP3CSDKManager {

    /**
     * 利用者情報の開示画面を表示し、画面が閉じられたら callback を呼ぶ
     *
     * params is part of the call's signature; no screen reads it.
     */
    @JvmStatic
    fun showUserInformationDisclosure(
        activity: Activity,
        type: PP3CUserInformationDisclosureType,
        params: HashMap<String, String>,
        callback: () -> Unit
    ) {
        PP3CUserInformationDisclosureManager.show(activity, type, callback)
    }
}
