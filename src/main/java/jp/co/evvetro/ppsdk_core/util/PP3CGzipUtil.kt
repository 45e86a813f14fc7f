/*
 * Decompresses a GZIP stream and returns its content as a single string decoded as UTF-8.
 */
package jp.co.evvetro.ppsdk_core.util

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream

/**
 * GZIP解凍
 */
internal object PP3CGzipUtil {
    private const val CHARSET_UTF_8 = "utf-8"

    /**
     * GZIP解凍
     */
    fun unzipData(inputStream: InputStream): String {
        // The constructor reads the GZIP header at once, so input that is not GZIP throws an
        // IOException to the caller here.
        val gzip = GZIPInputStream(inputStream)
        var line: String?
        val bufferStringLine = StringBuffer()
        val reader = BufferedReader(InputStreamReader(gzip, CHARSET_UTF_8))
        // Closing the reader also closes the GZIP stream and the caller's inputStream.
        reader.use {
            // readLine strips line terminators, so lines are joined with no separator; for example
            // "a\nb" comes back as "ab".
            while (reader.readLine().also { line = it } != null) {
                bufferStringLine.append(line)
            }
        }
        return bufferStringLine.toString()
    }
}
