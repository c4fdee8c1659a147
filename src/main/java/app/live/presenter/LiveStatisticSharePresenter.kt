/*
 * Drives the end-of-live statistics screen. It reads the live id, owner name and background from
 * the intent, fetches the live's statistics into the view, and shares a screenshot of the rendered
 * view to QQ Zone, Weibo or WeChat. The bitmapReady flag gates every share: it turns true at once
 * when there is no background, and otherwise only through setBitmapReady. Each share path captures
 * the view with captureScreenshot, runs through the io-to-main schedulers behind a loading state,
 * and records the channel in the base class before handing the image to the matching entry
 * activity or the WeChat API. onShareResult then reports shares under the live-end page type.
 */
package app.live.presenter

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import app.rx.SchedulerProvider
import app.constants.PageType
import app.constants.ShareChannel
import app.constants.TaskResult
import app.download.FileNames
import app.download.StorageUtils
import app.download.TimeFormatter
import app.download.CameraFileUtils
import app.live.R
import app.net.api.ApiManager
import app.net.observer.JsonObserver
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import com.sina.weibo.sdk.api.ImageObject
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import me.zennerel.common.activity.QQEntryActivity
import me.zennerel.common.activity.WBEntryActivity
import me.zennerel.live.activity.LiveStatisticActivity
import me.zennerel.model.data.live.LiveStatistic
import me.zennerel.model.exception.PwError
import org.json.JSONObject
import timber.log.Timber

class LiveStatisticSharePresenter(activity: LiveStatisticActivity) : SharePresenter<LiveStatisticActivity>(activity) {
    /**
     * Stays false until setBackground finds no background or setBitmapReady(true) is called; every
     * share method returns silently while it is false.
     */
    private var bitmapReady = false
    private var liveId: String? = null
    private var ownerName: String? = null

    /**
     * Names the file from the current time in milliseconds inside StorageUtils.imageDir(). With a
     * null bitmap nothing is compressed and the path of an empty file is still returned.
     */
    private fun saveBitmapToFile(bitmap: Bitmap?): String {
        val path = File(StorageUtils.imageDir(), FileNames.make(System.currentTimeMillis().toString() + ".jpg"))
        val fos = FileOutputStream(path)
        bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.flush()
        fos.close()
        return path.absolutePath
    }

    /**
     * Wraps the view's capture in a Single so the share chains can schedule it. A null bitmap, or
     * a missing view, becomes an error that each share path turns into onShareResult(FAILED), and
     * nothing is signalled once the subscriber has disposed.
     */
    fun captureScreenshot(): Single<Bitmap> {
        return Single.create<Bitmap> { emitter ->
            val bitmap = view?.captureShareBitmap()
            when {
                bitmap != null && !emitter.isDisposed -> emitter.onSuccess(bitmap)
                !emitter.isDisposed -> emitter.onError(Throwable("error"))
                else -> {}
            }
        }
    }

    /**
     * The background is handled first so bitmapReady is settled, and liveId must be read before
     * loadStatistic, which does nothing without it.
     */
    fun loadIntentData() {
        setBackground(view?.intent?.getStringExtra("backgroundUrl"))
        liveId = view?.intent?.getStringExtra("liveId")
        ownerName = view?.intent?.getStringExtra("ownerName")
        view?.setOwnerName(ownerName)
        loadStatistic()
    }

    override fun getShareUrl(): String? {
        return liveId
    }

    override fun getImageUrl(): String? {
        return null
    }

    override fun getTitlePrefix(): String? {
        return null
    }

    override fun isCustomTitle(): Boolean {
        return false
    }

    fun setBitmapReady(ready: Boolean) {
        this.bitmapReady = ready
    }

