/*
 * Pages through items with a PagerSnapHelper and tracks currentPosition. Three paths feed
 * changePage: scrollToPosition and smoothScrollToPosition report the requested position at once,
 * and an idle scroll state reports the adapter position of the view the snap helper settled on.
 * changePage drops NO_POSITION and unchanged positions, so each listener hears each change once,
 * with the old and new page.
 */
package me.zennerel.live.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that pages: a fling or drag settles on one whole item, and the listeners hear
 * the page it settled on. currentPosition is the adapter position of that page.
 */
open class RecyclerViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        RecyclerView(context, attrs, defStyle) {

    interface OnPageChangedListener {
        fun loopPageChanged(oldPos: Int, newPos: Int)
    }

    private val snapHelper = PagerSnapHelper()
    private val pageListeners = ArrayList<OnPageChangedListener>()

    var currentPosition = 0
        private set

    init {
        snapHelper.attachToRecyclerView(this)
    }

    fun addOnPageChangedListener(listener: OnPageChangedListener) {
        pageListeners.add(listener)
    }

    override fun scrollToPosition(position: Int) {
        super.scrollToPosition(position)
        changePage(position)
    }

    override fun smoothScrollToPosition(position: Int) {
        super.smoothScrollToPosition(position)
        changePage(position)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == SCROLL_STATE_IDLE) {
            // With no layout manager, or no view to snap to, there is nothing to report.
            val snapView = layoutManager?.let { snapHelper.findSnapView(it) } ?: return
            changePage(getChildAdapterPosition(snapView))
        }
    }

    private fun changePage(position: Int) {
        // A smooth scroll reports its target at once, so the idle callback that follows finds the
        // same position and stays silent.
        if (position == NO_POSITION || position == currentPosition) return
        val oldPosition = currentPosition
        currentPosition = position
        pageListeners.forEach { it.loopPageChanged(oldPosition, position) }
    }
}
