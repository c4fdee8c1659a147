/*
 * Builds a button and a tip in a vertical layout and runs one take at a time through startRecord,
 * endRecord, cancelRecord and finish. In touch mode a take lasts from ACTION_DOWN to ACTION_UP; in
 * click mode each click toggles it. While a take runs, remote audio is muted, a RecordingDialog
 * counts down, and an Rx interval on the main thread adds a second, updates the tip and reports to
 * the listener. finish is the single teardown every path goes through, and it also runs on detach.
 */
package me.zennerel.common.widget

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import app.agora.AgoraEngineHolder
import app.call.common.CallState
import app.download.PermissionUtils
import app.ui.recording.RecordingDialog
import app.util.dip
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import me.obvenia.obvenia.R
import java.util.concurrent.TimeUnit

/**
 * The voice recorder of the moment editor and the comment bar: hold the button to record (lift to
 * end, lift outside to cancel), or, with click recording on, tap once to start and again to end.
 * A take shorter than [validDuration] ms counts as cancelled; a take ends by itself after a
 * minute. The listener hears the start, every second, the end or the cancel; the view itself
 * asks for the microphone when it is missing.
 */
class RecordAudioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    /** Minimum length of a take in milliseconds. */
    var validDuration = 1000

    /** The hint under the button while idle. */
    var recordButtonTip: String = ""
        set(value) {
            field = value
            // While recording, the tip shows the seconds, so a new hint waits until finish puts it
            // back.
            if (!recording) tipView.text = value
        }

    /**
     * In click mode, onTouchEvent leaves the touch to View's click handling and the click listener
     * toggles the take.
     */
    private var supportClickRecord = false
    private var recording = false
    /**
     * Wall-clock start of the take; endRecord and stopRecord compare the time since it with
     * validDuration.
     */
    private var startTime = 0L
    private var elapsed = 0
    private var ticker: Disposable? = null
    private var listener: RecordListener? = null
    private val buttonView = ImageView(context)
    private val tipView = TextView(context)
    /**
     * A cancel from the dialog goes to cancelRecord, which tells the listener onRecordCancel.
     */
    private val dialog = RecordingDialog(context, R.style.Theme_RecordDialog) { cancelRecord() }.apply { initViews() }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val size = context.dip(72)
        buttonView.setImageResource(R.drawable.im_chat_record_view_default)
        addView(buttonView, LayoutParams(size, size))
        tipView.gravity = Gravity.CENTER
        addView(tipView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setOnClickListener {
            if (!supportClickRecord) return@setOnClickListener
            if (recording) endRecord() else startRecord()
        }
    }

    fun setIsSupportClickRecord(support: Boolean) {
        supportClickRecord = support
    }

    fun setOnRecordListener(listener: RecordListener?) {
        this.listener = listener
    }

    fun setOnDialogTouchListener(listener: RecordingDialog.DialogTouchListener) {
        dialog.setOnDialogTouchListener(listener)
    }

    fun isRecording(): Boolean = recording

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (supportClickRecord) return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startRecord()
                // Returning the recording flag means a refused start gives up the gesture, so no
                // later events arrive for it.
                return recording
            }
            MotionEvent.ACTION_UP -> {
                if (!recording) return true
                val rect = Rect()
                getGlobalVisibleRect(rect)
                // Raw screen coordinates are tested against the global visible rect: lifting
                // inside ends the take, lifting outside cancels it.
                if (rect.contains(event.rawX.toInt(), event.rawY.toInt())) endRecord() else cancelRecord()
            }
            // A cancelled gesture discards the take.
            MotionEvent.ACTION_CANCEL -> cancelRecord()
        }
        return true
    }

    /** Starts a take when the listener, the permission and the call state allow it. */
    fun startRecord() {
        if (recording) return
        // Nothing starts without a listener, because every step below reports to it.
        val l = listener ?: return
        if (!PermissionUtils.checkPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            (context as? Activity)?.let {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            }
            l.onRequestPermission()
            return
        }
        // A refusal from CallState is silent; a refusal from the listener shows a toast.
        if (!CallState.canRecordAudio()) return
        if (!l.canRecord()) {
            Toast.makeText(context, R.string.audio_record_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // Remote audio stays muted for the length of the take.
        AgoraEngineHolder.muteRemoteAudio()
        recording = true
        startTime = System.currentTimeMillis()
        elapsed = 0
        buttonView.setImageResource(R.drawable.im_chat_record_view_pressed)
        tipView.text = "0\""
        l.onRecordStart()
        dialog.startCountdown()
        dialog.showRecording(R.string.widget_recording_dialog_recording)
        // The first tick comes one second after the start. The 60th tick calls endRecord, which by
        // then passes the validDuration check.
        ticker = Observable.interval(1, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    elapsed++
                    tipView.text = "$elapsed\""
                    listener?.onRecordTime(elapsed)
                    if (elapsed >= MAX_SECONDS) endRecord()
                }
    }

    /**
     * Ends the take when asked from outside (the screen's recorder is done); a request before the
     * take has reached validDuration is ignored, so the take goes on until the user ends it.
     */
    fun stopRecord() {
        if (recording && System.currentTimeMillis() - startTime >= validDuration) {
            endRecord()
        }
    }

    /** The user ends the take; one shorter than validDuration is cancelled instead. */
    private fun endRecord() {
        if (!recording) return
        // With validDuration 1000, lifting after 700 ms cancels the take instead of stopping it.
        if (System.currentTimeMillis() - startTime < validDuration) {
            cancelRecord()
            return
        }
        // finish runs before onRecordStop, so the listener already sees recording as false.
        finish()
        listener?.onRecordStop()
    }

    private fun cancelRecord() {
        if (!recording) return
        finish()
        listener?.onRecordCancel()
    }

    /** Back to idle without telling the listener. */
    fun reset() {
        finish()
    }

    private fun finish() {
        // Remote audio is unmuted only when a take was running, so reset or detach while idle
        // leaves it alone.
        if (recording) AgoraEngineHolder.unmuteRemoteAudio()
        recording = false
        ticker?.dispose()
        ticker = null
        buttonView.setImageResource(R.drawable.im_chat_record_view_default)
        tipView.text = recordButtonTip
        // The dialog is dismissed unless the context is a destroyed Activity; a context that is
        // not an Activity always dismisses it.
        if ((context as? Activity)?.isDestroyed != true) dialog.dismiss()
    }

    override fun onDetachedFromWindow() {
        // Detaching tears the take down without telling the listener.
        finish()
        super.onDetachedFromWindow()
    }

    interface RecordListener {
        fun onRecordStart()
        fun onRecordStop()
        fun canRecord(): Boolean
        fun onRecordCancel()
        /**
         * Default bodies make these three callbacks optional for implementers.
         */
        fun onRecordTime(value: Int) {}
        fun onRequestPermission() {}
        /** A permission the tap recorder needs is missing: 2307 the microphone, 2305 storage. */
        fun onRecordError(code: Int) {}
    }

    companion object {
        private const val MAX_SECONDS = 60
        private const val REQUEST_RECORD_AUDIO = 2307
    }
}
