/*
 * One shared instance keeps a weak reference to the activity most recently passed to bind; each
 * bind replaces the previous reference.
 */
package app.download

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Keeps the activity on screen that downloads report to. Screens bind themselves when they come
 * to the front; the reference is weak, so a closed screen is not kept.
 */
class DownloadManager private constructor() {

    private var activity: WeakReference<Activity>? = null

    fun bind(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    companion object {
        @JvmStatic
        val instance = DownloadManager()
    }
}
