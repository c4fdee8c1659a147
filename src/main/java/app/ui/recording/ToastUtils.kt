/*
 * Shows toasts from any thread. Every overload of show funnels into the text version. That version
 * drops null or empty text, resolves the context, and either shows the toast at once on the main
 * thread or posts it to a lazily created main-thread handler. The other names are one-line aliases
 * of the two show methods.
 */
package app.ui.recording

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import app.call.common.AppState

/**
 * Short messages on screen. Any thread may call; the toast is shown on the main thread. A null
 * context falls back to the application; a null or empty text shows nothing.
 */
object ToastUtils {

    // Callers reach the toaster through several names; all are this one object.
    @JvmField val instance: ToastUtils = this
    /**
     * These fields all point at the same object.
     */
    @JvmField val toast: ToastUtils = this
    @JvmField val toaster: ToastUtils = this

    /**
     * The handler is created on first use, which is the first call made from outside the main
     * thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun show(context: Context?, text: CharSequence?, duration: Int) {
        if (text.isNullOrEmpty()) return
        // The application context is used so that a toast posted for later holds no activity.
        val ctx = (context ?: AppState.context).applicationContext
        // On the main thread the toast is shown at once. From other threads it is posted and shown
        // once the main looper reaches it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, text, duration).show()
        } else {
            mainHandler.post { Toast.makeText(ctx, text, duration).show() }
        }
    }

    /**
     * The string is looked up through the given context, or AppState.context when none is given,
     * then passed through the text path. An empty string resource therefore shows nothing.
     */
    fun show(context: Context?, @StringRes resId: Int, duration: Int) {
        val ctx = context ?: AppState.context
        show(ctx, ctx.getString(resId), duration)
    }

    /**
     * Aliases only; each forwards unchanged to one of the two show methods.
     */
    fun showRes(context: Context?, @StringRes resId: Int, duration: Int) = show(context, resId, duration)
    fun showToast(context: Context?, text: CharSequence?, duration: Int) = show(context, text, duration)
    fun showToast(context: Context?, @StringRes resId: Int, duration: Int) = show(context, resId, duration)
    fun showToastRes(context: Context?, @StringRes resId: Int, duration: Int) = show(context, resId, duration)
    fun showText(context: Context?, text: CharSequence?, duration: Int) = show(context, text, duration)
    fun showTextRes(context: Context?, @StringRes resId: Int, duration: Int) = show(context, resId, duration)
}
