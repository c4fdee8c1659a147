/*
 * Tells the text layout how far to push the start of each line, and paints nothing in that space.
 */
package app.live.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan

/**
 * Indents the first [lines] lines of a paragraph by [margin] px, leaving room for views laid over
 * the start of the text (the chat row's badges); later lines start at the left edge.
 */
class MarginSpan(private val lines: Int, private val margin: Int) : LeadingMarginSpan.LeadingMarginSpan2 {

    override fun getLeadingMarginLineCount(): Int = lines

    override fun getLeadingMargin(first: Boolean): Int = if (first) margin else 0

    override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
                                   text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout) {
    }
}
