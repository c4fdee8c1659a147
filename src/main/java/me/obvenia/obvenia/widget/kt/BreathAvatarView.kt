/*
 * Shows a circular avatar inside three concentric rings that fade in and out in a staggered loop.
 * initialize reads the styled sizes and colours, then builds one frame with the three rings and
 * the avatar, each layer 4dp smaller than the one before, and adds that frame to this view. The
 * rings start fully transparent and stay hidden until startPulse runs. startPulse creates the
 * alpha animators on first use and keeps them for reuse, while stopPulse cancels them and hides
 * the rings again.
 */
package me.obvenia.obvenia.widget.kt

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import de.hdodenhof.circleimageview.CircleImageView
import me.obvenia.obvenia.R
import me.obvenia.obvenia.widget.CircleProgressView
import org.jetbrains.anko.UI
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.internals.AnkoInternals

class BreathAvatarView: FrameLayout {

    private var outerAnimator: ObjectAnimator? = null
    private var middleAnimator: ObjectAnimator? = null
    private var innerAnimator: ObjectAnimator? = null

    /**
     * Size of the outer ring in pixels, from which every inner layer is derived; when either value
     * is zero, both fall back to 50dp.
     */
    private var extraWidth: Int = 0
    private var extraHeight: Int = 0

    private var outerRing: CircleProgressView? = null
    private var middleRing: CircleProgressView? = null
    private var innerRing: CircleProgressView? = null

    private var avatarView: CircleImageView? = null

    /**
     * Zero means the avatar keeps the CircleImageView default border colour.
     */
    private var avatarBorderColor: Int = 0
    private var borderWidth: Float = 0f

