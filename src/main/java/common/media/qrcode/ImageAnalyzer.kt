/*
 * Reads a QR code from an image file in three steps on the calling thread. decodeFile loads a
 * bitmap, optionally downsampled. decode copies its pixels into a ZXing luminance source and tries
 * two binarizers in turn. analyze turns the outcome into one callback call. ZXing only reads QR
 * codes here, and decodes their text as UTF-8.
 */
package common.media.qrcode

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import java.util.EnumMap

/**
 * Reads the QR code in an image file (a screenshot of a share page picked from the album) with
 * ZXing. It runs on the calling thread and answers through [ImageUploadCallback] exactly once.
 */
object ImageAnalyzer {

    /** Longest side an image is scaled down to before decoding when asked to compress. */
    private const val MAX_SIDE = 1024

    /**
     * Callers implement this interface to receive the result; analyze calls exactly one of its
     * methods before returning.
     */
    interface ImageUploadCallback {
        /** The decoded bitmap and the text the code holds. */
        fun onAnalyzeSuccess(bitmap: Bitmap?, s: String?)

        /** The file could not be read or holds no readable code. */
        fun onAnalyzeFailed()
    }

    /**
     * Decodes [path] (scaled down to at most [MAX_SIDE] pixels a side when [compress] is set) and
     * looks for a QR code, first with the hybrid binarizer and then with the global histogram
     * one, which copes better with flat screenshots.
     */
    @JvmStatic
    fun analyze(path: String, compress: Boolean, callback: ImageUploadCallback) {
        // A file that cannot be decoded, or that runs out of memory while loading, gives null and
        // ends in onAnalyzeFailed.
        val bitmap = decodeFile(path, compress)
        if (bitmap == null) {
            callback.onAnalyzeFailed()
            return
        }
        // The bitmap is kept and handed to the success callback. On failure it is not passed on.
        val text = decode(bitmap)
        if (text == null) {
            callback.onAnalyzeFailed()
        } else {
            callback.onAnalyzeSuccess(bitmap, text)
        }
    }

    private fun decodeFile(path: String, compress: Boolean): Bitmap? {
        val options = BitmapFactory.Options()
        if (compress) {
            // The first pass only reads the image's size, without allocating pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            var sample = 1
            // The sample doubles until both sides fit. A 4000×3000 image goes 1 → 2 (2000×1500,
            // still too wide) → 4 (1000×750), so it loads at a quarter of each side.
            while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
                sample *= 2
            }
            options.inJustDecodeBounds = false
            // Decoders apply powers of two, which is all this loop produces.
            options.inSampleSize = sample
        }
        return try {
            BitmapFactory.decodeFile(path, options)
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    private fun decode(bitmap: Bitmap): String? {
        val width = bitmap.width
        val height = bitmap.height
        // An empty bitmap has no pixels to scan, so it counts as no code.
        if (width <= 0 || height <= 0) return null
        val pixels = IntArray(width * height)
        // Reads every pixel as ARGB, one row of width values after another, which is the layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val source = RGBLuminanceSource(width, height, pixels)
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        // Restricting to QR codes, trying harder and fixing UTF-8 narrow the search and keep
        // non-ASCII text intact.
        hints[DecodeHintType.POSSIBLE_FORMATS] = listOf(BarcodeFormat.QR_CODE)
        hints[DecodeHintType.TRY_HARDER] = true
        hints[DecodeHintType.CHARACTER_SET] = "UTF-8"
        val reader = MultiFormatReader()
        reader.setHints(hints)
        // Both bitmaps share one luminance source. The hybrid pass runs first; the
        // global-histogram pass runs only if it finds nothing.
        for (binary in listOf(BinaryBitmap(HybridBinarizer(source)), BinaryBitmap(GlobalHistogramBinarizer(source)))) {
            try {
                return reader.decodeWithState(binary).text
            } catch (e: NotFoundException) {
                // try the next binarizer
            } catch (e: ReaderException) {
                // try the next binarizer
            } finally {
                // Resetting after each attempt, success or not, clears the reader's state before
                // the next binarizer.
                reader.reset()
            }
        }
        // Reached only when neither binarizer found a code.
        return null
    }
}
