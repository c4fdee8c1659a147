package app.base.core

import android.os.Build
import android.provider.Settings
import app.call.common.AppState

/**
 * Whether the app may show windows over other apps (the incoming-call banner, the call ball).
 */
object FloatWindowHelper {

    /** Below Android M the permission is granted at install; from M on the user grants it. */
    @JvmStatic
    fun canShow(): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(AppState.context)
}
