/*
 * Activity helpers for drawing content under a colored status bar and for launching the UCrop
 * image cropper.
 */
package app.util

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.call.common.R
import app.download.FileNames
import app.download.StorageUtils
import com.yalantis.ucrop.UCrop
import java.io.File

fun Activity.layoutFullScreen(@ColorRes color: Int) {
    // Below API 21 nothing changes. From API 21 on, the layout flags let the content extend under
    // the status bar, which keeps the given color.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window?.statusBarColor = ContextCompat.getColor(this, color)
        window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}

@JvmName("layoutFullScreenOf")
fun layoutFullScreen(activity: Activity, @ColorRes color: Int) = activity.layoutFullScreen(color)

fun AppCompatActivity.startCrop(srcUri: Uri, x: Float, y: Float, requestCode: Int) {
    // The cropped image goes to a file in the cache directory, named by FileNames.uniqueName from
    // the current time in milliseconds.
    val fileName = FileNames.uniqueName(System.currentTimeMillis().toString())
    val destinationUri = Uri.fromFile(File(StorageUtils.cacheDir(), fileName))

    // Output is JPEG with a fixed x:y aspect ratio and the bottom controls hidden; the result
    // comes back to this activity's onActivityResult under requestCode.
    UCrop.of(srcUri, destinationUri)
        .withOptions(UCrop.Options().apply {
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setHideBottomControls(true)
            setToolbarColor(ContextCompat.getColor(this@startCrop, R.color.crop_toolbar_olor))
            setStatusBarColor(ContextCompat.getColor(this@startCrop, R.color.crop_status_bar_color))
            setToolbarWidgetColor(ContextCompat.getColor(this@startCrop, R.color.crop_toolbar_widget_color))
        })
        .withAspectRatio(x, y)
        .start(this, requestCode)
}
