/*
 * A text view that, on its first draw, caps its line count to the whole lines that fit its
 * measured height, ending overflow with an ellipsis.
 */
package me.zennerel.moments.widget

import android.content.Context
import android.graphics.Canvas
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class AutoEllipseTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        ellipsize = TextUtils.TruncateAt.END
    }

    private var ellipsized: Boolean = false

    // Limits the line count to what fits into the measured height
    fun fitLines() {
        // Integer division drops partial lines: a 100px height with 30px lines gives 3.
        setLines(measuredHeight / lineHeight)
    }

    override fun onDraw(canvas: Canvas) {
        if (!ellipsized) {
            fitLines()
            // Set once, so later draws keep the first result even if the height changes.
            ellipsized = true
        }
        super.onDraw(canvas)
    }
}
