/*
 * Lays an inline drawable into a line of text so that it sits vertically centred on the text.
 * getSize widens the line's font metrics just enough to fit the drawable. draw then shifts the
 * canvas so that the drawable's middle lands on the text's middle. Both methods read the same
 * paint metrics, so the reserved space and the drawn position agree.
 */
package app.ui.recording

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * An inline icon (voice, like, emoji, red envelope ...) in a line of text, centred on the text
 * instead of sitting on its baseline. The drawable must have its bounds set.
 */
class AudioSpan(drawable: Drawable) : ImageSpan(drawable) {

    /**
     * The width reported is bounds.right, so a drawable whose bounds start at a left offset also
     * reserves that gap. The line metrics are only changed when the layout passes fm.
     */
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val bounds = drawable.bounds
        if (fm != null) {
            val textMetrics = paint.fontMetricsInt
            val textHeight = textMetrics.descent - textMetrics.ascent
            val center = textMetrics.ascent + textHeight / 2
            val half = bounds.height() / 2
            // Ascent and descent only grow as far as the drawable reaches past the text. With
            // ascent -20, descent 6 and a 30-pixel drawable, the centre is -7 and half the
            // drawable is 15, so ascent becomes -22 and descent becomes 8.
            fm.ascent = minOf(textMetrics.ascent, center - half)
            fm.descent = maxOf(textMetrics.descent, center + half)
            // top and bottom follow ascent and descent, so the line height the layout sees matches
            // the enlarged box.
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }
        return bounds.right
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {
        val d = drawable
        // With the numbers above, transY = y - 7 - 15 = y - 22, the same top edge that getSize
        // reserved as ascent.
        val fm = paint.fontMetricsInt
        // y is the baseline; centre the drawable on the middle of the text.
        val transY = y + (fm.descent + fm.ascent) / 2 - d.bounds.height() / 2
        // restore undoes the translate, so whatever is drawn after the span keeps the caller's
        // canvas origin.
        canvas.save()
        canvas.translate(x, transY.toFloat())
        d.draw(canvas)
        canvas.restore()
    }
}
