/*
 * Abstract base activity for call screens. Before the window is set up it makes the status bar
 * tinted and lets the layout run full-screen, and on creation it clears
 * CallState.pendingCallNotify. It acquires a wake lock, if a subclass has set one, on each resume
 * and releases it only on destroy. Subclasses supply the calling-view visibility and background,
 * can react when the user leaves, and share the Glide options and the view cache.
 */
package call.nav.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import app.call.common.CallState
import app.imageurl.BaseActivity
import call.nav.R
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/**
 * Activity通话界面基类， 提供通用通话界面操作
 */
abstract class CallBaseActivity : BaseActivity() {

    /**
     * Stays null unless a subclass assigns it; acquireWakeLock and releaseWakeLock then do
     * nothing.
     */
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Created on first use by findCachedView, and maps a view id to the view found for it.
     */
    private var viewCache6: HashMap<Int, View?>? = null

    abstract fun setCallingVisible(visible: Boolean)
    abstract fun setCallingBg(bg: String?)

    open fun onUserLeaveCall() {
    }

    /**
     * Glide options for image backgrounds: the default call background shows while loading, on
     * error and for a null source. The memory cache is skipped and only the source data is cached
     * on disk.
     */
    val placeholderOptions: RequestOptions = RequestOptions().placeholder(R.drawable.call_bg_default).
            error(R.drawable.call_bg_default).fallback(R.drawable.call_bg_default).skipMemoryCache(true).
            diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate()

    val colorOptions = RequestOptions().placeholder(R.color.zennerel_color_c11).error(R.color.zennerel_color_c11).
            fallback(R.color.zennerel_color_c11).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so the status bar is already set when the base activity's
        // own setup runs.
        applyTransparentStatusBar()

        super.onCreate(savedInstanceState)

        CallState.pendingCallNotify = null
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseWakeLock()
    }

    override fun onResume() {
        super.onResume()
        // Because release only happens in onDestroy, the lock stays held while the screen is
        // paused; the isHeld check keeps repeated resumes from acquiring it twice.
        acquireWakeLock()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        onUserLeaveCall()
    }

    fun acquireWakeLock() {
        if (wakeLock != null && !wakeLock!!.isHeld) {
            wakeLock!!.acquire()
        }
    }

    fun releaseWakeLock() {
        if (wakeLock != null && wakeLock!!.isHeld) {
            wakeLock!!.release()
        }
    }

    fun isAtLeastLollipop(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    fun applyTransparentStatusBar() {
        if (isAtLeastLollipop()) {
            val w = window

            w.setStatusBarColor(Color.parseColor("#20000000"))

            val decorView = w.decorView
            // Content draws under the status bar, while the insets stay the same when system bars
            // change.
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
    }

    fun findCachedView(resId: Int): View? {
        if (viewCache6 == null) { viewCache6 = HashMap() }
        var v = viewCache6?.get(resId)
        // A null from findViewById is stored too, but since a stored null reads back as null, the
        // lookup runs again next time.
        if (v == null) {
            v = findViewById(resId)
            viewCache6?.put(resId, v)
        }
        return v
    }

    override fun isInCallScreen(): Boolean {
        return true
    }

    override fun hasToolbar(): Boolean {
        return false
    }
}
