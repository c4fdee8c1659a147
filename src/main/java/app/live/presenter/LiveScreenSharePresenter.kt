/*
 * Connects the live-room share dialog to SharePresenter, supplying the constructor values through
 * the base class hooks and reporting a successful share to the server. Its view is the dialog's
 * host activity cast to LiveActivity, so the dialog must already be attached to a LiveActivity
 * when the presenter is built. Every share result ends with the dialog dismissed, whether the
 * report succeeds, fails or is skipped.
 */
package app.live.presenter

import android.os.Build
import app.rx.SchedulerProvider
import app.constants.PageType
import app.constants.TaskResult
import app.net.api.ApiManager
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import io.reactivex.rxjava3.disposables.Disposable
import live.dialog.ShareDialog
import me.zennerel.live.activity.LiveActivity
import me.zennerel.model.exception.PwError
import org.json.JSONObject

class LiveScreenSharePresenter(
    val fragment: ShareDialog,
    private val liveId: String,
    private val withAudio: Boolean,
    private val shareTitle: String?,
    private val shareUrl: String?,
) : SharePresenter<LiveActivity>(fragment.activity as LiveActivity) {
    /**
     * The base class receives liveId from this hook, shareUrl from getImageUrl, shareTitle from
     * getTitlePrefix and withAudio from isCustomTitle.
     */
    override fun getShareUrl(): String {
        return liveId
    }

    override fun getImageUrl(): String? {
        return shareUrl
    }

    override fun getTitlePrefix(): String? {
        return shareTitle
    }

    override fun isCustomTitle(): Boolean {
        return withAudio
    }

    /**
     * A non-success result closes the dialog at once with no server call. On success the share is
     * posted with the live-room page type and the channel the base class recorded, and the dialog
     * closes when the request finishes either way.
     */
    override fun onShareResult(result: TaskResult) {
        if (result != TaskResult.SUCCESS) {
            fragment.dismissAllowingStateLoss()
            return
        }
        val context = JSONObject().apply {
            put("liveId", liveId)
        }
        val params = RequestParams.reset().apply {
            put("context", context)
            put("source", PageType.LIVE_ROOM.ordinal)
            put("channel", shareChannel.ordinal)
        }
        ApiManager.apiService
            .postShare(params.buildBody())
            .compose(SchedulerProvider.ioToMain<JSONObject>())
            .subscribe(object : ResultObserver<JSONObject>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(result: JSONObject) {
                    fragment.dismissAllowingStateLoss()
                }

                override fun onError(err: PwError) {
                    fragment.dismissAllowingStateLoss()
                }
            })
    }

    /**
     * Below API level 21 only a toast is shown; otherwise the activity opens its recording dialog
     * with the same four constructor values.
     */
    fun startScreenRecordShare() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            view?.showToast("当前系统版本过低，无法录屏分享")
            return
        }
        view?.showRecordDialog(liveId, withAudio, shareTitle, shareUrl)
    }
}
