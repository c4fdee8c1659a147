/*
 * Flow layout. onMeasure and onLayout walk the non-GONE children with the same wrapping rule, so
 * the places onLayout gives match the size onMeasure reported. A change to the rule must be made
 * in both methods. Each row is as tall as its tallest child, and rows and children are spaced by
 * the same gap.
 */
package me.zennerel.live.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import kotlin.math.max

/**
 * Lays its children out in rows, left to right, starting a new row when the next child does not
 * fit; children are spaced 8dp apart both ways.
 */
class StreamLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        ViewGroup(context, attrs, defStyle) {

    private val spacing = (8 * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // The x > 0 check means a child wider than the row still takes a row of its own rather
            // than wrapping again and again. With maxWidth 300, spacing 24 and children 120 wide,
            // the first child sits at 0, the second at 144 (144+120 ≤ 300), and the third would
            // reach 408, so it wraps.
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + spacing
                rowHeight = 0
            }
            x += child.measuredWidth + spacing
            // x - spacing removes the gap counted after the last child in the row.
            widest = max(widest, x - spacing)
            rowHeight = max(rowHeight, child.measuredHeight)
        }
        val width = resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec)
        // y is the top of the last row, so that row's height is added to get the content height.
        // resolveSize then fits it to the parent's limit.
        val height = resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Uses the width actually given, and the child sizes found in onMeasure.
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + spacing
                rowHeight = 0
            }
            child.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
            x += child.measuredWidth + spacing
            rowHeight = max(rowHeight, child.measuredHeight)
        }
    }
}
