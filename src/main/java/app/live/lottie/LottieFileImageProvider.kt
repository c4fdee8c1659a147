/*
 * Supplies Lottie with bitmaps read from files in a local directory, joining basePath and each
 * asset's file name.
 */
package app.live.lottie

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.airbnb.lottie.ImageAssetDelegate
import com.airbnb.lottie.LottieImageAsset
import java.io.FileInputStream
import java.io.IOException

/**
 * 从本地目录加载 Lottie 图片资源
 *
 */
class LottieFileImageProvider(private val basePath: String?) : ImageAssetDelegate {

    override fun fetchBitmap(lottieImageAsset: LottieImageAsset): Bitmap? {
        val options = BitmapFactory.Options()
        options.inScaled = true
        // The decoded bitmap is tagged with a density of 160 dpi.
        options.inDensity = 160

        val inputStream: FileInputStream
        try {
            inputStream = FileInputStream(basePath + "/" + lottieImageAsset.fileName)
        } catch (exception: IOException) {
            Log.w("LOTTIE", "Unable to open asset.", exception)
            // A file that cannot be opened yields null instead of an exception.
            return null
        }
        return inputStream.use { BitmapFactory.decodeStream(it, null, options) }
    }
}
