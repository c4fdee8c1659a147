/*
 * Shared base for call presenters. It holds the ServiceConnection that subclasses fill in, leaves
 * starting and cancelling a match to them, and gates leaving the call screen on the overlay
 * permission. dismissCall is the common exit: openWallet, showCallInNotification,
 * exitCallIfAllowed and result code 3 all reach it. Permission results for request code 2309 make
 * the calling view visible again.
 */
package call.anonycall.presenter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.provider.Settings

import app.imageurl.BasePresenter

import call.nav.base.CallBaseActivity

import me.zennerel.common.activity.WalletActivity

abstract class BaseCallPresenter<T : CallBaseActivity>(view: T) : BasePresenter<T>(view) {
    /**
     * Null until a subclass assigns it; while it is null, binding and unbinding in the subclass
     * are skipped.
     */
    var connection: ServiceConnection? = null

    abstract fun startMatch()

    abstract fun cancelMatch()

    open fun onCancel() {
        cancelMatch()
    }

    override fun onDestroy() {
    }

    open fun openWallet() {
        if (!hasOverlayPermission(view)) {
            requestOverlayPermission(view)
        } else {
            exitCall(false, true)
            view?.startActivity(Intent(view, WalletActivity::class.java))
        }
    }

    /**
     * With the overlay permission, the screen is left without moving the task to the back; without
     * it, only a toast is shown.
     */
    fun showCallInNotification() {
        if (hasOverlayPermission(view)) {
            exitCall(true, false)
        } else {
            view?.showToast("通知栏中查看“当前通话”")
        }
    }

    fun dismissCall(foreground: Boolean, moveToBack: Boolean) {
        // startMatch runs before anything else. When foreground is false, the transition animation
        // is dropped, and the wake lock is released on every path.
        startMatch()
        if (moveToBack) {
            view?.moveTaskToBack(true)
        }

        if (!foreground) {
            view?.overridePendingTransition(0, 0)
        }

        view?.releaseWakeLock()
    }

    fun exitCall(foreground: Boolean, moveToBack: Boolean) {
        dismissCall(foreground, moveToBack)
    }

    fun exitCallIfAllowed(foreground: Boolean, moveToBack: Boolean) {
        if (!hasOverlayPermission(view)) {
            requestOverlayPermission(view)
        } else {
            dismissCall(foreground, moveToBack)
        }
    }

    fun onResultCode(resultCode: Int) {
        // Only result code 3 is handled: it leaves the call with no transition animation and moves
        // the task to the back, provided overlays may be drawn.
        when (resultCode) {
            3 -> {
                exitCallIfAllowed(false, true)
            }
        }
    }

    /** The floating ball of a call left in the background needs the overlay permission. */
    fun hasOverlayPermission(context: Context?): Boolean {
        context ?: return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    }

    /**
     * Opens the system page for the overlay permission; the answer comes back through the
     * activity's onActivityResult under request code 2309.
     */
    fun requestOverlayPermission(activity: Activity?) {
        activity ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.packageName))
        activity.startActivityForResult(intent, 2309)
    }

    // 2309: overlay permission request
    fun requestPermission(permission: String, requestCode: Int) {
        when (requestCode) {
            // Only the overlay code is answered, by whether overlays may be drawn now; other
            // request codes are ignored.
            2309 -> if (hasOverlayPermission(view)) onPermissionGranted(requestCode) else onPermissionDenied(requestCode)
        }
    }

    override fun onPermissionDenied(requestCode: Int) {
        // A denial shows a toast and makes the calling view visible again; a grant only makes it
        // visible.
        when (requestCode) {
            2309 -> view?.let {
                it.showToast("没有获得悬浮窗权限")
                it.setCallingVisible(true)
            }
        }
    }

    override fun onPermissionGranted(requestCode: Int) {
        when (requestCode) {
            2309 -> view?.let {
                it.setCallingVisible(true)
            }
        }
    }
}
