/*
 * Turns a string into its SHA-256 digest written as lowercase hex. hashSha256 wraps hashString,
 * logs both the input and the result, and turns any failure into an empty string.
 */
package jp.co.evvetro.ppsdk_core.util

import java.security.MessageDigest
import jp.co.evvetro.ppsdk_core.debug.PP3CLog

/**
 * ハッシュ処理
 */
internal object PP3CHashUtil {

    // SHA-256方式定数
    private const val ALGORITHM_SHA256: String = "SHA-256"

    /**
     * ハッシュ化(SHA-256)
     */
    fun hashSha256(inputStr: String): String {
        var functionReturn = ""
        try {
            functionReturn = hashString(inputStr, ALGORITHM_SHA256)
            PP3CLog.d("[PP3CHashUtil][hashSha256] ハッシュ元の文字列: $inputStr")
            PP3CLog.d("[PP3CHashUtil][hashSha256] ハッシュ後の文字列: $functionReturn")
        } catch (e: Exception) {
            // On failure the caller gets the initial empty string rather than an exception.
            PP3CLog.e("PP3CHashUtil][hashSha256] ハッシュ化でエラー", e)
        }
        return functionReturn
    }

    /**
     * ハッシュ化(方式)
     */
    private fun hashString(inputStr: String, algorithm: String): String {
        val messageDigest = MessageDigest.getInstance(algorithm)
        // Kotlin's toByteArray with no argument encodes as UTF-8.
        val bytes = messageDigest.digest(inputStr.toByteArray())
        var functionReturn = ""
        for (i in bytes.indices) {
            // %02x pads each byte to two digits, so a 32-byte digest gives 64 characters; a byte
            // of -1 becomes "ff".
            functionReturn += String.format("%02x", bytes[i])
        }
        return functionReturn
    }

}
