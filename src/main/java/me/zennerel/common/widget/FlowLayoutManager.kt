/*
 * Places RecyclerView items in rows, left to right, and starts a new row when the next item with
 * its margins would pass the right padding edge. onLayoutChildren lays out every item at once and
 * records the total content height. scrollVerticallyBy shifts all children and keeps
 * verticalOffset between 0 and the amount by which that height exceeds the view.
 */
package me.zennerel.common.widget

import androidx.recyclerview.widget.RecyclerView

/**
 * Lays items out left to right and wraps to a new row when the next item does not fit,
 * as used for label and topic "chips". Scrolls vertically when the rows outgrow the view.
 */
class FlowLayoutManager : RecyclerView.LayoutManager() {

    private var autoMeasure = true
    private var verticalOffset = 0
    private var totalHeight = 0

    fun enableAutoMeasure(enable: Boolean) {
        autoMeasure = enable
    }

    override fun isAutoMeasureEnabled(): Boolean = autoMeasure

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.WRAP_CONTENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (itemCount == 0) {
            detachAndScrapAttachedViews(recycler)
            verticalOffset = 0
            totalHeight = 0
            return
        }
        // A pre-layout pass keeps the current children as they are; only the real pass rebuilds
        // the rows.
        if (state.isPreLayout) return
        detachAndScrapAttachedViews(recycler)

        val left = paddingLeft
        val right = width - paddingRight
        var x = left
        var y = paddingTop
        var rowHeight = 0
        // Every item is bound and attached, not only the visible ones, so the cost grows with
        // itemCount.
        for (i in 0 until itemCount) {
            val child = recycler.getViewForPosition(i)
            addView(child)
            measureChildWithMargins(child, 0, 0)
            val w = getDecoratedMeasuredWidth(child)
            val h = getDecoratedMeasuredHeight(child)
            val lp = child.layoutParams as RecyclerView.LayoutParams
            val fullW = w + lp.leftMargin + lp.rightMargin
            val fullH = h + lp.topMargin + lp.bottomMargin
            // The x > left check keeps an item that starts a row on that row, even when it is
            // wider than the space; such an item overflows the right edge.
            if (x + fullW > right && x > left) {
                x = left
                y += rowHeight
                rowHeight = 0
            }
            // Items are placed in content coordinates minus verticalOffset, so a relayout keeps
            // the current scroll position.
            layoutDecoratedWithMargins(child, x, y - verticalOffset, x + fullW, y + fullH - verticalOffset)
            x += fullW
            rowHeight = maxOf(rowHeight, fullH)
        }
        totalHeight = y + rowHeight + paddingBottom
        // If the content shrank, the scroll is pulled back: offset 300, totalHeight 900 and view
        // height 700 give maxOffset 200, so the children move down by 100.
        val maxOffset = maxOf(0, totalHeight - height)
        if (verticalOffset > maxOffset) {
            offsetChildrenVertical(verticalOffset - maxOffset)
            verticalOffset = maxOffset
        }
    }

    override fun canScrollVertically(): Boolean = totalHeight > height

    override fun scrollVerticallyBy(
        dy: Int,
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State
    ): Int {
        val maxOffset = maxOf(0, totalHeight - height)
        // Clamps the scroll at both ends: at offset 180 with maxOffset 200, a dy of 50 consumes
        // only 20. The returned amount tells RecyclerView how much of the scroll was used.
        val target = (verticalOffset + dy).coerceIn(0, maxOffset)
        val consumed = target - verticalOffset
        if (consumed != 0) {
            verticalOffset = target
            offsetChildrenVertical(-consumed)
        }
        return consumed
    }
}
