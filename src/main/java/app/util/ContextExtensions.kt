/*
 * Context helpers for converting dp to pixels, loading drawables ready for compound use, and
 * fetching the window manager.
 */
package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.WindowManager
import androidx.core.content.ContextCompat

/**
 * Truncates toward zero: 3 dp at density 2.75 gives 8.25, so 8.
 */
fun Context.dip(value: Int) = (value * resources.displayMetrics.density).toInt()

fun Context.dip(value: Float) = (value * resources.displayMetrics.density).toInt()

fun Context.getCompoundDrawable(res: Int): Drawable? {
    val drawable = ContextCompat.getDrawable(this, res)
    if (null != drawable) {
        // Bounds are set because setCompoundDrawables draws with the drawable's own bounds.
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
    }
    return drawable
}

fun Context.windowManager() = getSystemService(Context.WINDOW_SERVICE) as? WindowManager

/** The same, for callers that name the file: ContextExtensions.dip(context, 8). */
object ContextExtensions {
    fun dip(context: Context, value: Int) = context.dip(value)
    fun dip(context: Context, value: Float) = context.dip(value)
}
