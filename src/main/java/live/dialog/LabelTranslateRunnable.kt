/*
 * Animates the given view back to its laid-out position over 250 ms, from whatever translationY it
 * has when run.
 */
package live.dialog

import android.view.View

/**
 * Slides the category panel up into view. It is posted after the first layout, when the panel
 * has been parked below the screen by its measured height.
 */
class LabelTranslateRunnable(private val view: View) : Runnable {
    override fun run() {
        view.animate().translationY(0f).setDuration(250).start()
    }
}
