/*
 * Passes its stored message to the callback whenever the view is clicked.
 */
package app.lark.adapter

import android.view.View

class QuickChatClickListener(val block: (String) -> Unit, val message: String) : View.OnClickListener {
    override fun onClick(view: View?) {
        block.invoke(message)
    }
}
