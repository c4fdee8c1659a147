/*
 * When the flag is false, canScrollVertically reports false, so the RecyclerView itself does not
 * scroll vertically. Otherwise the normal grid answer stands.
 */
package me.zennerel.live.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * A GridLayoutManager whose vertical scrolling can be switched off, for a grid that sits inside a
 * scrolling page.
 */
class NoScrollGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {

    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun canScrollVertically(): Boolean = scrollEnabled && super.canScrollVertically()
}
