/*
 * Zooms the view itself through scaleX and scaleY and pans it through translationX and
 * translationY. Every touch goes first to a ScaleGestureDetector, which keeps the scale within
 * 1..3. One-finger moves pan only while zoomed and while no pinch is running. keepInside clamps
 * the translation after each change, and lifting at 1x resets scale and translation.
 */
package me.zennerel.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view for the image pager: pinch to zoom (1x to 3x), drag while zoomed, and a
 * listener told when a finger goes down and when the last one leaves (used for the hold-to-reveal
 * of burn-after-read images).
 */
class TouchImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    interface OnTouchStateListener {
        fun onTouchDown()
        fun onTouchUp()
    }

    private var touchStateListener: OnTouchStateListener? = null
    private var scale = MIN_SCALE
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // The pivot moves to the pinch focus only when starting from 1x; moving it while
            // zoomed would shift the image under the fingers.
            if (scale <= MIN_SCALE) {
                pivotX = detector.focusX
                pivotY = detector.focusY
            }
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // A scale of 2.5 and a factor of 1.4 give 3.5, which is clamped to 3.
            scale = (scale * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            scaleX = scale
            scaleY = scale
            keepInside()
            return true
        }
    })

    fun setOnTouchStateListener(listener: OnTouchStateListener?) {
        touchStateListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.rawX
                lastY = event.rawY
                touchStateListener?.onTouchDown()
            }
            MotionEvent.ACTION_MOVE -> {
                // No panning during a pinch, but the last position is still updated, so the next
                // drag starts without a jump.
                if (scale > MIN_SCALE && !scaleDetector.isInProgress) {
                    translationX += event.rawX - lastX
                    translationY += event.rawY - lastY
                    keepInside()
                }
                lastX = event.rawX
                lastY = event.rawY
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Fires on UP and CANCEL only; lifting a second finger is ACTION_POINTER_UP and
                // does not fire it.
                touchStateListener?.onTouchUp()
                if (scale <= MIN_SCALE) {
                    resetZoom()
                }
            }
        }
        // Zoomed images keep the gesture; at 1x the pager may take horizontal swipes.
        parent?.requestDisallowInterceptTouchEvent(scale > MIN_SCALE)
        return true
    }

    // Keeps the zoomed view covering its own bounds: no gap shows at any edge while dragging.
    private fun keepInside() {
        // With the pivot at x=100, width 400 and scale 2, the view may move right by at most 100
        // and left by at most 300, so its scaled edges never come inside the bounds.
        val maxLeft = pivotX * (scale - 1)
        val maxRight = (width - pivotX) * (scale - 1)
        val maxTop = pivotY * (scale - 1)
        val maxBottom = (height - pivotY) * (scale - 1)
        translationX = translationX.coerceIn(-maxRight, maxLeft)
        translationY = translationY.coerceIn(-maxBottom, maxTop)
    }

    private fun resetZoom() {
        scale = MIN_SCALE
        scaleX = MIN_SCALE
        scaleY = MIN_SCALE
        translationX = 0f
        translationY = 0f
    }

    companion object {
        private const val MIN_SCALE = 1f
        private const val MAX_SCALE = 3f
    }
}
