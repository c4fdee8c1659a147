/*
 * Drives the upload screen, where a share string is either typed or read from a QR code image.
 * uploadType, a value from 1 to 4, chooses the guide URL and the source and type fields of the
 * request. submitShare posts the share for the logged-in user and shows loading until the request
 * succeeds or fails. analyzeQrCode wraps ImageAnalyzer's callback in an Observable and passes the
 * decoded link, or a failure, back to the caller.
 */
package cyrotix.presenter

import android.graphics.Bitmap
import app.imageurl.BasePresenter
import app.call.common.UserSession
import common.media.qrcode.ImageAnalyzer
import common.media.qrcode.ImageAnalyzer.ImageUploadCallback
import app.net.api.ApiManager
import app.net.api.WebUrlConfig
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.SchedulerProvider
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.exception.PwError
import me.zennerel.cyrotix.activity.CyroTixUploadActivity
import org.json.JSONObject
import call.nav.StringRes

class CyroTixUploadPresenter(activity: CyroTixUploadActivity) :
    BasePresenter<CyroTixUploadActivity>(activity) {

    /**
     * Set through setUploadType before getTypeText or submitShare; it stays 1 if never set.
     */
    private var uploadType: Int = 1

    fun setUploadType(uploadType: Int) {
        this.uploadType = uploadType
    }

    fun getTypeText(): String {
        // Any value outside 1 to 4 falls back to the same URL as 1.
        return when (uploadType) {
            1 -> WebUrlConfig.neteasePersonGuideUrl
            2 -> WebUrlConfig.qqPersonGuideUrl
            3 -> WebUrlConfig.neteaseGuideUrl
            4 -> WebUrlConfig.qqGuideUrl
            else -> WebUrlConfig.neteasePersonGuideUrl
        }
    }

    fun submitShare(share: String?) {
        // Types 1 and 3 give source 1 and types 1 and 2 give type 1. For example, 3 gives source
        // 1, type 2, and 4 gives source 2, type 2. An unknown value such as 5 also gives source 2,
        // type 2.
        val source = if (uploadType == 1 || uploadType == 3) 1 else 2
        val type = if (uploadType == 1 || uploadType == 2) 1 else 2
        val params = RequestParams.create()
        params.put("source", source)
        params.put("type", type)
        params.put("share", share)
        val body = params.buildBody()
        ApiManager.getApiService().postIduet(UserSession.getUserId(), body)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<JSONObject>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    // Loading appears as soon as the request is subscribed, and both outcomes
                    // below dismiss it.
                    view?.showLoading(false, StringRes.music_see_upload_send_loading)
                }

                override fun onNext(t: JSONObject) {
                    view?.finishWithSuccess()
                    view?.dismissLoading()
                }

                override fun onFailure(error: PwError) {
                    // A failure cancels the screen's result before hiding the loading view; no
                    // error text is shown here.
                    view?.cancelResult()
                    view?.dismissLoading()
                }
            })
    }

    fun analyzeQrCode(path: String, analyzeCallback: ImageUploadCallback) {
        // Each call starts a new analysis of the file at path; the subscription joins disposables
        // like the network calls.
        Observable.create(QrCodeObservable(path))
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : Observer<String> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    view?.showLoading(false)
                }

                public override fun onNext(link: String) {
                    view?.dismissLoading()
                    // Only the link is forwarded; the bitmap argument is always null here.
                    analyzeCallback.onAnalyzeSuccess(null, link)
                }

                public override fun onError(error: Throwable) {
                    view?.dismissLoading()
                    analyzeCallback.onAnalyzeFailed()
                }

                // QrAnalyzeCallback only ever emits onNext or onError, so nothing arrives here.
                public override fun onComplete() {
                }
            })
    }


    /**
     * Adapts ImageAnalyzer's callback interface to an ObservableOnSubscribe, so each subscription
     * runs one analyze call with its own emitter.
     */
    internal class QrCodeObservable(private val path: String) : ObservableOnSubscribe<String> {

        override fun subscribe(emitter: ObservableEmitter<String>) {
            ImageAnalyzer.analyze(
                path,
                true,
                QrAnalyzeCallback(emitter)
            )
        }

        private class QrAnalyzeCallback(private val emitter: ObservableEmitter<String>) :
            ImageUploadCallback {

            override fun onAnalyzeSuccess(bitmap: Bitmap?, s: String?) {
                // A null, empty or whitespace-only result raises the same error as
                // onAnalyzeFailed, so the caller sees onAnalyzeFailed in both cases.
                if (s.isNullOrBlank()) {
                    // Skips emitting once the subscriber has disposed, for example after the
                    // presenter's disposables are cleared.
                    if (!emitter.isDisposed) {
                        emitter.onError(
                            PwError(
                                10001,
                                "Failure of two-dimensional code analyze"
                            )
                        )
                    }
                } else {
                    if (!emitter.isDisposed) {
                        emitter.onNext(s)
                    }
                }
            }

            override fun onAnalyzeFailed() {
                if (!emitter.isDisposed) {
                    emitter.onError(
                        PwError(
                            10001,
                            "Failure of two-dimensional code analyze"
                        )
                    )
                }
            }
        }
    }
}
