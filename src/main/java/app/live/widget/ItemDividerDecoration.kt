/*
 * Outlines every visible RecyclerView child with a stroked paint and reserves one pixel on each
 * side of every item, so neighbouring outlines have room.
 */
package app.live.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 为每个条目绘制边框
 */
class ItemDividerDecoration(width: Float, color: Int) : RecyclerView.ItemDecoration() {

    private val paint = Paint()

    init {
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The inset is a fixed 1 px on all sides, whatever stroke width was passed in, so two
        // adjacent items end up 2 px apart.
        outRect.set(1, 1, 1, 1)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount

        // Only attached children are drawn. onDraw runs before the children draw, so the lines sit
        // beneath item content.
        for (i in 0..childCount - 1) {
            val child = parent.getChildAt(i)

            val left = child.left
            val right = child.right
            val top = child.top
            val bottom = child.bottom

            c.drawLine(left.toFloat(), bottom.toFloat(), right.toFloat(), bottom.toFloat(), paint)
            c.drawLine(right.toFloat(), bottom.toFloat(), right.toFloat(), top.toFloat(), paint)

            c.drawLine(left.toFloat(), top.toFloat(), right.toFloat(), top.toFloat(), paint)
            c.drawLine(left.toFloat(), bottom.toFloat(), left.toFloat(), top.toFloat(), paint)
        }
    }
}
