/*
 * Shows a bottom dialog for hold-to-record screen capture. Pressing the record button bounces it
 * and asks the presenter for screen capture. Dragging the finger off the button marks the take as
 * cancelled and changes the tip text. Releasing the button hands that cancelled flag to the
 * presenter. A 30-second linear animation slides a full-width progress bar in from the left,
 * recolours it once it passes three seconds, and reports the cancelled flag to the presenter when
 * it ends. The presenter is built lazily from the factory arguments, receives activity results,
 * and is released on destroy.
 */
package live.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.imageurl.BaseView
import app.ui.recording.ToastUtils
import app.live.core.DrawableIds
import app.live.core.LayoutIds
import app.live.core.LiveIds
import app.live.core.StringIds
import app.live.core.StyleIds
import app.live.presenter.ScreenSharePresenter

class RecordDialog : DialogFragment(), BaseView {

    companion object Factory {
        /**
         * Stores the four values in the arguments bundle under the keys the presenter's lazy block
         * reads back. Arguments are kept when the fragment is recreated, so the presenter gets the
         * same inputs after a restore.
         */
        fun newInstance(
            liveId: String?,
            isOwner: Boolean,
            ownerName: String?,
            ownerAvatar: String?
        ): RecordDialog {
            val fragment = RecordDialog()
            val args = Bundle()
            args.putString("liveId", liveId)
            args.putBoolean("isOwner", isOwner)
            args.putString("ownerName", ownerName)
            args.putString("ownerAvatar", ownerAvatar)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Display width in pixels, set in onViewCreated. The progress bar is parked at minus this
     * width so it sits fully off-screen to the left. The width stays 0 if there is no context.
     */
    private var screenWidth = 0f
    private var progressColor = Color.parseColor("#FF00FF")
    /**
     * Latches to true the first time the animation runs past three seconds, so the bar is
     * recoloured once. Nothing in this class sets it back to false.
     */
    private var thresholdReached = false
    /**
     * Reused by isPointInView on every move event instead of allocating a new rectangle each time.
     */
    private val buttonRect = RectF()
    /**
     * True while the finger is outside the record button. It is reset on each press and passed to
     * presenter.finishRecording on release and when the progress animation ends.
     */
    var cancelled = false
    private var progressAnimator: ObjectAnimator? = null
    /**
     * Built on first access from the arguments; a missing bundle gives a non-owner and the
     * fallback id. The NONE mode does no locking, so it relies on being used only from the main
     * thread, as the lifecycle and touch callbacks here are.
     */
    val presenter: ScreenSharePresenter by lazy(LazyThreadSafetyMode.NONE) {
        val liveId = arguments?.getString("liveId") ?: ""
        val isOwner = arguments?.getBoolean("isOwner") ?: false
        val ownerName = arguments?.getString("ownerName")
        val ownerAvatar = arguments?.getString("ownerAvatar")
        ScreenSharePresenter(this, liveId, isOwner, ownerName, ownerAvatar)
    }

    // 显示取消提示语
    fun showCancelTips() {
        requireView().findViewById<TextView>(LiveIds.tv_record_tips).setText(StringIds.cancel)
    }

    // 显示录制提示语
    fun showRecordTips() {
        requireView().findViewById<TextView>(LiveIds.tv_record_tips).setText(StringIds.live_video_record_tips)
    }

    // 显示录制提示语
    fun resetRecordTips() {
        requireView().findViewById<TextView>(LiveIds.tv_record_tips).setText(StringIds.live_video_record_tips)
    }

    // 启动录制进度动画
    fun startProgress() {
        // resetProgress removes the listeners of the take before, so each take attaches its own.
        progressAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Fires both when the 30 seconds run out and when cancel() stops the animator,
                // because cancel() also ends it. That includes the cancel in onPause.
                presenter.finishRecording(cancelled)
            }
        })
        // Each start replays from -screenWidth, so the 30-second count begins again from zero.
        progressAnimator?.start()
    }

    // 停止进度动画并复位进度条
    fun resetProgress() {
        // Listeners are dropped before cancel(), because cancel() fires onAnimationEnd, which
        // would otherwise call finishRecording during a plain reset.
        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()
        val vProgress = view?.findViewById<View>(LiveIds.v_record_progress)
        vProgress?.translationX = -screenWidth
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Every result goes to the presenter unchanged, after the fragment's own handling.
        presenter.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, StyleIds.AppTheme_BottomDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val window = dialog?.window
        val params = window?.attributes
        // The dialog already exists here, because DialogFragment creates it before onCreateView,
        // so its window can be anchored to the bottom edge.
        params?.gravity = android.view.Gravity.BOTTOM
        return inflater.inflate(LayoutIds.live_dialog_record, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listeners go first so that this cancel() cannot reach finishRecording. Accessing
        // presenter here builds it if nothing used it before.
        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()
        presenter.release()
    }

    override fun onPause() {
        super.onPause()
        if (progressAnimator?.isRunning == true) {
            // cancel() triggers the end listener, so pausing mid-take calls finishRecording with
            // the current flag. The threshold update listener is then removed for the rest of this
            // dialog's life.
            progressAnimator?.cancel()
            progressAnimator?.removeAllUpdateListeners()
        }
    }

    override fun onStart() {
        super.onStart()
        // Sized in onStart, when the dialog window is being shown: full width, with the height
        // taken from the layout.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val metrics = context?.resources?.displayMetrics
        // Takes the width from display metrics, or 0 without a context.
        screenWidth = metrics?.widthPixels?.toFloat() ?: 0f
        val vProgress = requireView().findViewById<View>(LiveIds.v_record_progress)
        vProgress.translationX = -screenWidth
        // Slides the bar from fully hidden to fully shown over 30 s at a constant speed. On a 1080
        // px screen it moves 36 px per second.
        progressAnimator = ObjectAnimator.ofFloat(
            requireView().findViewById<View>(LiveIds.v_record_progress),
            View.TRANSLATION_X,
            -screenWidth,
            0f
        )
        progressAnimator?.setInterpolator(LinearInterpolator())
        progressAnimator?.setDuration(30 * 1000L)
        // On the first frame with more than 3000 ms of play time, the bar is recoloured. On a 1080
        // px screen the bar then sits near translationX -972.
        progressAnimator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                if (!thresholdReached) {
                    val currentPlayTime = valueAnimator.currentPlayTime
                    if (currentPlayTime > 3 * 1000L) {
                        thresholdReached = true
                        val vProgressBar =
                            this@RecordDialog.view?.findViewById<View>(LiveIds.v_record_progress)
                        vProgressBar?.setBackgroundColor(progressColor)
                    }
                }
            }
        })
        val vThreshold = requireView().findViewById<View>(LiveIds.v_record_threshold)
        // Places the threshold marker at 9.5% of the width. On a 1080 px screen that is 102.6 px,
        // with the Double result narrowed to Float.
        vThreshold.translationX = (screenWidth * 0.095).toFloat()
        requireView().findViewById<ImageView>(LiveIds.iv_record_button)
            .setOnTouchListener(object : View.OnTouchListener {
                // Returning true for every event keeps this button receiving the move and up
                // events of the gesture.
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // A new press clears any earlier cancel. The button shrinks to half
                            // size and bounces back over one second before screen capture is
                            // requested.
                            cancelled = false
                            val ivButton =
                                requireView().findViewById<ImageView>(LiveIds.iv_record_button)
                            ivButton.scaleX = 0.5f
                            ivButton.scaleY = 0.5f
                            requireView().findViewById<ImageView>(LiveIds.iv_record_button)
                                .animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setInterpolator(BounceInterpolator())
                                .setDuration(1000)
                                .start()
                            presenter.requestScreenCapture()
                        }

                        MotionEvent.ACTION_UP -> {
                            // Hands over the flag as the last move event left it.
                            presenter.finishRecording(cancelled)
                        }

                        MotionEvent.ACTION_MOVE -> {
                            // Raw coordinates are screen-based, so they match the button's
                            // on-screen rectangle from isPointInView.
                            val inBoundary = isPointInView(
                                v,
                                event.rawX,
                                event.rawY
                            )
                            if (inBoundary) {
                                cancelled = false
                                val tvTips =
                                    requireView().findViewById<TextView>(LiveIds.tv_record_tips)
                                tvTips.setText(StringIds.live_video_record_tips)
                            } else {
                                cancelled = true
                                val tvTips =
                                    requireView().findViewById<TextView>(LiveIds.tv_record_tips)
                                tvTips.setText(StringIds.live_video_record_cancel)
                            }
                        }
                    }
                    return true
                }
            })
        requireView().findViewById<TextView>(LiveIds.tv_record_tips)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // This dismiss variant does not throw if state was already saved.
                    dismissAllowingStateLoss()
                }
            })

    }

    /**
     * Builds the view's screen rectangle from its top-left location plus its size. RectF.contains
     * includes the left and top edges but not the right and bottom. For a 200x200 button at (100,
     * 1500), the point (300, 1600) counts as outside.
     */
    private fun isPointInView(view: View, rawX: Float, rawY: Float): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        buttonRect.left = location[0].toFloat()
        buttonRect.top = location[1].toFloat()
        buttonRect.right = (location[0] + view.width).toFloat()
        buttonRect.bottom = (location[1] + view.height).toFloat()
        return buttonRect.contains(rawX, rawY)
    }

    /**
     * isOpen true shows the start drawable and false shows the stop drawable. Nothing happens when
     * the view is gone.
     */
    fun updateRecordButton(isOpen: Boolean) {
        val vButton = view?.findViewById<ImageView>(LiveIds.iv_record_button)
        if (isOpen) {
            vButton?.setImageResource(DrawableIds.live_record_start)
        } else {
            vButton?.setImageResource(DrawableIds.live_record_stop)
        }
    }

    fun showToast(toast: String) {
        // Skips the toast once the fragment is detached from its activity.
        if (activity != null) {
            ToastUtils.showToast(activity, toast, 0)
        }
    }
}
