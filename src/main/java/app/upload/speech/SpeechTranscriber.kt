/*
 * Records speech through the iFlytek SpeechRecognizer, copies the raw audio into an AudioRecorder,
 * and reports through three callbacks supplied by the caller. startRecognition starts the
 * recorder, applies the recognizer parameters and begins listening, then arms a 60-second timer
 * that stops listening on the main thread. The recognizer listener writes each audio buffer to the
 * recorder and collects partial texts keyed by their sn field. On the last result it stops the
 * recorder and passes the joined text, the current state code and the elapsed seconds to onResult.
 * Cancellation and recognizer errors also stop the recorder and report through onResult or
 * onError.
 */
package app.upload.speech

import android.content.Context
import android.os.Bundle
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

class SpeechTranscriber(private val context: Context, private val onBegin: () -> Unit,
                        private val onResult: (String, Int, Int) -> Unit,
                        private val onError: (Int, String, Int) -> Unit) {

    /**
     * Insertion-ordered, so texts are joined in the order their sn values first arrived; a
     * repeated sn replaces its text but keeps its place.
     */
    private val resultMap = LinkedHashMap<String, String>()
    private var recorder = AudioRecorder()
    /**
     * Sent to onResult with the last result: it starts as the idle code, becomes the stopped code
     * after stopRecognition, and becomes the finished code when the session lasted under one
     * second.
     */
    private var state = idleCode()
    private var pcmFile: File? = null
    private var timeoutSubscription: Disposable? = null

    /**
     * A non-zero init code is reported through onError with the start-failed code and zero
     * seconds.
     */
    private val initListener = InitListener { code ->
        if (code != 0) {
            onError(startFailedCode(), "init error , error code is $code", 0)
        }
    }

    /**
     * Created during construction, after initListener is assigned, because that listener is passed
     * in here.
     */
    private val speechRecognizer: SpeechRecognizer = SpeechRecognizer.createRecognizer(context, initListener)
    private var startTimeMillis = 0L
    private var elapsedSeconds = 0

    /**
     * Prepares the cache file that the recognizer is told to save its audio to; if creation
     * throws, pcmFile stays null and applyParameters passes an empty path.
     */
    init {
        val file = File(context.externalCacheDir, "translate_temp.pcm")
        try {
            if (!file.exists()) {
                file.createNewFile()
            }
            pcmFile = file
        } catch (e: IOException) {
            onError(fileMissingCode(), "file not exist", 0)
        }
    }

    /**
     * Sets the file the recorder writes to with the buffers it gets from onVolumeChanged.
     */
    fun setRecordPath(recordPath: String) {
        recorder.setRecordFile(File(recordPath))
    }

    /**
     * Disposes any pending timer and clears the reference, so the next startTimeout starts fresh.
     */
    private fun cancelTimeout() {
        timeoutSubscription?.run {
            if (!isDisposed) {
                dispose()
            }
        }
        timeoutSubscription = null
    }

    /**
     * Runs on every start, so each session gets these values, with asr_audio_path pointing at
     * pcmFile.
     */
    private fun applyParameters() {
        speechRecognizer.setParameter("params", null)
        speechRecognizer.setParameter("engine_type", "cloud")
        speechRecognizer.setParameter("result_type", "json")
        speechRecognizer.setParameter("language", "zh_cn")
        speechRecognizer.setParameter("accent", "mandarin")
        speechRecognizer.setParameter("vad_bos", "9999")

        speechRecognizer.setParameter("vad_eos", "9999")

        speechRecognizer.setParameter("asr_ptt", "1")
        speechRecognizer.setParameter("audio_format", "pcm")
        speechRecognizer.setParameter("asr_audio_path", pcmFile?.absolutePath ?: "")
    }

    /**
     * The recorder starts before listening so the buffers from onVolumeChanged have somewhere to
     * go. A non-zero startListening code is reported, but the start time and timeout are still
     * set; any exception is printed and otherwise swallowed.
     */
    fun startRecognition() {
        try {
            recorder.start()
            applyParameters()
            val recognizeCode = speechRecognizer.startListening(recognizerListener)
            if (recognizeCode != 0) {
                onError(startFailedCode(), "error_code is $recognizeCode", 0)
            }
            startTimeMillis = System.currentTimeMillis()
            startTimeout()
        } catch (e: Exception) {
            print(e.message)
        }
    }

    /**
     * Marks the state as stopped even if the recognizer was not listening, so the next final
     * result carries the stopped code unless the session lasted under one second.
     */
    fun stopRecognition() {
        if (speechRecognizer.isListening) {
            speechRecognizer.stopListening()
        }
        state = stoppedCode()
    }

    /**
     * Restarts the 60-second limit; when it fires on the main thread it stops listening and
     * records 60 as elapsedSeconds.
     */
    fun startTimeout() {
        cancelTimeout()
        timeoutSubscription = Observable.timer(60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
            stopRecognition()
            elapsedSeconds = 60
        }, EmptyErrorConsumer.instance)
    }

    /**
     * Cancels the recognizer and the timer, stops the recorder, and reports empty text with the
     * cancelled code and zero seconds.
     */
    fun cancelRecognition() {
        speechRecognizer.cancel()
        cancelTimeout()
        recorder.stop()
        onResult("", cancelledCode(), 0)
    }

    private val recognizerListener = object : RecognizerListener {
        // Each non-null audio buffer passed here is appended to the recorder.
        override fun onVolumeChanged(volume: Int, data: ByteArray?) {
            if (data != null) {
                recorder.write(data)
            }
        }

        // Clearing resultMap when speech begins keeps text from an earlier session out of this
        // one.
        override fun onBeginOfSpeech() {
            resultMap.clear()
            onBegin()
        }

        override fun onEndOfSpeech() {
        }

        override fun onResult(result: RecognizerResult?, isLast: Boolean) {

            try {
                if (result != null && result.resultString != null) {
                    // With results sn 1 "ab" and then sn 2 "cd" marked last, the text rebuilt is
                    // "ab" and then "abcd", but only the last one reaches onResult.
                    val text = parseResult(result.resultString)

                    val sn = JSONObject(result.resultString).optString("sn")
                    resultMap.put(sn, text)

                    val sb = StringBuilder()
                    resultMap.keys.forEach {
                        sb.append(resultMap[it])
                    }

                    if (isLast) {
                        recorder.stop()
                        val endTimeMillis = System.currentTimeMillis()
                        elapsedSeconds = ((endTimeMillis - startTimeMillis) / 1000).toInt()
                        // Integer division gives whole seconds, so a 900 ms session yields 0 and
                        // switches the state to the finished code before reporting.
                        if (elapsedSeconds < 1) {
                            state = finishedCode()
                        }
                        onResult(sb.toString(), state, elapsedSeconds)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {

        }

        // Reports the recognizer's plain description, or a fixed fallback message when the error
        // is null, with the recognize-failed code and the seconds since start.
        override fun onError(error: SpeechError?) {
            recorder.stop()
            val endTimeMillis = System.currentTimeMillis()
            elapsedSeconds = ((endTimeMillis - startTimeMillis) / 1000).toInt()
            val desc = error?.getPlainDescription(true) ?: "转化失败"

            onError(recognizeFailedCode(), desc, elapsedSeconds)
        }
    }

    /**
     * Joins the first candidate word of every entry, so
     * {"ws":[{"cw":[{"w":"a"}]},{"cw":[{"w":"b"}]}]} yields "ab". An empty string returns empty
     * text, and a parse error returns whatever was appended before it.
     */
    fun parseResult(json: String) :String{
        val ret = StringBuilder()
        if (json == "") {
            return ret.toString()
        }
        try {
            val tokener = JSONTokener(json)
            val joResult = JSONObject(tokener)
            val words = joResult.getJSONArray("ws")
            (0 until words.length())
                    .map { words.getJSONObject(it).getJSONArray("cw") }
                    .map { it.getJSONObject(0) }
                    .forEach { ret.append(it.getString("w")) }
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
        return ret.toString()
    }

    /**
     * A shared no-op error handler, so a failing timer is passed here instead of to RxJava's
     * global error handler.
     */
    private class EmptyErrorConsumer : Consumer<Throwable> {
        companion object {
            val instance = EmptyErrorConsumer()
        }

        override fun accept(t: Throwable) {
        }
    }

    /**
     * State and error codes overlap in value, so 1 means both cancelled and start-failed; which
     * callback carries the code tells them apart.
     */
    companion object {

        var STATE_CANCELLED = 1
        var STATE_STOPPED = 2
        var STATE_IDLE = 3
        var STATE_FINISHED = 4

        var ERROR_START_FAILED = 1
        var ERROR_FILE_MISSING = 2
        var ERROR_RECOGNIZE_FAILED = 3
        fun startFailedCode() = ERROR_START_FAILED
        fun fileMissingCode() = ERROR_FILE_MISSING
        fun recognizeFailedCode() = ERROR_RECOGNIZE_FAILED
        fun cancelledCode() = STATE_CANCELLED
        fun idleCode() = STATE_IDLE
        fun finishedCode() = STATE_FINISHED
        fun stoppedCode() = STATE_STOPPED
    }
}
