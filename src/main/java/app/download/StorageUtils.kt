/*
 * Resolves the app's folders from AppState.context on each call, creating cache subfolders when
 * they are missing, and offers path, size and copy helpers for them. Nothing is cached, so every
 * call looks the folder up again.
 */
package app.download

import android.content.Context
import android.os.Environment
import app.call.common.AppState
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.util.Locale

/**
 * The app's folders and small file helpers. Cached files go under the (external, else internal)
 * cache directory; saved pictures under the app's external Pictures folder.
 */
object StorageUtils {

    private val context: Context get() = AppState.context

    private fun dir(parent: File, name: String): File {
        val d = File(parent, name)
        // Missing parents are created too; an existing folder is returned unchanged.
        if (!d.exists()) d.mkdirs()
        return d
    }

    /**
     * externalCacheDir is null when shared storage is unavailable, and then the internal cache is
     * used.
     */
    @JvmStatic fun cacheDir(): File = context.externalCacheDir ?: context.cacheDir
    @JvmStatic fun getCacheDir(): File = cacheDir()

    /** Pictures the user saves (image viewer, shares, avatars before upload). */
    @JvmStatic fun imageDir(): File =
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: dir(context.filesDir, "images")
    @JvmStatic fun getImageDir(): File = imageDir()

    @JvmStatic fun getImageCacheDir(): File = dir(cacheDir(), "image")

    /** Recorded and downloaded voice clips. */
    @JvmStatic fun voiceDir(): File = dir(cacheDir(), "voice")
    @JvmStatic fun voiceDirectory(): File = voiceDir()
    @JvmStatic fun voiceCacheDir(): File = voiceDir()
    @JvmStatic fun getAudioDir(): File = voiceDir()

    /** Screen and audio recordings of a live room. */
    @JvmStatic fun recordDir(): File = dir(cacheDir(), "record")

    @JvmStatic fun tempDir(): File = dir(cacheDir(), "temp")

    @JvmStatic fun toFileUri(path: String?): String = "file://" + (path ?: "")

    /** A "file://" uri as a plain path; anything else (a path, a URL) unchanged. */
    @JvmStatic fun getFilePath(pathOrUri: String?): String {
        val s = pathOrUri ?: return ""
        return if (s.startsWith("file://")) s.substring("file://".length) else s
    }

    /** Total bytes of the files under [file] (0 for null or missing). */
    @JvmStatic fun getFolderSize(file: File?): Long {
        if (file == null || !file.exists()) return 0L
        if (file.isFile) return file.length()
        // A folder sums its children recursively; a folder that cannot be listed counts as 0.
        return file.listFiles()?.sumOf { getFolderSize(it) } ?: 0L
    }

    /** "0K", "12.5K", "3.2M", "1.05G". */
    @JvmStatic fun formatStorageSize(size: Long): String {
        // For example, 1536 bytes is 1.5 KB and shows "1.5K", and anything below 1024 bytes shows
        // "0K". Locale.US keeps the dot as the decimal separator.
        val kb = size / 1024.0
        return when {
            kb < 1 -> "0K"
            kb < 1024 -> String.format(Locale.US, "%.1fK", kb)
            kb < 1024 * 1024 -> String.format(Locale.US, "%.1fM", kb / 1024)
            else -> String.format(Locale.US, "%.2fG", kb / 1024 / 1024)
        }
    }

    /** Copies [src] to [dst] when subscribed; emits whether the copy was made. */
    @JvmStatic fun copyFile(src: File, dst: File): Observable<Boolean> = Observable.fromCallable {
        // Runs only on subscription. A missing source emits false, an existing target is
        // overwritten, and an I/O error reaches the observer's onError.
        if (!src.exists() || !src.isFile) return@fromCallable false
        dst.parentFile?.mkdirs()
        src.copyTo(dst, overwrite = true)
        true
    }
}
