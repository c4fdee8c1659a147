/*
 * Implements a press-and-hold voice recording button. A touch down checks preconditions, mutes
 * remote call audio and tells the listener to start. Moves switch between a recording state and a
 * cancel state depending on whether the finger is still over the view. Release reports finish only
 * when the hold reached validDuration; otherwise, or when the finger was released outside the
 * view, it reports cancel. A RecordingDialog built once at construction shows the matching prompt
 * throughout the gesture.
 */
package me.zennerel.im.widget

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.call.common.AppState
import app.call.common.CallState
import app.agora.AgoraEngineHolder
import app.download.PermissionUtils
import app.core.im.R
import app.ui.recording.RecordingDialog
import app.ui.recording.ToastUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

class ChatAudioRecordView : AppCompatTextView {
    // 0: idle, 1: recording, 2: moved outside the view to cancel
    private var recordState = 0
    private var listener: RecordListener? = null
    /**
     * Wall-clock time of the accepted ACTION_DOWN; subtracted from lastTouchTime on release to get
     * the hold length.
     */
    private var recordStartTime: Long = 0
    /**
     * Set on every UP or CANCEL. A DOWN within 500 ms of it is refused, and it also serves as the
     * release time in the duration check.
     */
    private var lastTouchTime: Long = 0
    /**
     * True only between an accepted DOWN and the end of that gesture or a reset(); while false,
     * MOVE and UP skip all listener callbacks and the audio unmute.
     */
    private var isRecording = false
    private var dialog: RecordingDialog? = null
    private var timerDisposable: Disposable? = null
    private val screenRect = RectF()
    /**
     * Minimum hold in milliseconds for onRecordFinish. With the default 1500, a release 1200 ms
     * after the press becomes onRecordCancel with the short-recording prompt.
     */
    private var validDuration = 1500L

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        initDialog()
    }

    fun setOnRecordListener(listener: RecordListener?) {
        this.listener = listener
    }

    fun setValidDuration(duration: Long) {
        validDuration = duration
    }

    /**
     * Ends any recording without calling the listener: the remaining MOVE and UP events of the
     * same gesture see isRecording as false and skip the finish and cancel callbacks.
     */
    fun reset() {
        if (isRecording) AgoraEngineHolder.unmuteRemoteAudio()
        isRecording = false
        dialog?.dismiss()
        recordState = 0
    }

    private fun initDialog() {
        dialog = RecordingDialog(
            context,
            R.style.Theme_RecordDialog, {})
        dialog?.initViews()
    }

    /**
     * Shows the too-short prompt, then dismisses it after 500 ms on the main thread; the
     * disposable is kept so that detaching can cancel it.
     */
    private fun dismissDelayed() {
        dialog?.showShort()
        timerDisposable =
            Observable.timer(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dialog?.dismiss()
                }) {}
    }

    override fun onDetachedFromWindow() {
        // Cancelling the pending timer stops it from dismissing the dialog after the view has left
        // the window.
        timerDisposable?.dispose()
        dialog?.dismiss()
        super.onDetachedFromWindow()
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                //连续启动
                if (System.currentTimeMillis() - lastTouchTime < 500) {
                    recordState = 0
                    // Returning false from DOWN hands the rest of this gesture to other views, so
                    // no MOVE or UP from it reaches this one.
                    return false
                }
                if (canStartRecording()) {
                    setTextColor(ContextCompat.getColor(context, R.color.im_chat_record_view_text_color_pressed))
                    setBackgroundResource(R.drawable.im_chat_record_view_pressed)
                    recordState = 1
                    isRecording = true
                    // Paired with unmuteRemoteAudio on release or in reset(); both of those are
                    // gated on isRecording, so each mute is undone once.
                    AgoraEngineHolder.muteRemoteAudio()
                    listener?.onRecordStart()
                    dialog?.startCountdown()
                    dialog?.showRecording(R.string.widget_recording_dialog_move_up)
                    text = "松开结束"
                    recordStartTime = System.currentTimeMillis()
                } else {
                    return false
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isRecording) return true
                // Raw coordinates are screen-based, matching the getLocationOnScreen bounds used
                // by isTouchInView.
                if (isTouchInView(this, event.rawX, event.rawY)) {
                    recordState = 1
                    dialog?.showRecording(R.string.widget_recording_dialog_move_up)
                } else {
                    recordState = 2
                    dialog?.showCancel()
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                lastTouchTime = System.currentTimeMillis()
                dialog?.dismiss()
                setTextColor(ContextCompat.getColor(context, R.color.im_chat_record_view_text_color_default))
                setBackgroundResource(R.drawable.im_chat_record_view_default)
                text = "按住说话"
                if (!isRecording) {
                    recordState = 0
                    isRecording = false
                    return true
                }
                AgoraEngineHolder.unmuteRemoteAudio()
                if (recordState == 2) {
                    listener?.onRecordCancel()
                } else if (recordState == 1) {
                    // lastTouchTime was just set to the release time, so this difference is the
                    // hold length.
                    if (lastTouchTime - recordStartTime < validDuration) {
                        dismissDelayed()
                        listener?.onRecordCancel()
                    } else {
                        listener?.onRecordFinish()
                    }
                }
                recordState = 0
                isRecording = false
            }
        }
        return true
    }


    /**
     * The checks run in order and stop at the first failure: a missing listener (toast), no
     * RECORD_AUDIO permission (error 2307 to the listener), no WRITE_EXTERNAL_STORAGE (2305), a
     * refusal from CallState with no feedback here, and finally the listener's checkReady (toast).
     */
    private fun canStartRecording(): Boolean {
        if (listener == null) {
            ToastUtils.show(context, R.string.audio_record_failed, 0)
            return false
        }
        val app = AppState.getContext()
        if (!PermissionUtils.checkPermissions(app, Manifest.permission.RECORD_AUDIO)) {
            listener?.onRecordError(2307)
            return false
        } else if (!PermissionUtils.checkPermissions(
                app,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            listener?.onRecordError(2305)
            return false
        }
        if (!CallState.canRecordAudio()) return false
        if (listener?.checkReady() != true) {
            ToastUtils.show(app, R.string.audio_record_failed, 0)
            return false
        }
        return true
    }

    /**
     * Builds the view's on-screen rectangle. A 300×120 view at (100, 1800) spans x 100–400 and y
     * 1800–1920, so a finger at raw (250, 1700) falls outside it and switches to the cancel state.
     */
    private fun isTouchInView(v: View, x: Float, y: Float): Boolean {
        val loc = IntArray(2)
        v.getLocationOnScreen(loc)
        screenRect.left = loc[0].toFloat()
        screenRect.top = loc[1].toFloat()
        screenRect.right = (loc[0] + v.width).toFloat()
        screenRect.bottom = (loc[1] + v.height).toFloat()
        return screenRect.contains(x, y)
    }

    /**
     * After onRecordStart, the release reports exactly one of onRecordFinish or onRecordCancel,
     * unless reset() ran in between. onRecordError receives the numeric codes passed by
     * canStartRecording.
     */
    interface RecordListener {
        fun onRecordError(error: Int)
        fun checkReady(): Boolean
        fun onRecordStart()
        fun onRecordFinish()
        fun onRecordCancel()
    }
}
