/*
 * Writes raw 16-bit mono PCM at SAMPLE_RATE into a WAV file through one RandomAccessFile. start()
 * truncates the file and writes a 44-byte header with zero sizes. write() appends bytes and counts
 * them in dataSize. stop() seeks back and rewrites the header with the real count. Failures are
 * logged, not thrown.
 */
package app.upload.speech

import timber.log.Timber
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Writes the 16 kHz mono 16-bit PCM buffers a speech recognizer hands over into a WAV file, so the
 * take can be played back and uploaded: start() writes the header, write() appends samples, stop()
 * fills in the sizes.
 */
class AudioRecorder {
    /**
     * The target of the next start(); changing it during a take does not move the open file.
     */
    private var recordFile: File? = null
    private var out: RandomAccessFile? = null
    private var dataSize = 0L

    fun setRecordFile(file: File?) {
        recordFile = file
    }

    /**
     * Any take still open is finished first, so its header gets its real sizes before a new file
     * is opened.
     */
    fun start() {
        stop()
        // With no file set, out stays null and every later write() is ignored.
        val file = recordFile ?: return
        try {
            file.parentFile?.mkdirs()
            val f = RandomAccessFile(file, "rw")
            // Truncating drops the tail of an older, longer recording at the same path.
            f.setLength(0)
            // Zero sizes are a placeholder; stop() overwrites these 44 bytes.
            f.write(header(0))
            out = f
            dataSize = 0
        } catch (e: IOException) {
            Timber.w(e, "cannot open %s", file)
        }
    }

    fun write(data: ByteArray?) {
        // Writes before start(), after stop(), or after a failed start() are dropped.
        val f = out ?: return
        if (data == null || data.isEmpty()) {
            return
        }
        try {
            f.write(data)
            // Counts only the bytes that were written without an exception; this count goes into
            // the final header.
            dataSize += data.size
        } catch (e: IOException) {
            Timber.w(e, "cannot write the recording")
        }
    }

    fun stop() {
        val f = out ?: return
        // out is cleared first, so a second stop() returns at once.
        out = null
        try {
            // The file pointer is at the end of the data, so it goes back to 0 to overwrite the
            // placeholder header.
            f.seek(0)
            f.write(header(dataSize))
            f.close()
        } catch (e: IOException) {
            Timber.w(e, "cannot close the recording")
        }
    }

    private fun header(size: Long): ByteArray {
        val rate = SAMPLE_RATE
        // Two bytes per sample in mono, so 16000 × 2 = 32000 bytes a second.
        val byteRate = rate * 2
        val h = ByteArray(44)
        fun text(at: Int, s: String) = s.forEachIndexed { i, c -> h[at + i] = c.code.toByte() }
        fun int32(at: Int, v: Long) {
            // Little-endian, low byte first, as the WAV format stores numbers.
            for (i in 0 until 4) h[at + i] = (v shr (8 * i) and 0xff).toByte()
        }
        fun int16(at: Int, v: Int) {
            h[at] = (v and 0xff).toByte()
            h[at + 1] = (v shr 8 and 0xff).toByte()
        }
        text(0, "RIFF")
        // The RIFF size counts everything after its own 8 bytes: 44 - 8 = 36 header bytes plus the
        // data. One second of audio gives 36 + 32000 = 32036.
        int32(4, 36 + size)
        text(8, "WAVE")
        text(12, "fmt ")
        int32(16, 16)
        // Format tag 1 is uncompressed PCM, followed by the channel count 1.
        int16(20, 1)
        int16(22, 1)
        int32(24, rate.toLong())
        int32(28, byteRate.toLong())
        // Block align 2 is the bytes per sample frame, and 16 is the bits per sample.
        int16(32, 2)
        int16(34, 16)
        text(36, "data")
        int32(40, size)
        return h
    }

    companion object {
        const val SAMPLE_RATE = 16000
    }
}
