/*
 * Makes the adapter's footer span every column of the grid while each other item takes one span,
 * so in a two-column grid the footer fills a row.
 */
package me.zennerel.live.activity

import androidx.recyclerview.widget.GridLayoutManager
import app.live.index.LiveBriefAdapter2

class SubLabelSpanSizeLookup(private val adapter: LiveBriefAdapter2, private val manager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return if (adapter.isFootPosition(position)) {
            manager.spanCount
        } else {
            1
        }
    }
}
