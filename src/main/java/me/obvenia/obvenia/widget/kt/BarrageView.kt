/*
 * Scrolls text lines from right to left across a RelativeLayout, each on one of mBarrageCount
 * stacked rows. showTexts resets the view, copies the texts and picks a schedule. With fewer texts
 * than rows, each text gets one looping barrage, started a second apart. Otherwise an RxJava
 * interval spawns a one-shot barrage every mFirstLaunchDuration, cycling through rows and texts.
 * Pending timers live in mCompositeSubscription and looping animators in mLoopingAnimators;
 * showTexts, clearBarrages and detaching clear both, and reattaching restarts from the kept texts.
 */
package me.obvenia.obvenia.widget.kt

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import me.obvenia.obvenia.R
import me.obvenia.obvenia.debug.DebugConfig
import org.jetbrains.anko.dip
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import java.util.concurrent.TimeUnit

class BarrageView : RelativeLayout {
    var mBarrageCount: Int = 0
    var mTextSize: Float = 0.toFloat()
    private val mTextArray = arrayListOf<String>()
    /**
     * Pixel height of one row; a barrage's top margin is this times its row index.
     */
    private var rowHeight: Int = 0
    var mFirstLaunchDuration = 2000L
    /**
     * Holds only looping animators so they can be cancelled; one-shot animators end on their own.
     */
    private val mLoopingAnimators = arrayListOf<Animator>()
    /**
     * Created on first use without locking.
     */
    private val mCompositeSubscription: CompositeSubscription by lazy(LazyThreadSafetyMode.NONE){
        CompositeSubscription()
    }

    constructor(context: Context) : super(context) {
        initialize(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr)
    }

    private fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) {
        mBarrageCount = 5
        mTextSize = 15f
        // dip returns an Int, so the 144 dp band is split into mBarrageCount rows by integer
        // division.
        rowHeight = getContext().dip(144) / mBarrageCount
    }

    fun showTexts(textArray: ArrayList<String>) {
        visibility = View.VISIBLE
        // Cancelling old timers and looping animators before replacing mTextArray keeps old
        // schedules from indexing into the new list.
        mCompositeSubscription.clear()
        cancelLoopingAnimators()
        if (childCount > 0) {
            removeAllViews()
        }
        mTextArray.clear()
        mTextArray.addAll(textArray)

        if (!DebugConfig.isLogDisabled()) {
            val message = "textArray=" + textArray.size + "==mTextArray=" + mTextArray.size
            for (start in 0 until message.length step 4000) {
                Log.i("barrage", message.substring(start))
            }
        }

        if (mTextArray.size != 0) {
            // For example, 3 texts with 5 rows give three looping barrages on rows 0, 1 and 2,
            // while 7 texts use the interval.
            if (mTextArray.size >= mBarrageCount) {
                scheduleRepeatingBarrage()
            } else {
                scheduleInitialBarrages()
            }
        }
    }

    private fun scheduleInitialBarrages() {
        for (b in 0 until mTextArray.size) {
            // Text b starts after b seconds on row b; this branch runs only when there are fewer
            // texts than rows, so every row index is in range.
            mCompositeSubscription.add(Observable.timer((b * 1000).toLong(), TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Subscriber<Long>() {
                        override fun onCompleted() {

                        }

                        override fun onError(e: Throwable?) {

                        }

                        override fun onNext(t: Long?) {
                            createBarrageWithIndex(b, b, true)
                        }
                    }))
        }
    }

    private fun scheduleRepeatingBarrage() {
        // The interval emits 0, 1, 2 and so on, with the first value after mFirstLaunchDuration.
        mCompositeSubscription.add(Observable.interval(mFirstLaunchDuration, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<Long>() {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable?) {

                    }

                    override fun onNext(t: Long) {
                        // With 5 rows and 6 texts, t = 7 puts text 1 on row 2.
                        createBarrageWithIndex((t % mBarrageCount).toInt(), (t % mTextArray.size).toInt())
                    }
                }))
    }

    private fun createBarrageWithIndex(topMarginCoefficient: Int, index: Int, infinite: Boolean = false) {
        val textV = TextView(context)
        textV.text = mTextArray[index]
        textV.textSize = mTextSize
        textV.setTextColor(Color.parseColor("#ffffff"))
        textV.background = context.resources.getDrawable(R.drawable.bg_rect_barrage)
        // The barrage starts at the view's right edge, less the left padding, and ends its own
        // measured width past the left edge, fully hidden.
        val fromXValue = (right - left - paddingLeft).toFloat()
        val toXValue = (-measureTextWidth(textV)).toFloat()

        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        params.topMargin = rowHeight * topMarginCoefficient
        if (!DebugConfig.isLogDisabled()) {
            val message = "$topMarginCoefficient = ${params.topMargin}"
            for (start in 0 until message.length step 4000) {
                Log.i("topMargin", message.substring(start))
            }
        }

        addView(textV, params)

        // With fromX 1000 and toX -200, the duration is 6000 * 1200 / 1000 = 7200 ms.
        val alphaAnimator = ObjectAnimator.ofFloat<View>(textV, View.TRANSLATION_X, fromXValue, toXValue)
        // Scale the duration by the distance so every barrage moves at the same speed
        alphaAnimator.duration = (6000 * ((fromXValue - toXValue) / fromXValue)).toLong()
        if (infinite) {
            alphaAnimator.repeatCount = ObjectAnimator.INFINITE
            alphaAnimator.repeatMode = ObjectAnimator.RESTART
            mLoopingAnimators.add(alphaAnimator)
        }
        alphaAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // Cancelling an animator also reaches onAnimationEnd, so cancelled looping barrages
            // are removed as well.
            override fun onAnimationEnd(animation: Animator?) {
                textV.clearAnimation()
                removeView(textV)
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }
        })
        alphaAnimator.start()
    }

    private fun measureTextWidth(textView: TextView): Int {
        val bounds = Rect()
        val textPaint = textView.paint
        textPaint.getTextBounds(textView.text.toString(), 0, textView.text.length, bounds)

        // Width of the glyph bounds plus a fixed 40 px.
        return bounds.width() + 40
    }

    fun clearBarrages() {
        // Does nothing while no texts are held.
        if (mTextArray.isEmpty()) return
        mCompositeSubscription.clear()
        cancelLoopingAnimators()
        clearAnimation()
        mTextArray.clear()
        if (childCount > 0) {
            for (index in 0 until childCount) {
                getChildAt(index).clearAnimation()
            }
            removeAllViews()
        }
    }

    private fun cancelLoopingAnimators() {
        // Iterating a copy leaves the field empty before any cancel callback runs.
        val animators = ArrayList(mLoopingAnimators)
        mLoopingAnimators.clear()
        animators.forEach { it.cancel() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts only when texts are kept but no timers are pending, as after a detach. It
        // passes a copy because showTexts clears mTextArray before adding the argument, so passing
        // the field itself would empty it.
        if (mTextArray.isNotEmpty() && !mCompositeSubscription.hasSubscriptions()) {
            showTexts(ArrayList(mTextArray))
        }
    }

    /**
     * Stops timers and looping animators but keeps mTextArray, so onAttachedToWindow can resume
     * the same texts.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mCompositeSubscription.clear()
        cancelLoopingAnimators()
    }
}