    constructor(context: Context): super(context) {
        initialize(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initialize(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        initialize(context, attributeSet, defStyleAttr)
    }

    private fun initialize(context: Context, attrs: AttributeSet?, defStyle: Int = 0) {
        if (attrs != null) {
            // The indices 0 to 3 follow the order of entries in R.styleable.BreathAvatarView
            // (colour, border width, width, height), so reordering that declaration changes which
            // value lands where.
            val ta = context.obtainStyledAttributes(attrs, R.styleable.BreathAvatarView, defStyle, 0)
            avatarBorderColor = ta.getColor(0, 0)

            borderWidth = ta.getDimension(1, 0f)

            extraWidth = ta.getDimension(2, 0f).toInt()
            extraHeight = ta.getDimension(3, 0f).toInt()

            ta.recycle()
        }
        // Both values are replaced together, so a width of 80dp with no height set ends up as
        // 50x50 rather than keeping the 80dp.
        if (extraWidth == 0 || extraHeight == 0) {
            extraWidth = dip(50)
            extraHeight = extraWidth
        }
        if (extraWidth == 0 || extraHeight == 0) {
            throw Exception("extraWidth and extraHeight must be > 0")
        }

        val view = context.UI {
            frameLayout {
                // This is the inset between layers; with the 50dp default the outer ring is 50dp,
                // the middle ring 46dp, the inner ring 42dp and the avatar 38dp, all centred.
                val ot = dip(4)
                val ringColor = Color.parseColor("#0ee6e8")

                // Each child is built with the layout's (theme-wrapped) context and added before its layout params are set.
                outerRing = CircleProgressView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).apply {
                    setBaseColor(ringColor)
                    setArcWidth(dip(1.2f))
                    // The rings are invisible until startPulse animates their alpha, and stopPulse
                    // sets it back to zero.
                    alpha = 0f
                }.also { AnkoInternals.addView(this, it) }.lparams(extraWidth, extraHeight) {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                }
                middleRing = CircleProgressView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).apply {
                    setBaseColor(ringColor)
                    setArcWidth(dip(0.9f))
                    alpha = 0f
                }.also { AnkoInternals.addView(this, it) }.lparams(extraWidth - ot, extraHeight - ot) {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                }
                innerRing = CircleProgressView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).apply {
                    setBaseColor(ringColor)
                    setArcWidth(dip(0.8f))
                    alpha = 0f
                }.also { AnkoInternals.addView(this, it) }.lparams(extraWidth - ot * 2, extraHeight - ot * 2) {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                }
                avatarView = CircleImageView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).apply {
                    // A zero colour or width from the attributes leaves the library default in
                    // place instead of forcing a zero border.
                    if (avatarBorderColor != 0) {
                        setBorderColor(avatarBorderColor)
                    }
                    if (this@BreathAvatarView.borderWidth != 0f) {
                        setBorderWidth(this@BreathAvatarView.borderWidth.toInt())
                    }
                }.also { AnkoInternals.addView(this, it) }.lparams(extraWidth - ot * 3, extraHeight - ot * 3) {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                }
            }
        }.view
        // The built frame fills this view, so the centred rings sit in the middle of whatever size
        // this view receives.
        this.addView(view, ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getCiecleImageView(): CircleImageView? {
        return avatarView
    }

    fun getExtraWidth(): Int {
        return extraWidth
    }

    fun getExtraHeight(): Int {
        return extraHeight
    }

    fun setAvatarBorderColor(color: Int) {
        if (avatarView != null) {
            avatarView!!.borderColor = color
        }
        avatarBorderColor = color
    }

    /**
     * This overrides the fixed cyan that initialize gave all three rings.
     */
    fun setCircleBaseColor(color: Int) {
        outerRing?.setBaseColor(color)
        middleRing?.setBaseColor(color)
        innerRing?.setBaseColor(color)
    }

    /**
     * Each animator runs alpha 0, up to a peak, then back to 0 and repeats forever; because the
     * curve is symmetric, REVERSE looks the same on every pass. The durations of 1000, 900 and 800
     * ms let the rings drift out of phase, and the delays of 0, 100 and 200 ms make the first wave
     * spread from the inner ring outward. A running animator is left alone, so repeated calls do
     * not restart it.
     */
    fun startPulse() {
        if (outerAnimator == null) {
            outerAnimator = ObjectAnimator.ofFloat(outerRing, View.ALPHA, 0f, 0.6f, 0f)
            outerAnimator?.duration = 800
            outerAnimator?.repeatMode = ValueAnimator.REVERSE
            outerAnimator?.repeatCount = ValueAnimator.INFINITE
        }

        if (middleAnimator == null) {
            middleAnimator = ObjectAnimator.ofFloat(middleRing, View.ALPHA, 0f, 0.8f, 0f)
            middleAnimator?.duration = 900
            middleAnimator?.repeatMode = ValueAnimator.REVERSE
            middleAnimator?.repeatCount = ValueAnimator.INFINITE
        }

        if (innerAnimator == null) {
            innerAnimator = ObjectAnimator.ofFloat(innerRing, View.ALPHA, 0f, 1f, 0f)
            innerAnimator?.duration = 1000
            innerAnimator?.repeatMode = ValueAnimator.REVERSE
            innerAnimator?.repeatCount = ValueAnimator.INFINITE
        }

        if (innerAnimator?.isRunning == false) {
            innerAnimator?.start()

        }
        if (middleAnimator?.isRunning == false) {
            middleAnimator?.startDelay = 100
            middleAnimator?.start()

        }
        if (outerAnimator?.isRunning == false) {
            outerAnimator?.startDelay = 200
            outerAnimator?.start()
        }
    }

    /**
     * isStarted also covers the start delay set on the outer and middle animators, so a pulse
     * still waiting to begin is cancelled as well.
     */
    fun stopPulse() {
        if (outerAnimator?.isStarted == true) {
            outerAnimator?.cancel()
        }
        if (middleAnimator?.isStarted == true) {
            middleAnimator?.cancel()
        }
        if (innerAnimator?.isRunning == true) {
            innerAnimator?.cancel()

        }

        // cancel leaves each ring at whatever alpha it had reached, so the alphas are forced back
        // to zero here to hide the rings.
        if (outerRing?.alpha != 0f) {
            outerRing?.alpha = 0f
        }
        if (middleRing?.alpha != 0f) {
            middleRing?.alpha = 0f
        }
        if (innerRing?.alpha != 0f) {
            innerRing?.alpha = 0f
        }
    }


}
