/*
 * Maps each touch to a character and the ClickableSpan on it (spanAt), selects that span on down
 * and runs it on up. Touches off every span return false and clear the selection. One instance
 * serves all TextViews, as it keeps no state.
 */
package app.core.ui.text

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Link handling for rich text (user names, topics, live and web links): a tap on a ClickableSpan
 * runs it; a touch anywhere else is not taken, so the text's own view (a feed row) still gets its
 * click and long press.
 */
class RichMovementMethod private constructor() : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        // Moves and cancels are not handled, so a drag never changes the selection or clicks
        // anything.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return false
        }
        val span = spanAt(widget, buffer, event)
        if (span == null) {
            Selection.removeSelection(buffer)
            return false
        }
        // Down and up each look up the span under their own position, so a press released over
        // another span clicks that one.
        if (action == MotionEvent.ACTION_UP) {
            span.onClick(widget)
        } else {
            Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span))
        }
        return true
    }

    private fun spanAt(widget: TextView, buffer: Spannable, event: MotionEvent): ClickableSpan? {
        val layout = widget.layout ?: return null
        // Touch coordinates are in view space; removing the total padding and adding the scroll
        // gives layout space. For example, x 120 with left padding 16 and no scroll becomes 104.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = layout.getLineForVertical(y)
        // A touch past the end of the line is not on its last character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        return buffer.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
    }

    companion object {
        private val instance = RichMovementMethod()

        @JvmStatic
        fun getInstance(): RichMovementMethod = instance
    }
}