    /**
     * Skips the request when liveId is null; any error closes the screen instead of showing
     * partial numbers.
     */
    fun loadStatistic() {
        val apiService = ApiManager.apiService
        liveId?.let {
            apiService.liveStatistic(it)
                .compose(SchedulerProvider.ioToMain<LiveStatistic>())
                .subscribe(object : ResultObserver<LiveStatistic>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(liveStatistic: LiveStatistic) {
                        // A live that has not been closed yet counts up to now
                        if (liveStatistic.closedTime == 0L) {
                            liveStatistic.closedTime = System.currentTimeMillis() / 1000
                        }
                        view?.apply {
                            setGuestCount("${liveStatistic.guestNumber}\n收听")
                            setKouliangCount("${liveStatistic.giftValue}\n粮票")
                            // closedTime is filled in seconds, so the duration is the difference
                            // in seconds; for example createdTime 1000 and closedTime 4600 passes
                            // 3600 to formatDuration.
                            setDurationCount("${TimeFormatter.formatDuration(liveStatistic.closedTime - liveStatistic.createdTime)}\n时长")
                            setLightCount("${liveStatistic.lightNumber}\n点亮")
                        }
                    }

                    override fun onError(err: PwError) {
                        view?.finish()
                    }
                })
        }
    }

    /**
     * The result value is not consulted here: whenever liveId is known the share is posted with
     * the live-end page type and the channel last set by a share method, and the response goes to
     * a plain JsonObserver.
     */
    override fun onShareResult(result: TaskResult) {
        val context = JSONObject()
        liveId?.let {
            context.put("liveId", it)
            val params = RequestParams.reset().apply {
                put("context", context)
                put("source", PageType.LIVE_END.ordinal)
                put("channel", shareChannel.ordinal)
            }
            ApiManager.apiService
                .postShare(params.buildBody())
                .compose(SchedulerProvider.ioToMain<JSONObject>())
                .subscribe(JsonObserver())
        }
    }

    fun setBackground(backgroundUrl: String?) {
        // Without a background to load, the statistic view can be captured right away
        if (backgroundUrl.isNullOrEmpty()) {
            bitmapReady = true
        } else {
            view?.loadBackground(backgroundUrl)
        }
    }

    /**
     * The app-installed check comes first and shows a toast; the readiness check after it returns
     * without feedback. The capture is written to a file so the QQ entry activity gets a path in
     * the imageUrl list rather than the bitmap.
     */
    override fun shareToQzone() {
        if (!isQqInstalled()) {
            view?.showToast(R.string.toast_qq_not_installed)
            return
        }
        if (!bitmapReady) {
            return
        }
        captureScreenshot()
            .map { bitmap -> saveBitmapToFile(bitmap) }
            .compose(SchedulerProvider.ioToMain<String>())
            .subscribe(object : SingleObserver<String> {
                override fun onSubscribe(d: Disposable) {
                    view?.showLoading(false)
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    Timber.e(e.message)
                    view?.dismissLoading()
                    onShareResult(TaskResult.FAILED)
                }

                override fun onSuccess(bitmapPath: String) {
                    view?.dismissLoading()
                    view?.let {
                        // Set before launching the entry activity so a later onShareResult reports
                        // this channel.
                        shareChannel = ShareChannel.QZONE
                        val params = Bundle().apply {
                            putInt("req_type", 3)
                            putString("summary", it.getString(R.string.app_name) + "直播")
                            putStringArrayList("imageUrl", ArrayList<String>().apply { add(bitmapPath) })
                        }
                        Intent(it, QQEntryActivity::class.java).apply {
                            putExtra("action", 18)
                            putExtra("share_params", params)
                            it.startActivity(this)
                        }
                    }
                }
            })
    }

    /**
     * Unlike the QQ Zone path, the bitmap is passed directly inside an ImageObject and no file is
     * written.
     */
    override fun shareToWeibo() {
        if (!isWeiboInstalled()) {
            view?.showToast(R.string.toast_weibo_not_installed)
            return
        }
        if (!bitmapReady) {
            return
        }
        captureScreenshot()
            .compose(SchedulerProvider.ioToMain<Bitmap>())
            .subscribe(object : SingleObserver<Bitmap> {
                override fun onSubscribe(d: Disposable) {
                    view?.showLoading(false)
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    Timber.e(e.message)
                    view?.dismissLoading()
                    onShareResult(TaskResult.FAILED)
                }

                override fun onSuccess(bitmap: Bitmap) {
                    view?.dismissLoading()
                    view?.let {
                        // Set before launching the entry activity so a later onShareResult reports
                        // this channel.
                        shareChannel = ShareChannel.WEIBO
                        val imageObject = ImageObject().apply {
                            setImageObject(bitmap)
                        }
                        Intent(it, WBEntryActivity::class.java).apply {
                            putExtra("action", 17)
                            putExtra("image_object", imageObject)
                            it.startActivity(this)
                        }
                    }
                }
            })
    }

    /**
     * The scene argument picks the WeChat target and, below, which share channel is recorded.
     */
    override fun shareToWeChat(scene: Int) {
        if (!isWeChatInstalled()) {
            view?.showToast(R.string.toast_wechat_not_installed)
            return
        }
        if (!bitmapReady) {
            return
        }
        captureScreenshot()
            .compose(SchedulerProvider.ioToMain<Bitmap>())
            .subscribe(object : SingleObserver<Bitmap> {
                override fun onSubscribe(d: Disposable) {
                    view?.showLoading(false)
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    Timber.e(e.message)
                    view?.dismissLoading()
                    onShareResult(TaskResult.FAILED)
                }

                override fun onSuccess(bitmap: Bitmap) {
                    view?.dismissLoading()
                    val imageObject = WXImageObject(bitmap)
                    val message = WXMediaMessage().apply {
                        mediaObject = imageObject
                    }
                    // The thumbnail is 120 pixels wide and keeps the aspect ratio with integer
                    // division; a 1080x1920 capture gives 1920 * 120 / 1080 = 213, so 120x213.
                    val thumbBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        120,
                        bitmap.height * 120 / bitmap.width,
                        true
                    )
                    bitmap?.recycle()
                    // Only the scaled thumbnail is encoded into thumbData.
                    message.thumbData = CameraFileUtils.bitmapToBytes(thumbBitmap)
                    val request = SendMessageToWX.Req().apply {
                        this.scene = scene
                        // The session scene records WECHAT and any other scene value records
                        // PENYOUQUAN; the transaction tag combines the scene name with the current
                        // time in milliseconds.
                        if (scene == SendMessageToWX.Req.WXSceneSession) {
                            transaction = "live:session:${System.currentTimeMillis()}"
                            shareChannel = ShareChannel.WECHAT
                        } else {
                            transaction = "live:timeline:${System.currentTimeMillis()}"
                            shareChannel = ShareChannel.PENYOUQUAN
                        }
                        this.message = message
                    }
                    wxApi.sendReq(request)
                }
            })
    }
}
