/*
 * Shows a guide hint from an inflated layout: a hand image bobs up 16 px and a ripple image pulses
 * to 1.28x scale, both looping forever. Every constructor inflates the layout into this
 * FrameLayout. start builds the animators on first use and starts them, while stop cancels them,
 * so later start calls reuse the same animators. start relies on the inflated ids being present,
 * as it looks up both image views with findViewById.
 */
package me.zennerel.live.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import app.live.core.LayoutIds
import app.live.core.LiveIds

/**
 * Guide click view.
 */
internal class GuideClickView : FrameLayout {

    /**
     * Built on the first start and kept for later start and stop cycles.
     */
    private var handAnimator: ObjectAnimator? = null
    private var rippleSet: AnimatorSet? = null

    constructor(context: Context) : super(context) {
        inflateLayout(context)
    }

    constructor(context: Context, set: AttributeSet?) : super(context, set) {
        inflateLayout(context)
    }

    constructor(context: Context, set: AttributeSet?, defStyleAttr: Int) : super(context, set, defStyleAttr) {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        LayoutInflater.from(context).inflate(LayoutIds.live_guide_click_view, this, true)
    }

    /**
     * Safe to call before start because both fields are still null then. Cancel leaves the views
     * at whatever offset and scale they had reached.
     */
    fun stop() {
        handAnimator?.cancel()
        rippleSet?.cancel()
    }

    fun start() {
        if (handAnimator == null) {
            // Moving from 0 to -16 lifts the hand; INFINITE with REVERSE brings it back, so one
            // up-and-down cycle takes 2 × 768 = 1536 ms.
            handAnimator = ObjectAnimator.ofFloat(findViewById<ImageView>(LiveIds.iv_guide_hand), View.TRANSLATION_Y, 0f, -16f)
            handAnimator?.let {
                it.duration = 768
                it.repeatCount = ObjectAnimator.INFINITE
                it.repeatMode = ObjectAnimator.REVERSE
                it.interpolator = LinearInterpolator()
            }
        }

        if (rippleSet == null) {
            // Both axes animate the same ripple view with identical timing, so it scales
            // uniformly.
            val rippleAnimatorX = ObjectAnimator.ofFloat(findViewById<ImageView>(LiveIds.iv_guide_ripple), View.SCALE_X, 1.0f, 1.28f)
            val rippleAnimatorY = ObjectAnimator.ofFloat(findViewById<ImageView>(LiveIds.iv_guide_ripple), View.SCALE_Y, 1.0f, 1.28f)
            rippleSet = AnimatorSet()
            rippleAnimatorX.duration = 768
            rippleAnimatorX.repeatCount = ObjectAnimator.INFINITE
            rippleAnimatorX.repeatMode = ObjectAnimator.REVERSE
            rippleAnimatorY.duration = 768
            rippleAnimatorY.repeatCount = ObjectAnimator.INFINITE
            rippleAnimatorY.repeatMode = ObjectAnimator.REVERSE
            rippleSet?.playTogether(rippleAnimatorX, rippleAnimatorY)
            // An interpolator set on an AnimatorSet is passed to its child animators, so both
            // scale axes run linearly.
            rippleSet?.interpolator = LinearInterpolator()
        }

        handAnimator?.start()
        rippleSet?.start()
    }
}
