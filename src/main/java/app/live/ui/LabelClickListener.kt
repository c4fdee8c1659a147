/*
 * Adapts a no-argument Kotlin function into a view click listener.
 */
package app.live.ui

import android.view.View

class LabelClickListener(private val block: () -> Unit) : View.OnClickListener {

    override fun onClick(v: View?) {
        block()
    }
}
