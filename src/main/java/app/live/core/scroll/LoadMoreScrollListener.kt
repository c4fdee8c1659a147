/*
 * Calls onLoadMore when scrolling stops with the final guest item fully in view.
 */
package app.live.core.scroll

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.live.index.GuestAdapter

internal class LoadMoreScrollListener(private val onLoadMore: () -> Unit) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // A Boolean tag of true suppresses loading more
            if (recyclerView.tag == null || !(recyclerView.tag as Boolean)) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val adapter = recyclerView.adapter as GuestAdapter
                // Example: with 20 items, position 19 fully visible triggers a load. With an empty
                // list both sides are -1, which also triggers a load.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                    onLoadMore()
                }
            }
        }
    }
}
