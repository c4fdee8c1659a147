/*
 * Turns source strings into hex MD5 names. The extension comes from the source's last path segment
 * and is kept only when it is short and alphanumeric. Every alias leads to the same md5 and
 * toFileName.
 */
package app.download

import java.security.MessageDigest

/**
 * File names for cached and saved files: the MD5 (hex) of a source string — a URL, a path or a
 * time stamp — keeping the source's extension, so one URL always maps to the same cache file.
 */
object FileNames {

    @JvmStatic
    fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        // Each of the 16 digest bytes prints as two lowercase hex digits, negative bytes included,
        // giving 32 characters.
        return digest.joinToString("") { String.format("%02x", it) }
    }

    /** The extension (with its dot) of the last path segment, without a query; "" if none. */
    private fun extensionOf(source: String): String {
        // For example, "/a/b.mp3?x=1" is cut to "b.mp3", which yields ".mp3".
        val segment = source.substringBefore('?').substringBefore('#').substringAfterLast('/')
        val dot = segment.lastIndexOf('.')
        // No dot, a leading dot (a name like ".nomedia") or a trailing dot gives no extension.
        if (dot <= 0 || dot == segment.length - 1) return ""
        val ext = segment.substring(dot)
        // ".jpeg" is kept, while ".backup" (seven characters with the dot) and ".tar-gz" are
        // dropped.
        return if (ext.length <= 6 && ext.drop(1).all { it.isLetterOrDigit() }) ext else ""
    }

    @JvmStatic
    fun toFileName(source: String?): String {
        val s = source ?: ""
        return md5(s) + extensionOf(s)
    }

    // Names the callers use for the same mapping.
    @JvmStatic fun uniqueName(source: String?) = toFileName(source)
    @JvmStatic fun generateName(source: String?) = toFileName(source)
    @JvmStatic fun fromUrl(source: String?) = toFileName(source)
    @JvmStatic fun fileNameOf(source: String?) = toFileName(source)
    @JvmStatic fun fileNameFor(source: String?) = toFileName(source)
    @JvmStatic fun make(source: String?) = toFileName(source)
    @JvmStatic fun create(source: String?) = toFileName(source)
    @JvmStatic fun buildName(source: String?) = toFileName(source)
    @JvmStatic fun audioFileName(source: String?) = toFileName(source)

    /** The MD5 alone, without the extension (callers add their own). */
    @JvmStatic fun fileName(source: String?): String = md5(source ?: "")

    /** A password as sent to the server: its MD5 (hex), never the plain text. */
    @JvmStatic
    fun encodePassword(password: String?): String = md5(password ?: "")
}
