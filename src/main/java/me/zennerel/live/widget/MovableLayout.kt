/*
 * One flag drives both overrides. When intercept is on, onInterceptTouchEvent takes events from
 * the children and onTouchEvent declines them, so dispatch goes on to the view beneath. When off,
 * FrameLayout's default handling applies.
 */
package me.zennerel.live.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * The live room's content layer, moved up by the keyboard and sideways by the background swipe.
 * While intercepting (the gift panel is open) it keeps touches from its children and does not
 * consume them either, so they reach the view beneath it (the room cover, which closes the panel).
 */
class MovableLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var intercept = false

    fun setIsIntercept(intercept: Boolean) {
        this.intercept = intercept
    }

    /**
     * Intercepting in the middle of a gesture makes the children receive ACTION_CANCEL for it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = intercept || super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = if (intercept) false else super.onTouchEvent(event)
}
