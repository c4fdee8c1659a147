/*
 * A full-screen dialog that cannot be cancelled by the user shows voice-recording feedback in
 * three states: recording with an animated icon and running timer, too short, and cancel. Each
 * state method shows the dialog if it is hidden. initViews must be called first, because until
 * then the view fields are null and every update silently does nothing. startCountdown drives the
 * timer label from an Rx interval. resetTimer stops it, and dismiss also calls resetTimer. Touch
 * events go to an optional listener before normal dispatch, and tapping v_click calls onCancel.
 */
package app.ui.recording

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.call.common.ColorRes
import app.call.common.DrawableRes
import app.resources.IdRes
import app.call.common.LayoutRes
import app.call.common.StringResources
import app.util.setClickInterval
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

class RecordingDialog(context: Context, themeId: Int, val onCancel: () -> Unit) :
        Dialog(context, themeId) {

    private var tipText: TextView? = null
    private var iconView: ImageView? = null
    private var countTimeView: TextView? = null
    private var touchListener: DialogTouchListener? = null
    private var timerSubscription: Disposable? = null

    // Inflates the layout and binds its views; not called by the constructor.
    fun initViews() {
        // Inflated with a null parent, so the root's layout params are ignored; show sets the
        // window size instead.
        val view = LayoutInflater.from(context).inflate(LayoutRes.widget_recording_audio, null)
        setContentView(view)
        // Neither outside taps nor back close it, so it closes only through onCancel or a dismiss
        // call.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        tipText = view.findViewById(IdRes.tv_record_audio)
        iconView = view.findViewById(IdRes.iv_record_audio)
        val content = view.findViewById<LinearLayout>(IdRes.fl_record_audio)
        countTimeView = view.findViewById(IdRes.tv_count_time)
        val vClick = view.findViewById<View>(IdRes.v_click)
        vClick.setClickInterval {
            onCancel()
        }
    }

    fun showRecording(animId: Int) {
        if (!isShowing) {
            show()
        }
        countTimeView?.visibility = android.view.View.VISIBLE
        // animId is passed to setText, so it must be a string resource id.
        tipText?.setText(animId)
        tipText?.setTextColor(ContextCompat.getColor(context, ColorRes.recording_dialog_text_color_default))

        val drawable = iconView?.drawable
        // The existing animation restarts if the icon still holds one. If showShort or showCancel
        // swapped in a static image, the animation drawable is reloaded and started.
        if (drawable is AnimationDrawable) {
            drawable.start()
        } else {
            iconView?.setImageResource(DrawableRes.widget_recording_dialog_animation)
            (iconView?.drawable as? AnimationDrawable)?.start()
        }

    }

    fun showShort() {
        if (!isShowing) {
            show()
        }
        // INVISIBLE keeps the label's space in the layout. The timer keeps running here; only its
        // label is hidden.
        countTimeView?.visibility = android.view.View.INVISIBLE
        tipText?.setText(StringResources.widget_recording_dialog_short)
        tipText?.setTextColor(ContextCompat.getColor(context, ColorRes.recording_dialog_text_color_default))

        val drawable = iconView?.drawable
        // The animation is stopped before its drawable is replaced by the static image.
        if (drawable is AnimationDrawable) {
            drawable.stop()
        }
        iconView?.setImageResource(DrawableRes.widget_recording_dialog_short)

    }

    fun showCancel() {
        if (!isShowing) {
            show()
        }
        countTimeView?.visibility = android.view.View.INVISIBLE
        tipText?.setText(StringResources.widget_recording_dialog_cancel)
        tipText?.setTextColor(ContextCompat.getColor(context, ColorRes.recording_dialog_text_color_cancel))
        val drawable = iconView?.drawable
        if (drawable is AnimationDrawable) {
            drawable.stop()
        }
        iconView?.setImageResource(DrawableRes.widget_recording_dialog_cancel)
    }

    fun startCountdown() {
        // Any earlier subscription is disposed first, so two intervals never update the label
        // together.
        resetTimer()
        // interval(0, 1 s) emits 0 at once and then 1, 2 and so on each second on a computation
        // thread. observeOn moves the label update to the main thread.
        timerSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // elapsed seconds, shown as 0:SS while under one minute
                    val count = it + 1
                    // For example, emission 4 gives count 5 and shows 0:05. From emission 59
                    // (count 60) on, the label stays at 0:59 while the interval keeps ticking.
                    if (count < 60) {
                        countTimeView?.let { view ->
                            view.text = String.format("0:%02d", count % 60)
                        }
                    }
                }, NoOpErrorConsumer)
    }

    fun resetTimer() {
        // Sets the label to 0:00 even when no timer is running. The disposed Disposable stays in
        // the field.
        countTimeView?.text = "0:00"
        // A null subscription makes this comparison null rather than false, so dispose is skipped.
        if (timerSubscription?.isDisposed == false) {
            timerSubscription?.dispose()
        }
    }

    fun setOnDialogTouchListener(listener: DialogTouchListener) {
        this.touchListener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener sees every event, including ones the dialog then consumes.
        touchListener?.onDialogTouch(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun dismiss() {
        // Stops the timer so its subscription does not outlive the dialog.
        resetTimer()
        super.dismiss()
    }

    override fun show() {
        // Window attributes are applied after super.show. The dialog fills the screen, anchored to
        // the bottom, with the decor padding removed.
        super.show()
        window?.let { dialogWindow ->
            val layoutParams = dialogWindow.attributes
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            dialogWindow.decorView.setPadding(0, 0, 0, 0)
            dialogWindow.attributes = layoutParams
        }
    }

    /**
     * Receives every raw MotionEvent from dispatchTouchEvent.
     */
    interface DialogTouchListener {
        fun onDialogTouch(ev: MotionEvent)
    }
}
