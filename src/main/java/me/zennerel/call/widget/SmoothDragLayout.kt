/*
 * Lets a full-screen container be pushed upward by the finger, then either dismissed or snapped
 * back. onInterceptTouchEvent watches each gesture and takes it over once it moves up past the
 * touch slop. onTouchEvent then moves every child with the finger and decides what happens on
 * release. Both share downY and dragging, and nothing happens while draggable is false, which
 * setDraggable and showOrHide control.
 */
package me.zennerel.call.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Holds the call screen's content and lets the user drag it upwards while a call is going on.
 * Released past a third of the height, the content slides out and the listener gets
 * [DRAG_DISMISSED] (the screen then leaves for the floating ball); released earlier, it slides
 * back and the listener gets [DRAG_RESTORED]. [DRAG_STARTED] is sent when a drag begins.
 */
class SmoothDragLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        const val DRAG_STARTED = 1
        const val DRAG_RESTORED = 2
        const val DRAG_DISMISSED = 3
        private const val ANIMATION_DURATION = 200L
    }

    /**
     * Device-scaled distance a finger may move before a move counts as a drag, so small jitter
     * during a tap does not start one.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var draggable = false
    private var dragging = false
    /**
     * Raw screen Y, not view-relative, so moving the children does not change the measured
     * distance.
     */
    private var downY = 0f
    private var onDragListener: ((Int) -> Unit)? = null

    fun setOnDragListener(listener: (Int) -> Unit) {
        onDragListener = listener
    }

    /** Drags are accepted only while draggable; turning it off puts the content back. */
    fun setDraggable(draggable: Boolean) {
        this.draggable = draggable
        if (!draggable) {
            reset()
        }
    }

    /**
     * true: the calling state, the content may be dragged away; false: the ringing/waiting state,
     * the content stays in place.
     */
    fun showOrHide(show: Boolean) {
        setDraggable(show)
    }

    /** Slides the content back into place. */
    fun resetPosition() {
        contentViews().forEach { it.animate().translationY(0f).setDuration(ANIMATION_DURATION).start() }
    }

    /** Puts the content back at once, without animation. */
    fun reset() {
        dragging = false
        contentViews().forEach {
            // A running slide is cancelled first, or it would keep moving the child after
            // translationY is set.
            it.animate().cancel()
            it.translationY = 0f
        }
    }

    private fun contentViews(): List<View> = (0 until childCount).map { getChildAt(it) }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Not draggable: the children get every event.
        if (!draggable) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.rawY - downY
                // Only an upward move beyond the touch slop starts a drag; taps reach the buttons.
                if (dy < -touchSlop && abs(dy) > touchSlop) {
                    dragging = true
                    onDragListener?.invoke(DRAG_STARTED)
                }
            }
        }
        // Once this returns true the layout takes the rest of the gesture, and the children
        // receive a cancel.
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!draggable) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.rawY
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // The content follows the finger upwards only.
                val dy = (event.rawY - downY).coerceAtMost(0f)
                // For example, a finger 150 px above its start moves all children to -150; a
                // finger 80 px below gives 0, so the content never moves down.
                contentViews().forEach { it.translationY = dy }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A cancel is handled like a release, so an interrupted drag still snaps back or
                // dismisses.
                dragging = false
                val dy = (event.rawY - downY).coerceAtMost(0f)
                // For example, with height 1800 the limit is 600: a release 700 px up dismisses,
                // 500 px up restores; height 0 (not yet laid out) always restores.
                if (height > 0 && -dy > height / 3f) {
                    contentViews().forEach {
                        // Slides fully above the top edge; the listener is told right away, not
                        // when the animation ends.
                        it.animate().translationY(-height.toFloat()).setDuration(ANIMATION_DURATION).start()
                    }
                    onDragListener?.invoke(DRAG_DISMISSED)
                } else {
                    resetPosition()
                    onDragListener?.invoke(DRAG_RESTORED)
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
