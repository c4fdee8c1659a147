/*
 * Floats like hearts up the view. Each addHeart builds either an ImageView with one of four heart
 * drawables picked at random, or a CircleImageView that Glide fills with the avatar. Both go to
 * float, which adds the view at a fixed square size and runs two steps in order. First a 300 ms
 * grow from 20% scale and alpha. Then a 2500 ms move along a cubic Bézier from the bottom centre
 * to a random point on the top edge, fading as it goes. BezierEvaluator turns each animation
 * fraction into a point, and the view removes itself when both steps end. Positions come from the
 * layout's current width and height.
 */
package me.zennerel.live.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.obvenia.obvenia.R
import java.util.Random

/**
 * Hearts that float up from the bottom centre along a random curve and fade out (the live room's
 * likes). A heart may carry the sender's avatar instead of a coloured heart.
 */
class PeriscopeLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val random = Random()
    private val hearts = intArrayOf(R.drawable.live_heart_1, R.drawable.live_heart_2, R.drawable.live_heart_3,
            R.drawable.live_heart_4)
    /**
     * 28dp in pixels, for example 84 at density 3. It is used as both sides of every heart and to
     * keep hearts inside the bounds.
     */
    private val heartSize = (28 * resources.displayMetrics.density).toInt()

    /** A plain heart in a random colour. */
    fun addHeart() {
        val view = ImageView(context)
        view.setImageDrawable(ContextCompat.getDrawable(context, hearts[random.nextInt(hearts.size)]))
        float(view)
    }

    /** A heart showing the sender's avatar. */
    fun addHeart(avatarUrl: String?) {
        val view = CircleImageView(context)
        Glide.with(this).load(avatarUrl).into(view)
        float(view)
    }

    private fun float(view: View) {
        val params = LayoutParams(heartSize, heartSize)
        addView(view, params)
        val start = PointF(((width - heartSize) / 2).toFloat(), (height - heartSize).toFloat())
        // The end x lies in [0, width - heartSize), so the heart ends fully inside; with width 400
        // and heartSize 84 that is 0..315. The coerceAtLeast(1) is needed because Random.nextInt
        // throws on a bound of zero or less, which happens before the layout has a size.
        val end = PointF(random.nextInt((width - heartSize).coerceAtLeast(1)).toFloat(), 0f)
        // The two control points are taken across the full width, at two thirds and one third of
        // the height. They pull the path sideways differently for each heart.
        val control1 = PointF(random.nextInt(width.coerceAtLeast(1)).toFloat(), (height * 2 / 3).toFloat())
        val control2 = PointF(random.nextInt(width.coerceAtLeast(1)).toFloat(), (height / 3).toFloat())

        val grow = AnimatorSet().apply {
            playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 0.2f, 1f),
                    ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.2f, 1f),
                    ObjectAnimator.ofFloat(view, View.ALPHA, 0.2f, 1f))
            duration = 300
            interpolator = LinearInterpolator()
        }
        // The start and end given as animator values arrive as p0 and p3 in evaluate. The control
        // points stay fixed for this heart's whole flight.
        val path = ValueAnimator.ofObject(BezierEvaluator(control1, control2), start, end).apply {
            addUpdateListener {
                val point = it.animatedValue as PointF
                view.x = point.x
                view.y = point.y
                // This alpha is set on every frame of the path, so the fade starts from the 1 the
                // grow step ended on.
                view.alpha = 1 - it.animatedFraction
            }
            duration = 2500
            interpolator = AccelerateDecelerateInterpolator()
        }
        // playSequentially runs the move only after the grow ends, about 2.8 s in all. The end
        // listener fires once both are done, so the view stays attached for the whole sequence.
        AnimatorSet().apply {
            playSequentially(grow, path)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    removeView(view)
                }
            })
            start()
        }
    }

    /** A cubic Bézier curve through two control points. */
    private class BezierEvaluator(private val p1: PointF, private val p2: PointF) : TypeEvaluator<PointF> {
        /**
         * Standard cubic form: t=0 returns p0 and t=1 returns p3. At t=0.5 the four points weigh
         * 1/8, 3/8, 3/8 and 1/8.
         */
        override fun evaluate(t: Float, p0: PointF, p3: PointF): PointF {
            val u = 1 - t
            return PointF(
                    u * u * u * p0.x + 3 * u * u * t * p1.x + 3 * u * t * t * p2.x + t * t * t * p3.x,
                    u * u * u * p0.y + 3 * u * u * t * p1.y + 3 * u * t * t * p2.y + t * t * t * p3.y)
        }
    }
}
