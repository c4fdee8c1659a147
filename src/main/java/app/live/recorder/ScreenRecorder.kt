/*
 * run sets things up in a fixed order: the encoder first, because its input surface is where the
 * virtual display draws, then the muxer, then the display itself. It then drains the encoder until
 * quit is set or the thread is interrupted. The muxer gets its track only when the encoder reports
 * its output format. release in finally tears everything down whether the recording ended normally
 * or by an exception.
 */
package app.live.recorder

import android.annotation.TargetApi
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.projection.MediaProjection
import android.os.Build
import android.view.Surface
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Records the screen into an mp4 (video only) at dstPath: the MediaProjection mirrors the screen
 * into a virtual display whose surface feeds an H.264 encoder, and the encoded frames are muxed
 * into the file. Runs on its own thread from start() until stopRecording(); the file is complete
 * once the thread has ended.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ScreenRecorder(
    name: String,
    private val width: Int,
    private val height: Int,
    private val bitRate: Int,
    private val dpi: Int,
    private val projection: MediaProjection,
    private val dstPath: String?
) : Thread(name) {

    /**
     * Set from the caller's thread and read by the drain loop on this one, hence atomic.
     */
    private val quit = AtomicBoolean(false)
    /**
     * Filled by each dequeueOutputBuffer and read by writeVideoSample for that same buffer.
     */
    private val bufferInfo = MediaCodec.BufferInfo()
    private var encoder: MediaCodec? = null
    private var surface: Surface? = null
    private var muxer: MediaMuxer? = null
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * Guards sample writes and muxer.stop, both of which need a started muxer.
     */
    private var muxerStarted = false
    private var videoTrackIndex = -1

    /** Ends the recording; the thread finishes the file and releases the projection. */
    fun stopRecording() {
        quit.set(true)
    }

    override fun run() {
        // Without a path there is no recording, and the thread ends at once.
        val path = dstPath ?: return
        try {
            prepareEncoder()
            muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            virtualDisplay = projection.createVirtualDisplay("$name-display", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null)
            recordVirtualDisplay()
        } catch (e: Exception) {
            Timber.e(e, "screen recording failed")
        } finally {
            release()
        }
    }

    private fun prepareEncoder() {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, width, height)
        // Surface input: frames come from the surface made by createInputSurface, not from queued
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        // A key frame every 10 seconds at 30 frames a second, so about one frame in 300.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
        val codec = MediaCodec.createEncoderByType(MIME_TYPE)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The input surface has to be created after configure and before start.
        surface = codec.createInputSurface()
        codec.start()
        encoder = codec
    }

    private fun recordVirtualDisplay() {
        val codec = encoder ?: return
        // Each dequeue waits at most 10 ms, so a stop request is noticed within about that time.
        while (!quit.get() && !isInterrupted) {
            val index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track can only be added once the encoder knows its output format.
                muxer?.let {
                    videoTrackIndex = it.addTrack(codec.outputFormat)
                    it.start()
                    muxerStarted = true
                }
            } else if (index >= 0) {
                if (muxerStarted) {
                    writeVideoSample(codec, index)
                }
                // Buffers go back to the codec even before the muxer has started, so the encoder
                // is not held up waiting for free output buffers.
                codec.releaseOutputBuffer(index, false)
            }
        }
    }

    private fun writeVideoSample(codec: MediaCodec, index: Int) {
        val encoded = codec.getOutputBuffer(index) ?: return
        // The codec config (SPS/PPS) went into the track format already.
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            bufferInfo.size = 0
        }
        if (bufferInfo.size != 0) {
            // Position and limit cut the buffer down to this sample's bytes.
            encoded.position(bufferInfo.offset)
            encoded.limit(bufferInfo.offset + bufferInfo.size)
            muxer?.writeSampleData(videoTrackIndex, encoded, bufferInfo)
        }
    }

    private fun release() {
        try {
            // stop throws IllegalStateException when the codec is not running, e.g. after an early
            // failure; it is logged and the release still goes ahead.
            encoder?.stop()
        } catch (e: IllegalStateException) {
            Timber.w(e)
        }
        encoder?.release()
        encoder = null
        virtualDisplay?.release()
        virtualDisplay = null
        // Stopping the projection here means stopRecording also ends the screen capture.
        projection.stop()
        try {
            // A muxer that never saw the output format was never started, and stopping it would
            // throw.
            if (muxerStarted) {
                muxer?.stop()
            }
        } catch (e: IllegalStateException) {
            Timber.w(e)
        }
        muxer?.release()
        muxer = null
        muxerStarted = false
    }

    companion object {
        private const val MIME_TYPE = "video/avc"
        private const val FRAME_RATE = 30
        private const val I_FRAME_INTERVAL = 10
        /**
         * 10_000 µs, the 10 ms wait of each drain step.
         */
        private const val TIMEOUT_US = 10_000L
    }
}
