/*
 * Reports each nonzero vertical move with its direction and absolute distance, and signals
 * reaching the end of a linear list once scrolling settles. onScrolled records whether the last
 * move went down, and onScrollStateChanged combines that flag with position and scroll-range
 * checks to decide on onReachBottom. Subclasses supply the three callbacks; a list whose layout
 * manager is not a LinearLayoutManager never gets onReachBottom.
 */
package app.scroll

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

abstract class LoadMoreListener : RecyclerView.OnScrollListener() {

    /** 最近一次滚动是否向下 */
    private var scrollingDown = false

    /**
     * onReachBottom fires only on the change to IDLE, when any one of three tests holds. Example:
     * 20 items with item 19 fully visible after a downward scroll gives 19 == 19 and fires. It
     * fires again on every later idle change while the list stays at the end.
     */
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val atBottom = isAtBottom(recyclerView)
        val lastItemIdle = isLastItemIdle(recyclerView)
        val lastMostItem = layoutManager.findLastCompletelyVisibleItemPosition()
        val lastItem = layoutManager.itemCount - 1

        if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                (lastMostItem == lastItem && scrollingDown || atBottom || lastItemIdle)) {
            onReachBottom()
        }
    }

    /**
     * Positive dy sets the flag before onScrolledDown, negative dy clears it after onScrolledUp,
     * and 0 leaves it unchanged.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        when (dy) {
            0 -> return
            in 1..Int.MAX_VALUE -> {
                scrollingDown = true
                onScrolledDown(abs(dy))
            }
            in Int.MIN_VALUE..-1 -> {
                onScrolledUp(abs(dy))
                scrollingDown = false
            }
        }
    }

    /**
     * Example: an extent of 800 plus an offset of 1200 against a range of 2000 counts as the
     * bottom.
     */
    private fun isAtBottom(recyclerView: RecyclerView): Boolean {
        return recyclerView.computeVerticalScrollExtent() +
                recyclerView.computeVerticalScrollOffset() >=
                recyclerView.computeVerticalScrollRange()
    }

    /**
     * Unlike the test in onScrollStateChanged, this uses the last partly visible position and
     * needs at least one attached child.
     */
    private fun isLastItemIdle(recyclerView: RecyclerView): Boolean {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return false
        val lastItemPosition = layoutManager.findLastVisibleItemPosition()
        val childCount = layoutManager.childCount
        val itemCount = layoutManager.itemCount

        val rvState = recyclerView.scrollState

        return childCount > 0 && lastItemPosition == itemCount - 1 && rvState == RecyclerView.SCROLL_STATE_IDLE
    }

    abstract fun onReachBottom()

    abstract fun onScrolledDown(distance: Int)

    abstract fun onScrolledUp(distance: Int)
}
