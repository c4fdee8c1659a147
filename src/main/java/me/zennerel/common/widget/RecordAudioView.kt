package me.zennerel.common.widget

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.agora.AgoraEngineHolder
import app.call.common.CallState
import app.download.PermissionUtils
import app.im.chat.R
import app.ui.recording.RecordingDialog
import app.ui.recording.ToastUtils

/**
 * The voice recorder button of the moment editor and the comment bar. Holding it records until
 * the finger is lifted (lifting outside the button cancels); with click recording on, a tap starts
 * a take and a second tap ends it. A take shorter than validDuration (ms) is cancelled; a take
 * stops by itself after 60 s. The listener hears start, stop (a take to keep), cancel, the elapsed
 * seconds, and a missing microphone permission.
 */
class RecordAudioView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** The shortest take kept, in milliseconds. */
    var validDuration = 1000L

    /** The button's text while idle. */
    var recordButtonTip: String? = null
        set(value) {
            field = value
            if (!recording) tipView.text = value
        }

    private val buttonView: ImageView
    private val tipView: TextView
    private val handler = Handler(Looper.getMainLooper())
    private val dialog = RecordingDialog(context, R.style.Theme_RecordDialog) { cancelRecord() }
    private var listener: RecordListener? = null
    private var supportClickRecord = false
    private var recording = false
    private var holding = false
    private var startTime = 0L
    private var seconds = 0
    private val viewRect = Rect()

    private val longPress = Runnable {
        holding = true
        startRecord()
    }

    private val ticker = object : Runnable {
        override fun run() {
            seconds++
            listener?.onRecordTime(seconds)
            if (seconds >= MAX_SECONDS) {
                stopRecord()
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.widget_record_audio_view, this, true)
        buttonView = findViewById(R.id.iv_record_audio_button)
        tipView = findViewById(R.id.tv_record_audio_tip)
        tipView.setText(R.string.record_audio_tip)
        dialog.initViews()
        // A tap toggles the take when click recording is on.
        setOnClickListener {
            if (recording) {
                stopRecord()
            } else if (supportClickRecord) {
                startRecord()
            }
        }
    }

    fun setIsSupportClickRecord(support: Boolean) {
        supportClickRecord = support
    }

    fun setOnRecordListener(listener: RecordListener?) {
        this.listener = listener
    }

    /** Touches on the recording overlay (which covers the screen while a take runs). */
    fun setOnDialogTouchListener(listener: RecordingDialog.DialogTouchListener) {
        dialog.setOnDialogTouchListener(listener)
    }

    fun isRecording(): Boolean = recording

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                holding = false
                if (!recording) handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_MOVE -> if (holding && recording) {
                if (isInside(event)) dialog.showRecording(R.string.widget_recording_dialog_move_up) else dialog.showCancel()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPress)
                if (holding) {
                    holding = false
                    if (event.actionMasked == MotionEvent.ACTION_UP && isInside(event)) stopRecord() else cancelRecord()
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun isInside(event: MotionEvent): Boolean {
        getGlobalVisibleRect(viewRect)
        return viewRect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /**
     * The checks stop at the first failure: no listener, no microphone permission (the listener
     * asks for it), a call or live room holding the microphone, or the listener refusing.
     */
    private fun canStart(): Boolean {
        val l = listener ?: return false
        if (!PermissionUtils.checkPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            l.onRequestPermission()
            return false
        }
        if (!CallState.canRecordAudio()) return false
        if (!l.canRecord()) {
            ToastUtils.show(context, R.string.audio_record_failed, 0)
            return false
        }
        return true
    }

    fun startRecord() {
        if (recording || !canStart()) return
        recording = true
        startTime = System.currentTimeMillis()
        seconds = 0
        // Remote live/call audio stays muted for the length of the take.
        AgoraEngineHolder.muteRemoteAudio()
        buttonView.isSelected = true
        tipView.setText(if (holding) R.string.record_audio_release_end else R.string.record_audio_click_end)
        listener?.onRecordStart()
        dialog.startCountdown()
        dialog.showRecording(if (holding) R.string.widget_recording_dialog_move_up else R.string.widget_recording_dialog_recording)
        handler.postDelayed(ticker, 1000)
    }

    /** Ends the take: kept when it lasted validDuration or more, cancelled otherwise. */
    fun stopRecord() {
        if (!recording) return
        val elapsed = System.currentTimeMillis() - startTime
        finish()
        if (elapsed < validDuration) {
            dialog.showShort()
            handler.postDelayed({ dialog.dismiss() }, 500)
            listener?.onRecordCancel()
        } else {
            dialog.dismiss()
            listener?.onRecordStop()
        }
    }

    private fun cancelRecord() {
        if (!recording) return
        finish()
        dialog.dismiss()
        listener?.onRecordCancel()
    }

    private fun finish() {
        recording = false
        handler.removeCallbacks(ticker)
        AgoraEngineHolder.unmuteRemoteAudio()
        buttonView.isSelected = false
        tipView.text = recordButtonTip ?: context.getString(R.string.record_audio_tip)
    }

    /** Back to idle without telling the listener. */
    fun reset() {
        handler.removeCallbacks(longPress)
        if (recording) finish()
        holding = false
        dialog.dismiss()
    }

    override fun onDetachedFromWindow() {
        reset()
        handler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    interface RecordListener {
        fun onRecordStart()

        /** A take to keep has ended. */
        fun onRecordStop()

        /** The take was cancelled (too short, or released outside the button). */
        fun onRecordCancel()

        fun canRecord(): Boolean

        fun onRecordTime(value: Int) {}

        fun onRequestPermission() {}
    }

    companion object {
        private const val MAX_SECONDS = 60
    }
}
