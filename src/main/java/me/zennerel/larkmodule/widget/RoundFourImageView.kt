/*
 * onDraw clips the image to a rounded rectangle with an 8dp radius, then strokes a 2dp border
 * along the same shape. setGender and setRankColor only change the paint colour and redraw. The
 * border starts in the female colour until setGender is called. setRankColor(false) leaves the
 * current colour, so calling setGender first and then setRankColor gives the rank colour on the
 * own row.
 */
package me.zennerel.larkmodule.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import app.lark.R
import app.util.dip

/**
 * The lark avatar: an image with its four corners rounded and a border around it whose colour
 * tells the player's gender (setGender), or marks the own row of a rank list (setRankColor).
 */
class RoundFourImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr) {

    private val radius = context.dip(8).toFloat()
    private val borderWidth = context.dip(2).toFloat()
    private val clipPath = Path()
    private val bounds = RectF()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = borderWidth
        color = ContextCompat.getColor(context, R.color.lark_avatar_border_female)
    }

    /** true: the border of gender 1, false: the other one. */
    fun setGender(male: Boolean) {
        borderPaint.color = ContextCompat.getColor(context,
                if (male) R.color.lark_avatar_border_male else R.color.lark_avatar_border_female)
        invalidate()
    }

    /** true: the border that marks the own user in a rank list; false: the gender border stays. */
    fun setRankColor(self: Boolean) {
        if (self) {
            borderPaint.color = ContextCompat.getColor(context, R.color.lark_avatar_border_rank)
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The same RectF and Path are refilled each frame from the current size, so resizing needs
        // no extra handling.
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW)
        // The clip is saved and restored around the image only; otherwise the border would be
        // drawn inside the clip as well.
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restoreToCount(save)
        val half = borderWidth / 2
        // A stroke is centred on its path, so the bounds shrink by half the width to keep it
        // inside the view. At density 3 the width is 6px and the inset is 3px on every side.
        bounds.inset(half, half)
        canvas.drawRoundRect(bounds, radius, radius, borderPaint)
    }
}
