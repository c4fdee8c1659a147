/*
 * Runs a four-state recorder (idle, recording, recorded, playing) driven by taps on one image. A
 * tap while idle checks permissions and call state, then starts a VoiceRecorder on a new file and
 * a one-second ticker on the main looper. Stopping goes through the recorder, whose callback
 * onRecordStopped decides whether the take is kept or thrown away. showState repaints the
 * duration, the icon and the tip after every state change. restartRecord and release tear down the
 * ticker, the recorder and playback.
 */
package me.zennerel.common.widget

import android.Manifest
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.audio.AudioPlayer
import app.call.common.CallState
import app.download.FileNames
import app.download.PermissionUtils
import app.download.StorageUtils
import app.im.chat.R
import app.ui.recording.ToastUtils
import app.upload.speech.VoiceRecorder
import java.io.File

/**
 * The voice greeting recorder of GreetLikeDialog: a tap starts a take (at most 60 s), a second tap
 * ends it; a finished take is played back by tapping again. restartRecord throws the take away.
 * The listener hears when a take can be sent (onRecordReady / onRecordEnd(true)), when it was too
 * short (onRecordEnd(false)), when it was thrown away (onRecordReset) and which permission is
 * missing (2307 microphone, 2305 storage).
 */
class GreetAudioRecordView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val durationView: TextView
    private val recordView: ImageView
    private val tipView: TextView
    /**
     * Main-looper handler, so the ticker changes elapsed and the duration text on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val player = AudioPlayer.getInstance()
    private var listener: OnAudioRecordListener? = null
    private var recorder: VoiceRecorder? = null
    private var recordFile: File? = null
    /**
     * Holds one of the STATE_ constants; the click handler and recordFilePath both branch on it.
     */
    private var state = STATE_IDLE
    /**
     * Seconds counted by the ticker for the running take and shown while recording; duration holds
     * the final length once the take ends.
     */
    private var elapsed = 0

    /** The finished take's file, "" while there is none. */
    val recordFilePath: String
        get() = if (state == STATE_RECORDED || state == STATE_PLAYING) recordFile?.absolutePath.orEmpty() else ""

    /** The take's text; takes are not transcribed here, so it is empty. */
    val audioContent: String = ""

    /** The finished take's length in seconds. */
    var duration = 0
        private set

    private val ticker = object : Runnable {
        override fun run() {
            // Each run adds a second and reposts itself. At 60 it stops the take instead, so the
            // count never passes MAX_SECONDS.
            elapsed++
            showDuration(elapsed)
            if (elapsed >= MAX_SECONDS) {
                stopRecording()
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.widget_greet_audio_record, this, true)
        durationView = findViewById(R.id.tv_greet_record_duration)
        recordView = findViewById(R.id.iv_greet_record)
        tipView = findViewById(R.id.tv_greet_record_tip)
        recordView.setOnClickListener {
            when (state) {
                STATE_IDLE -> startRecording()
                STATE_RECORDING -> stopRecording()
                STATE_RECORDED -> startPlayback()
                STATE_PLAYING -> stopPlayback()
            }
        }
        showState()
    }

    fun setOnAudioRecordListener(listener: OnAudioRecordListener?) {
        this.listener = listener
    }

    private fun canRecord(): Boolean {
        if (!PermissionUtils.checkPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            // The microphone is checked before storage, so only the first missing permission is
            // reported per tap. Nothing is requested here; the listener has to ask.
            listener?.onPermissionRequired(2307)
            return false
        }
        if (!PermissionUtils.checkPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            listener?.onPermissionRequired(2305)
            return false
        }
        // With both permissions granted, CallState.canRecordAudio decides; a false result returns
        // quietly with no listener call.
        return CallState.canRecordAudio()
    }

    private fun startRecording() {
        if (!canRecord()) return
        // The file name is FileNames.md5 of the current time in milliseconds, so each take gets
        // its own file in the voice directory.
        val file = File(StorageUtils.voiceDir(), FileNames.md5(System.currentTimeMillis().toString()))
        recordFile = file
        // The recorder reports its stop through this callback, whether a second tap or the
        // 60-second cap ended the take.
        val voiceRecorder = VoiceRecorder(file) { seconds -> onRecordStopped(seconds) }
        recorder = voiceRecorder
        // If start fails, the state stays idle and the ticker is never posted.
        if (!voiceRecorder.start()) {
            ToastUtils.show(context, R.string.audio_record_failed, 0)
            recorder = null
            return
        }
        // elapsed is reset before the first post, so the display counts 1, 2, … for this take.
        elapsed = 0
        state = STATE_RECORDING
        showState()
        handler.postDelayed(ticker, 1000)
    }

    private fun stopRecording() {
        // The ticker is removed first so no further second is counted; the state change waits for
        // onRecordStopped.
        handler.removeCallbacks(ticker)
        recorder?.stop()
    }

    /** Takes under a second are thrown away; longer ones are capped at 60 s. */
    private fun onRecordStopped(seconds: Int) {
        recorder = null
        // A take of 0 seconds deletes its file, returns to idle and reports onRecordEnd(false).
        if (seconds < 1) {
            ToastUtils.show(context, R.string.im_greet_record_too_short, 0)
            recordFile?.delete()
            state = STATE_IDLE
            duration = 0
            showState()
            listener?.onRecordEnd(false)
            return
        }
        // The length is capped: a reported 61 becomes 60. onRecordReady is called before
        // onRecordEnd(true).
        duration = minOf(seconds, MAX_SECONDS)
        state = STATE_RECORDED
        showState()
        listener?.onRecordReady(recordFile?.absolutePath, duration)
        listener?.onRecordEnd(true)
    }

    private fun startPlayback() {
        val path = recordFile?.absolutePath ?: return
        if (!CallState.canPlayAudio()) return
        // The completion listener is set before every play. It only turns playing into recorded,
        // so a completion after a stop or a restart changes nothing.
        player.setOnCompletionListener {
            if (state == STATE_PLAYING) {
                state = STATE_RECORDED
                showState()
            }
        }
        player.play(path, false)
        state = STATE_PLAYING
        showState()
    }

    private fun stopPlayback() {
        player.stop()
        state = STATE_RECORDED
        showState()
    }

    /** Throws the current take away and waits for a new one. */
    fun restartRecord() {
        // Turns off the ticker, the recorder and playback before deleting the file, then returns
        // to idle and calls onRecordReset.
        handler.removeCallbacks(ticker)
        recorder?.cancel()
        recorder = null
        if (state == STATE_PLAYING) player.stop()
        recordFile?.delete()
        recordFile = null
        duration = 0
        state = STATE_IDLE
        showState()
        listener?.onRecordReset()
    }

    /** Ends a running take (keeping it) or the playback, as when the dialog goes to the background. */
    fun pauseRecord() {
        when (state) {
            // Stopping keeps the take: it ends through onRecordStopped, just like a second tap.
            STATE_RECORDING -> stopRecording()
            STATE_PLAYING -> stopPlayback()
        }
    }

    fun release() {
        // Unlike restartRecord, this keeps the file and the state and drops the listener, so later
        // callbacks reach no one.
        handler.removeCallbacks(ticker)
        recorder?.cancel()
        recorder = null
        if (state == STATE_PLAYING) player.stop()
        listener = null
    }

    private fun showDuration(seconds: Int) {
        // Seconds followed by a double quote, so 12 shows as 12".
        durationView.text = String.format("%d\"", seconds)
    }

    private fun showState() {
        when (state) {
            STATE_IDLE -> {
                durationView.text = null
                recordView.setImageResource(R.drawable.discovery_audio_record)
                tipView.setText(R.string.im_greet_record_tip)
            }
            STATE_RECORDING -> {
                showDuration(elapsed)
                recordView.setImageResource(R.drawable.discovery_audio_record_end)
                tipView.setText(R.string.im_greet_recording_tip)
            }
            STATE_RECORDED -> {
                showDuration(duration)
                recordView.setImageResource(R.drawable.discovery_record_audio_play)
                tipView.setText(R.string.im_greet_play_tip)
            }
            STATE_PLAYING -> {
                showDuration(duration)
                // Playing uses the same end icon as recording, so that icon means tap to stop in
                // both states.
                recordView.setImageResource(R.drawable.discovery_audio_record_end)
                tipView.setText(R.string.im_greet_play_tip)
            }
        }
    }

    interface OnAudioRecordListener {
        /** A take ended; needSend tells whether it can be sent. */
        fun onRecordEnd(needSend: Boolean)

        /** A permission is missing: 2307 microphone, 2305 storage. */
        fun onPermissionRequired(permission: Int)

        fun onRecordReady(path: String?, duration: Int)

        fun onRecordReset()
    }

    companion object {
        private const val MAX_SECONDS = 60
        private const val STATE_IDLE = 0
        private const val STATE_RECORDING = 1
        private const val STATE_RECORDED = 2
        private const val STATE_PLAYING = 3
    }
}
