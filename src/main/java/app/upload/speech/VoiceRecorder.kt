/*
 * Wraps one MediaRecorder at a time. recorder is non-null exactly while a take runs. start() opens
 * a new take, first dropping any running one. stop() and cancel() both detach and release the
 * recorder; only stop() measures the elapsed time and calls onStop. Failures are logged and
 * reported as false from start().
 */
package app.upload.speech

import android.media.MediaRecorder
import android.os.SystemClock
import timber.log.Timber
import java.io.File

/**
 * Records the microphone into a file (AAC in an MPEG-4 container) for voice messages and voice
 * comments. stop() ends the take and reports its length in whole seconds to [onStop]; cancel()
 * ends it without a report.
 */
class VoiceRecorder @JvmOverloads constructor(
        private var recordFile: File?,
        private val onStop: ((seconds: Int) -> Unit)? = null
) {
    private var recorder: MediaRecorder? = null
    private var startTime = 0L

    val isRecording: Boolean
        get() = recorder != null

    fun setRecordFile(file: File?) {
        recordFile = file
    }

    /** Starts a take into the current file; a take already running is cancelled first. */
    fun start(): Boolean {
        // Cancelling rather than stopping means a take replaced this way never reaches onStop.
        cancel()
        val file = recordFile ?: return false
        var r: MediaRecorder? = null
        return try {
            file.parentFile?.mkdirs()
            r = MediaRecorder()
            // MediaRecorder needs this order: source, format, encoder and its settings, output
            // file, then prepare and start. A setter out of order throws and lands in the catch
            // below.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(16000)
            r.setAudioChannels(1)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            // The clock starts only once recording has begun, so setup time is not counted.
            startTime = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            Timber.w(e, "voice recorder failed to start")
            // A recorder that failed part-way through setup is released, leaving isRecording
            // false.
            r?.release()
            recorder = null
            false
        }
    }

    /** Ends the take and reports its length. */
    fun stop() {
        val r = recorder ?: return
        // Cleared before release and before onStop, so isRecording is already false inside the
        // callback, and the callback may start a new take.
        recorder = null
        // Whole seconds, truncated: a take of 2999 ms reports 2.
        val seconds = ((SystemClock.elapsedRealtime() - startTime) / 1000).toInt()
        release(r)
        // The callback runs after release, once the recorder has stopped writing the file.
        onStop?.invoke(seconds)
    }

    /** Ends the take without a report. */
    fun cancel() {
        val r = recorder ?: return
        recorder = null
        release(r)
    }

    private fun release(r: MediaRecorder) {
        try {
            r.stop()
        } catch (e: RuntimeException) {
            // stop right after start throws when no data was captured
            Timber.w(e, "voice recorder stopped without data")
        }
        // release runs even when stop threw, so the recorder never stays held.
        r.release()
    }
}
