/*
 * Small context helpers that return the app's package name and tell whether the current
 * configuration is in night mode.
 */
package jp.co.evvetro.ppsdk_core.util

import android.content.Context
import android.content.res.Configuration

/**
 * 共通処理
 */
internal object PP3CUtil {

    /**
     * パッケージ名取得
     */
    fun getPackageName(context: Context): String {
        return context.packageName
    }

    /**
     * ダークモード判定
     */
    fun isDarkMode(context: Context): Boolean {
        // Masking keeps only the night bits, so NIGHT_NO and UNDEFINED both give false.
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode == Configuration.UI_MODE_NIGHT_YES
    }
}
