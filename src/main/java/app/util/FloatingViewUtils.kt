/*
 * Adds a view as a floating window above other apps through the application's window manager.
 * Nothing keeps a reference, so the caller must remove the view from the window manager itself.
 */
package app.util

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import app.call.common.R

fun Context.addViewInWindow(view: View, gravity: Int = Gravity.TOP, width: Int = WindowManager.LayoutParams.WRAP_CONTENT,
                             height: Int = WindowManager.LayoutParams.WRAP_CONTENT,
                             windowAnimations: Int = R.style.AnimationTop) {
    // The application context keeps the window from being tied to any one activity.
    val mWindowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val params = WindowManager.LayoutParams()
    // From Android O the overlay type is required, and older versions use the system alert type;
    // both need the draw-over-other-apps permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
    }
    params.format = PixelFormat.RGBA_8888
    // Not focusable, so key input stays with the app underneath. Outside touches are reported to
    // the view, and no-limits lets the window reach past the screen edges.
    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    params.flags = params.flags.or(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
    params.flags = params.flags.or(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    params.flags = params.flags.or(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    params.alpha = 1.0f
    params.gravity = gravity
    params.width = width
    params.height = height
    params.windowAnimations = windowAnimations
    mWindowManager.addView(view, params)
}

/** The same, for callers that name the file: FloatingViewUtils.addViewInWindow(context, view, ...). */
object FloatingViewUtils {
    fun addViewInWindow(context: Context, view: View, gravity: Int = Gravity.TOP,
                        width: Int = WindowManager.LayoutParams.WRAP_CONTENT,
                        height: Int = WindowManager.LayoutParams.WRAP_CONTENT) =
            context.addViewInWindow(view, gravity, width, height)
}
