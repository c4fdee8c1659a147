/*
 * Reads a file fully into memory in one call; only an IOException is turned into null.
 */
package app.common.util

import java.io.File
import java.io.IOException

object FileUtils {

    /** The whole content of the file at [path], or null when it cannot be read. */
    fun readBytes(path: String): ByteArray? = try {
        File(path).readBytes()
    } catch (e: IOException) {
        null
    }
}
