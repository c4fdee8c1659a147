/*
 * Plays a frame animation by swapping the view's background through a chain of posted Runnables,
 * each frame posting the next after frameDelay ms. onRangeChanged starts a run with a frame array
 * and a mode that sets the frame budget and delay. scheduleFrame then steps through the array,
 * wrapping to 0, until the tick count passes lastFrame. isRunning blocks restarts and stops the
 * chain, while detaching or clearAnimation clear it. The listener hears start and end.
 */
package me.zennerel.live.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.imageurl.AnimatedList
import app.imageurl.AnimationListener

class GameAnimImageView : AppCompatImageView, AnimatedList {

    private var listener: AnimationListener? = null
    /**
     * Must be assigned by onRangeChanged before any frame runs, or reading this lateinit field
     * throws.
     */
    private lateinit var frameRes: IntArray //图片资源集合
    /**
     * Counts ticks, not array positions: it keeps growing past frameRes.size when the frames wrap
     * around.
     */
    private var frameIndex: Int = 0 //当前放到第几帧了
    var isRunning: Boolean = false //是否运动
    private var frameRunnable: Runnable? = null //帧动画Runnable
    private var frameDelay = 100 //帧时间间距
    /**
     * Upper bound for frameIndex; 900 applies only if a run starts with a mode outside 30 to 33
     * and no earlier run set it.
     */
    private var lastFrame = 900 //最后一帧

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Only clears the flag; an already posted frame still paints once, then stops without calling
     * onAnimationEnd.
     */
    override fun clearAnimation() {
        super.clearAnimation()
        isRunning = false
    }

    override fun onDetachedFromWindow() {
        //控件结束运动
        listener?.onAnimationEnd()
        // Each Runnable posts its successor only when it runs, so the latest one is the only
        // pending one and removing it ends the chain.
        frameRunnable?.let {
            removeCallbacks(it)
            frameRunnable = null
        }
        isRunning = false
        super.onDetachedFromWindow()
    }

    override fun setAnimationListener(listener: AnimationListener) {
        this.listener = listener
    }

    override fun onRangeChanged(frames: IntArray, mode: Int) {
        if (frames == null) { //判断是否有图片资源文件
            return
        }

        if (isRunning) { //避免重复运行
            return
        }

        this.frameRes = frames

        frameRunnable?.let {
            removeCallbacks(it)
            frameRunnable = null
        }

        isRunning = true //标记运行

        // Example with 5 frames: modes 30 and 31 give lastFrame 4 at 100 ms, mode 32 gives 16 at
        // 150 ms, and mode 33 gives 12 at 100 ms. Any other mode keeps the previous lastFrame and
        // frameDelay.
        when (mode) {
            30 -> {
                lastFrame = frames.size - 1
                frameDelay = 100
            }
            31 -> {
                lastFrame = frames.size - 1
                frameDelay = 100
            }
            32 -> {
                lastFrame = (frames.size - 1) * 4
                frameDelay = 150
            }
            33 -> {
                lastFrame = (frames.size - 1) * 3
                frameDelay = 100
            }
        }

        //标记开始运动
        listener?.onAnimationStart()

        //正确的开始帧
        frameIndex = 0

        scheduleFrame(0, immediate = true) //设置帧动画
    }

    /**
     * 设置帧动画
     *
     * @param index 帧
     */
    fun scheduleFrame(index: Int, immediate: Boolean = false) {
        // The background is set before the isRunning check, so a stopped run still paints the
        // frame that was pending.
        frameRunnable = Runnable {
            setBackgroundResource(frameRes[index])
            if (!isRunning) {
                return@Runnable
            }

            // The run ends when frameIndex exceeds lastFrame. With lastFrame 4 and 5 frames,
            // indices 0 to 4 show and then index 0 shows once more before the end fires.
            if (lastFrame < frameIndex) {
                //控件结束运动
                isRunning = false
                listener?.onAnimationEnd()
            } else {
                ++frameIndex
                // Wraps to the first frame after the last, letting modes 32 and 33 loop the array
                // several times.
                var idx = index + 1
                if (idx > frameRes.size - 1) {
                    idx = 0
                }

                scheduleFrame(idx)
            }
        }
        // Replacing frameRunnable on every call keeps removeCallbacks in onRangeChanged and
        // onDetachedFromWindow aimed at the newest pending frame.
        postDelayed(frameRunnable, if (immediate) 0 else frameDelay.toLong())
    }

}
