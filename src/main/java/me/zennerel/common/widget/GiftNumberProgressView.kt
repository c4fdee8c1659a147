/*
 * Draws a full-width rounded track and, over it, a rounded bar whose right edge sits at progress
 * times the width. setProgress clamps the value to 0..1 and redraws.
 */
package me.zennerel.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The combo bar of a gift banner: how far the combo count is toward the next effect, 0 to 1,
 * drawn as a filled rounded bar over a dim track.
 */
class GiftNumberProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFFFFF }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD54F.toInt() }
    private val rect = RectF()

    var progress: Float = 0f
        private set

    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, trackPaint)
        // Reuses the track rect with only the right edge moved: width 200 and progress 0.4 end the
        // bar at 80. The corner radius is half the height, so both ends are round.
        rect.right = width * progress
        canvas.drawRoundRect(rect, radius, radius, progressPaint)
    }
}
