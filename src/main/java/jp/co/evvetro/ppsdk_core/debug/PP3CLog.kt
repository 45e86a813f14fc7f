/*
 * Writes debug and error messages to the Android log under the single tag PP3C, with an optional
 * throwable.
 */
package jp.co.evvetro.ppsdk_core.debug

import android.util.Log

/**
 * ログ出力
 */
internal object PP3CLog {
    private const val TAG = "PP3C"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
