/*
 * compose runs mux inside fromCallable, so any exception reaches the subscriber as onError. mux
 * opens both files with MediaExtractor, adds the video track and, when it can be read, the audio
 * track to a MediaMuxer, and starts the muxer only after both are added. It copies every video
 * sample, then audio up to the time of the last video sample, and releases the muxer and both
 * extractors in finally.
 */
package app.live.recorder

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import app.download.StorageUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.io.File
import java.nio.ByteBuffer

/**
 * Puts a screen recording (video-only mp4) and the room's sound recorded beside it (aac) into one
 * mp4 in the record directory. The sound is cut where the video ends; sound that cannot be read
 * leaves the video silent.
 */
object VideoComposer {

    /**
     * Read buffer of 1 MiB, reused for every sample of a track.
     */
    private const val BUFFER_SIZE = 1024 * 1024

    /** Emits the composed file once, on the io scheduler. */
    @JvmStatic
    fun compose(context: Context?, audio: File, video: File): Observable<File> {
        // The directory is looked up when compose is called; the file name is made when the work
        // runs, from the current time in ms.
        val recordDir = StorageUtils.recordDir()
        return Observable.fromCallable {
            val output = File(recordDir, "${System.currentTimeMillis()}_share.mp4")
            mux(video, audio, output)
            output
        }.subscribeOn(Schedulers.io())
    }

    private fun mux(video: File, audio: File, output: File) {
        val videoExtractor = MediaExtractor()
        val audioExtractor = MediaExtractor()
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            videoExtractor.setDataSource(video.absolutePath)
            val videoTrack = selectTrack(videoExtractor, "video/")
            // A file without a video track fails with IllegalArgumentException, which the
            // subscriber receives.
            require(videoTrack >= 0) { "no video track in $video" }
            val outVideoTrack = muxer.addTrack(videoExtractor.getTrackFormat(videoTrack))

            // An unreadable sound file gives -1, as does one without an audio track, and then only
            // video is written.
            val audioTrack = try {
                audioExtractor.setDataSource(audio.absolutePath)
                selectTrack(audioExtractor, "audio/")
            } catch (e: Exception) {
                Timber.w(e, "no sound in %s", audio)
                -1
            }
            val outAudioTrack = if (audioTrack >= 0) muxer.addTrack(audioExtractor.getTrackFormat(audioTrack)) else -1

            // All tracks have to be added before start.
            muxer.start()
            // Long.MAX_VALUE copies every video sample; the returned time bounds the audio.
            val videoEndUs = copySamples(videoExtractor, muxer, outVideoTrack, Long.MAX_VALUE)
            if (outAudioTrack >= 0) {
                copySamples(audioExtractor, muxer, outAudioTrack, videoEndUs)
            }
            muxer.stop()
        } finally {
            muxer.release()
            videoExtractor.release()
            audioExtractor.release()
        }
    }

    /** Selects the first track whose mime starts with prefix; -1 when there is none. */
    private fun selectTrack(extractor: MediaExtractor, prefix: String): Int {
        for (i in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith(prefix)) {
                extractor.selectTrack(i)
                return i
            }
        }
        return -1
    }

    /** Copies the selected track's samples up to endUs; returns the last sample's time. */
    private fun copySamples(extractor: MediaExtractor, muxer: MediaMuxer, track: Int, endUs: Long): Long {
        val buffer = ByteBuffer.allocate(BUFFER_SIZE)
        val info = MediaCodec.BufferInfo()
        // Stays 0 when the track has no samples.
        var lastUs = 0L
        while (true) {
            info.offset = 0
            info.size = extractor.readSampleData(buffer, 0)
            // A negative size marks the end of the track; a sample later than endUs also stops the
            // copy, e.g. with video ending at 5_000_000 µs an audio sample at 5_020_000 µs is not
            // written.
            if (info.size < 0 || extractor.sampleTime > endUs) {
                break
            }
            info.presentationTimeUs = extractor.sampleTime
            info.flags = extractor.sampleFlags
            muxer.writeSampleData(track, buffer, info)
            lastUs = info.presentationTimeUs
            extractor.advance()
        }
        return lastUs
    }
}
