/*
 * Presenter for a GreetLikeDialog that asks for audio or storage permission by request code and
 * uploads a recorded audio file. On success it passes the uploaded key to the dialog's send
 * listener, together with the target stored by setTarget. Call setTarget before uploadAudio, or
 * the listener gets type 0 and a null id. The upload subscription goes into the disposables held
 * by BasePresenter.
 */
package app.chat.session

import android.Manifest
import app.imageurl.BasePresenter
import app.ui.recording.ToastUtils
import app.rx.SchedulerProvider
import app.download.ImageUploader
import app.im.greeting.GreetLikeDialog
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

class AudioUploadPresenter(
        dialogFragment: GreetLikeDialog
) : BasePresenter<GreetLikeDialog>(dialogFragment) {

    private var targetId: String? = null
    private var targetType: Int = 0

    /**
     * Only codes 2307 and 2305 start a request, and any other code does nothing. The same code is
     * passed back so the dialog's permission callback can match it.
     */
    fun requestPermissionFor(requestCode: Int) {
        when (requestCode) {
            2307 -> {
                view?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO),
                        2307)
            }
            2305 -> {
                view?.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        2305)
            }
        }
    }

    fun setTarget(targetType: Int, targetId: String?) {
        this.targetType = targetType
        this.targetId = targetId
    }

    fun uploadAudio(filePath: String, extra: String?, duration: Int) {

        ImageUploader.uploadFile(filePath, 2)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // The listener gets the uploaded key, an empty string when extra is null, and
                    // the stored target, and then the dialog closes.
                    override fun onNext(audioKey: String) {
                        view?.sendListener?.invoke(targetType, audioKey, extra ?: "", duration, targetId)
                        view?.dismissAllowingStateLoss()
                    }

                    // A failed upload also closes the dialog, and then shows a toast.
                    override fun onError(e: Throwable) {
                        view?.dismissAllowingStateLoss()
                        ToastUtils.show(view?.activity, "语音上传失败", 0)
                    }

                    override fun onComplete() {}
                })
    }

}
