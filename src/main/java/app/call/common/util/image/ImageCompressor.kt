/*
 * Shrinks a picture in two decodes. The first reads only its bounds to pick a power-of-two sample
 * size, and the second decodes at that size and writes a JPEG. The folder and name are shared
 * object state, read when compress is called rather than when it is subscribed. Set them before
 * each call, because they apply to every later call until changed.
 */
package app.call.common.util.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Shrinks a picture before upload: at most MAX_SIDE pixels on its longer side, saved as a JPEG at
 * QUALITY into the folder and under the name set beforehand (setTargetDir/setDestPath and
 * setFileName/setDestName are the same two settings). compress runs when subscribed.
 */
object ImageCompressor {
    private const val MAX_SIDE = 1280
    private const val QUALITY = 80
    private var targetDir: String? = null
    private var fileName: String? = null

    fun setTargetDir(dir: String) {
        targetDir = dir
    }

    fun setDestPath(dir: String) = setTargetDir(dir)

    fun setFileName(name: String) {
        fileName = name
    }

    fun setDestName(name: String) = setFileName(name)

    fun compress(context: Context, file: File): Observable<File> = compress(context, Uri.fromFile(file))

    fun compress(context: Context, uri: Uri): Observable<File> {
        // Captured now, so changing the settings after compress returns does not change this
        // Observable. Without a folder the app cache directory is used, and without a name the
        // current time in milliseconds.
        val dir = targetDir ?: context.cacheDir.absolutePath
        val name = fileName ?: System.currentTimeMillis().toString()
        return Observable.fromCallable {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            open(context, uri).use { BitmapFactory.decodeStream(it, null, bounds) }
            // The sample only doubles, and integer division is used. A 4000x3000 picture goes 4000
            // > 1280, 2000 > 1280, 1000 ≤ 1280, so sample is 4 and the decode is about 1000x750.
            // If the stream is not a picture, the bounds stay negative, sample stays 1, and the
            // second decode returns null.
            var sample = 1
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) {
                sample *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            // A second stream is opened because the bounds decode consumed the first one.
            val bitmap = open(context, uri).use { BitmapFactory.decodeStream(it, null, options) }
                    ?: throw IllegalArgumentException("not a picture: $uri")
            File(dir).mkdirs()
            // An existing file of the same name is overwritten.
            val out = File(dir, name)
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
            // Freed only after the output stream is closed by use.
            bitmap.recycle()
            out
        }
    }

    private fun open(context: Context, uri: Uri): InputStream =
            context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("cannot read $uri")
}
