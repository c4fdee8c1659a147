/*
 * Lets the chat adapter know if the list has come to rest at its newest message.
 */
package app.live.core.scroll

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.live.index.ChatMessageAdapter

internal class ChatScrollListener : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val adapter = recyclerView.adapter as ChatMessageAdapter
            // Example: with 10 messages, a last visible position of 9 enables the adapter and 7
            // disables it.
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            val messageCount = adapter.itemCount
            // Enabled when the list is empty or scrolled to its last message
            adapter.enabled = messageCount == 0 || lastVisibleItemPosition == messageCount - 1
        }
    }
}
