/*
 * Animates a weakly held view back to zero Y translation, and does nothing once the view is
 * collected.
 */
package app.lark.dialog

import android.view.View
import java.lang.ref.WeakReference

class ViewTranslateTask(view: View) : Runnable {

    private val viewRef: WeakReference<View> = WeakReference(view)

    override fun run() {
        viewRef.get()?.let { view ->
            view.animate().translationY(0.0f).start()
        }
    }
}
