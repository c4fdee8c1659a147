/*
 * Resolves photo files under StorageUtils.imageDir and encodes bitmaps to byte arrays: PNG as they
 * are, or JPEG shrunk toward the share thumbnail limit. Also picks a decode sample size from
 * measured bounds.
 */
package app.download

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Camera photo files and bitmap encoding for shares.
 */
object CameraFileUtils {

    /** WeChat's limit for a share thumbnail. */
    private const val THUMB_LIMIT = 32_000

    /** The file a camera photo with this name is written to (in [StorageUtils.imageDir]). */
    @JvmStatic
    fun getFile(name: String?): File = File(StorageUtils.imageDir(), name ?: "")

    /** The bitmap as PNG bytes; null if it cannot be encoded. */
    @JvmStatic
    fun bitmapToBytes(bitmap: Bitmap): ByteArray? {
        val out = ByteArrayOutputStream()
        return if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) out.toByteArray() else null
    }

    /**
     * The bitmap as JPEG bytes, lowering the quality step by step until they fit a share
     * thumbnail (32,000 bytes) or the quality reaches 10; null if it cannot be encoded.
     */
    @JvmStatic
    fun compressBitmap(bitmap: Bitmap): ByteArray? {
        var quality = 100
        while (true) {
            val out = ByteArrayOutputStream()
            // A failed encode at any quality ends the loop with null.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) return null
            val bytes = out.toByteArray()
            // Quality runs 100, 90, down to 10, so there are at most ten encodings; at 10 the
            // bytes are returned even if they are still at or above the limit.
            if (bytes.size < THUMB_LIMIT || quality <= 10) return bytes
            quality -= 10
        }
    }

    /**
     * The largest power-of-two sample size that keeps the decoded image at least
     * [reqWidth] x [reqHeight] (options must hold the bounds from an inJustDecodeBounds pass).
     */
    @JvmStatic
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        val height = options.outHeight
        val width = options.outWidth
        // A non-positive request gives 1, so the image is not subsampled.
        if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // Doubles while both halves still reach the request. For 4000x3000 to 1000x750, the
            // halves are 2000x1500; the checks with 1 and 2 pass and the check with 4 fails (500 <
            // 1000), so 4 is returned and decodes 1000x750.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
