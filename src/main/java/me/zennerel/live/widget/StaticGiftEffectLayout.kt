/*
 * Plays a one-shot fly-out for a gift. addImage adds a fixed-size ImageView loaded by Glide, once
 * for the gift image and once more for selfUrl when it is given. Each image gets its own 1500 ms
 * animator set: it starts at the given window position, converted to this layout's coordinates,
 * moves to the layout's centre, grows threefold and fades. Each view removes itself when its set
 * ends. The centre comes from width and height, so the layout must already have a size.
 */
package me.zennerel.live.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * The effect of a static gift whose combo bar filled up: the gift image rises from its place in
 * the combo row to the middle of the screen, grows and fades. A gift sent to oneself (mode SELF)
 * also shows its border image over it.
 */
class StaticGiftEffectLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val giftWidth = (50 * resources.displayMetrics.density).toInt()
    /**
     * Keeps a 158:111 width-to-height ratio. At density 3 the width is 150 and the height is
     * 150*111/158 = 105 after integer division.
     */
    private val giftHeight = giftWidth * 111 / 158

    /** [location] is the gift image's window position (x, y). */
    fun showEffect(location: FloatArray, imageUrl: String?, selfUrl: String? = null) {
        val views = ArrayList<View>()
        views.add(addImage(location, imageUrl))
        if (selfUrl != null) {
            views.add(addImage(location, selfUrl))
        }
        val windowLocation = IntArray(2)
        // The incoming location is in window coordinates, so this layout's own window offset is
        // subtracted. For example, location (300, 900) with this layout at (0, 200) starts the
        // image at (300, 700).
        getLocationInWindow(windowLocation)
        val targetY = (height - giftHeight) / 2f
        val targetX = (width - giftWidth) / 2f
        for (view in views) {
            AnimatorSet().apply {
                // Both images get the same start, target and timing, so the self image stays over
                // the gift image for the whole run.
                playTogether(ObjectAnimator.ofFloat(view, View.X, location[0] - windowLocation[0], targetX),
                        ObjectAnimator.ofFloat(view, View.Y, location[1] - windowLocation[1], targetY),
                        ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 3f),
                        ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 3f),
                        ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 1f, 0f))
                duration = 1500
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        removeView(view)
                    }
                })
                start()
            }
        }
    }

    private fun addImage(location: FloatArray, url: String?): View {
        val view = ImageView(context)
        addView(view, LayoutParams(giftWidth, giftHeight))
        Glide.with(this).load(url).into(view)
        return view
    }
}
