/*
 * Forwards a tap on a live card to a callback with the card's live id, passed through orDefault.
 */
package app.live.ui

import android.content.Context
import android.view.View

import app.util.orDefault

class LiveCardClickListener(private val liveId: String?, holder: LiveCardHolder, context: Context, private val itemClick: (String) -> Unit) : View.OnClickListener {

    override fun onClick(v: View?) {
        itemClick(liveId.orDefault())
    }
}
