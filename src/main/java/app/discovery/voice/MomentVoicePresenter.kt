/*
 * Drives DiscoveryGuideDialog: it asks for permissions, rotates guide tips on a timer, and
 * publishes a recorded voice clip as a moment. uploadAudio sends the file first, and the returned
 * key is passed to postMoment. postMoment creates the moment, and on success it broadcasts
 * CreateMomentEvent, records an analytics event, notifies the dialog's listener and dismisses the
 * dialog. Every subscription is added to getDisposables(). asrMode is read only in
 * startTipRotation, so trackExpressFeed reports the saved speech engine only if that method ran
 * first.
 */
package app.discovery.voice

import android.Manifest
import android.widget.Toast
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import app.imageurl.BasePresenter
import app.download.ImageUploader
import app.download.PreferenceStore
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.constants.SpeechEngine
import app.call.common.AppState
import app.ui.recording.ToastUtils
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.net.callback.ApiCallback
import app.discovery.dialog.DiscoveryGuideDialog
import me.zennerel.model.data.moments.Moment
import me.zennerel.model.event.moments.CreateMomentEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject
import java.util.ArrayList
import java.util.Random
import java.util.concurrent.TimeUnit

class MomentVoicePresenter : BasePresenter<DiscoveryGuideDialog> {
    private var guideTips: ArrayList<String>? = null
    /**
     * Stays 0 until startTipRotation loads the saved preference.
     */
    private var asrMode: Int = 0

    constructor(view: DiscoveryGuideDialog) : super(view) {}

    fun requestPermission(requestCode: Int) {
        // Only codes 2307 (microphone) and 2305 (storage) trigger a request; any other code does
        // nothing.
        if (requestCode == 2307) {
            baseView?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), requestCode)
        } else if (requestCode == 2305) {
            baseView?.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        }
    }

    fun startTipRotation() {
        // Falls back to the IFLYTEK value when no preference has been saved.
        asrMode = PreferenceStore.getInt(baseView?.context, "asr_mode", SpeechEngine.IFLYTEK.value)
        baseView?.setupShareSwitcher()
        guideTips = baseView?.arguments?.getStringArrayList("guide_tips")
        // Ticks once a second; every fifth tick shows a random guide tip
        getDisposables().add(Observable.interval(1L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { l ->
            val tips = guideTips
            // interval emits 0, 1, 2… starting one second in, so tips change at ticks 0, 5, 10,
            // i.e. at 1 s, 6 s, 11 s; a null or empty list shows nothing.
            if (!tips.isNullOrEmpty() && l % 5 == 0L) {
                // The index is in [0, size), so the same tip can repeat on consecutive rotations.
                val index = Random().nextInt(tips.size)
                baseView?.setShareText(tips[index])
            }
        })
    }

    fun uploadAudio(filePath: String, from: String, duration: Int) {
        // The upload runs off the main thread, and its callbacks arrive on the main thread.
        ImageUploader.uploadFile(filePath, 7).compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                        // The subscription is registered first, then the dialog switches to its
                        // committing state.
                        getDisposables().add(d)
                        baseView?.showCommitting()
                    }

                    override fun onNext(key: String) {
                        // Each upload key starts one moment creation; from is the recognized text
                        // and becomes the audio content.
                        postMoment(key, from, duration)
                    }

                    override fun onError(e: Throwable) {
                        // An upload failure returns the dialog to idle and shows a toast; nothing
                        // is retried.
                        baseView?.showCommitIdle()
                        ToastUtils.toaster.show(baseView?.activity, "语音上传失败", Toast.LENGTH_SHORT)
                    }

                    override fun onComplete() {

                    }
                })
    }

    private fun postMoment(key: String, from: String, duration: Int) {
        // The request body is audio {key, content, length}, a topic fixed to "Say hi", and
        // anonymous set to false.
        val audio = JSONObject()
        audio.put("key", key)
        audio.put("content", from)
        audio.put("length", duration)
        val topic = JSONObject()
        topic.put("content", "Say hi")
        val params = RequestParams.reset()
        params.put("audio", audio)
        params.put("topic", topic)
        params.put("anonymous", false)
        val body = params.buildBody()
        ApiManager.apiService.createMoment(body).compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<Moment>() {
                    override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                    }

                    override fun onSuccess(t: Moment) {
                        RxBus.getDefault().post(CreateMomentEvent(t))
                        // Set before dismissAllowingStateLoss, so the flag is already true when
                        // the dismissal runs.
                        baseView?.closedManually = true
                        // A null moment id is sent as an empty string.
                        trackExpressFeed(t.momentId.orEmpty(), from, duration, "express")
                        ToastUtils.toaster.show(baseView?.activity, "发布成功", Toast.LENGTH_SHORT)
                        baseView?.onFeedCompleteListener?.onFeedGuideClosed()
                        baseView?.dismissAllowingStateLoss()
                    }

                    override fun onError(error: PwError) {
                        // A failed creation only restores the idle state, without the toast the
                        // upload failure shows.
                        baseView?.showCommitIdle()
                    }
                })
    }

    fun trackExpressFeed(feedId: String, content: String, duration: Int, operation: String) {
        val properties = JSONObject()
        properties.put("feed_id", feedId)
        properties.put("source", "explore")
        properties.put("has_voice", true)
        properties.put("voice_duration", duration)
        // 用于标记是否开启语音识别
        if (asrMode == SpeechEngine.ALL.value || asrMode == SpeechEngine.IFLYTEK.value) {
            properties.put("has_recognition", true)
            properties.put("recognition_type", "iflytek")
        } else if (asrMode == SpeechEngine.BAIDU.value) {
            properties.put("has_recognition", true)
            properties.put("recognition_type", "Baidu")
        } else {
            properties.put("has_recognition", false)
            properties.put("recognition_type", "")
        }
        properties.put("operation", operation)
        properties.put("recognition_text", content)
        // Sent as the expressFeed event using the application context from AppState, so it does
        // not depend on the dialog still being attached.
        SensorsDataAPI.sharedInstance(AppState.context).track("expressFeed", properties)
    }
}
