/*
 * Draws one filled circle in baseColor, centred in the view, with a radius of half the smaller
 * inner side after padding; setting baseColor redraws it.
 */
package me.zennerel.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A filled circle in baseColor, as large as the view allows; BreathAvatarView stacks three of them
 * behind the avatar and pulses their alpha.
 */
class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    var baseColor: Int = 0x33FFFFFF
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = baseColor
        // The radius comes from the smaller padded side: a 100x80 view with 10 padding on every
        // side gives min(80, 60) / 2 = 30. The centre ignores padding.
        val radius = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) / 2f
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
    }
}
