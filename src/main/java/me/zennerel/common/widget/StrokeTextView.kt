/*
 * Draws each laid-out line of text with a stroke paint copied from the text paint, then lets
 * AppCompatTextView draw the filled text on top, so an outline shows around the glyphs. The
 * companion caches one bold italic Typeface for callers.
 */
package me.zennerel.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text with an outline: each line is drawn as a stroke in strokeColor, then the text is drawn
 * filled in its own colour on top (the gift combo count "x12" uses its bold italic typeface).
 */
class StrokeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    var strokeColor: Int = 0xFF000000.toInt()
    var strokeWidth: Float = 2f * context.resources.displayMetrics.density

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val textLayout = layout
        if (textLayout != null) {
            // Copying the text paint keeps size, typeface and skew the same as the fill, so the
            // outline lines up; only style, width and colour change.
            strokePaint.set(paint)
            strokePaint.style = Paint.Style.STROKE
            strokePaint.strokeWidth = strokeWidth
            strokePaint.color = strokeColor
            canvas.save()
            // Layout coordinates start at the content area, so the canvas is moved by the same
            // padding offsets TextView uses for its text.
            canvas.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())
            for (line in 0 until textLayout.lineCount) {
                // Each line uses the layout's own start and end offsets, left edge and baseline,
                // so wrapping and alignment match the fill.
                canvas.drawText(text, textLayout.getLineStart(line), textLayout.getLineEnd(line),
                        textLayout.getLineLeft(line), textLayout.getLineBaseline(line).toFloat(), strokePaint)
            }
            canvas.restore()
        }
        // super draws after the stroke, so the fill covers the inner half of the outline.
        super.onDraw(canvas)
    }

    companion object {
        private var strokeTypeface: Typeface? = null

        /** The bold italic face the combo count is drawn in; made once and shared. */
        @JvmStatic
        fun getStrokeTypeface(context: Context): Typeface {
            // The context is not used. The first call creates the face and later calls return the
            // same instance.
            return strokeTypeface ?: Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC).also { strokeTypeface = it }
        }
    }
}
