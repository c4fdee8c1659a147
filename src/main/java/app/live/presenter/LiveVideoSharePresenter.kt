/*
 * Shares a recorded live-stream video to WeChat chat or timeline, Weibo, QQ or QZone. Each share
 * method first checks that the target app is installed. If the video key and local file are
 * already known, it builds that channel's message at once. Otherwise it calls
 * requestVideoKeyAndShare, which uploads the file, registers the video with the server and then
 * calls back into the share method for the same channel. The chosen channel is kept in
 * shareChannel so that onShareResult can report a successful share, and clearTempFiles deletes
 * both local files.
 */
package app.live.presenter

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import app.rx.SchedulerProvider
import app.constants.PageType
import app.constants.ShareChannel
import app.constants.TaskResult
import app.download.ImageUploader
import app.download.CameraFileUtils
import app.live.core.StringIds
import app.net.api.ApiManager
import app.net.api.WebUrlConfig
import app.net.observer.JsonObserver
import app.net.sign.RequestParams
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import me.zennerel.common.activity.QQEntryActivity
import me.zennerel.common.activity.WBEntryActivity
import me.zennerel.live.activity.LiveVideoShareActivity
import me.zennerel.model.exception.PwError
import okhttp3.RequestBody
import org.json.JSONObject
import com.bumptech.glide.Glide
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File

/**
 * Holds the share inputs passed in by LiveVideoShareActivity. Only videoKey changes after
 * construction.
 */
class LiveVideoSharePresenter : SharePresenter<LiveVideoShareActivity> {
    /**
     * If this is null or empty, the constructor finishes the activity, and requestVideoKeyAndShare
     * fails with an error instead of registering the video.
     */
    private val liveId: String?
    val isSelf: Boolean
    val nickname: String?
    val filePath: String?
    private val imageUrl: String?
    private var videoKey: String? = null
    /**
     * Only read in clearTempFiles, which deletes the file it names.
     */
    val videoPath: String?

    constructor(activity: LiveVideoShareActivity, liveId: String?, isSelf: Boolean, nickname: String?, imageUrl: String?, videoPath: String?, filePath: String?) : super(activity) {
        this.liveId = liveId
        this.isSelf = isSelf
        this.nickname = nickname
        this.imageUrl = imageUrl
        this.videoPath = videoPath
        this.filePath = filePath
        // Finishing the activity does not stop construction, so shareUrl is still assigned below.
        if (liveId.isNullOrEmpty()) {
            getActivity()?.finish()
        }
        // buildShareUrl appends the video key directly after this prefix.
        shareUrl = WebUrlConfig.liveVideoUrl
    }

    // Sharing needs both the uploaded video key and the local video file
    private val isVideoReady: Boolean
        /**
         * Example: videoKey "k1" with filePath "/tmp/v.mp4" gives true. Before any upload,
         * videoKey is null, so this gives false and the share methods take the upload path.
         */
        private get() = !videoKey.isNullOrEmpty() && !filePath.isNullOrEmpty()

    override fun getTitlePrefix(): String? = nickname

    override fun isCustomTitle() : Boolean = isSelf

    override fun getImageUrl(): String? = imageUrl

    fun getLiveId(): String? = liveId

    override fun shareToWeChat(scene: Int) {
        if (!isWeChatInstalled()) {
            getActivity()?.showToast(StringIds.toast_wechat_not_installed)
            return
        }
        // When the video is not ready, the upload path runs, and on success it calls a share
        // method for the WECHAT channel.
        if (isVideoReady) {
            if (imageUrl.isNullOrEmpty()) {
                sendWechatMessage(scene, null)
            } else {
                // Glide's submit().get() blocks, so the 120x120 thumbnail load runs off the main
                // thread through ioToMain. The source emits one bitmap and never completes, so
                // dismissLoading in onNext is what hides the loading indicator.
                Observable.create(object : ObservableOnSubscribe<Bitmap> {
                    override fun subscribe(e: ObservableEmitter<Bitmap>) {
                        // If the activity is gone, the thrown exception reaches onError, and the
                        // message is then sent without a thumbnail.
                        val activity = getActivity()!!
                        val builder = Glide.with(activity).asBitmap()
                        builder.load(imageUrl)
                        e.onNext(builder.submit(120, 120).get())
                    }
                }).compose(SchedulerProvider.ioToMain())
                        .subscribe(object : Observer<Bitmap> {
                            override fun onSubscribe(d: Disposable) {
                                // Registering the disposable lets the presenter dispose of a
                                // pending thumbnail load together with its other subscriptions.
                                this@LiveVideoSharePresenter.addDisposable(d)
                                val activity = getActivity()
                                activity?.showLoading(false)
                            }

                            // A failed thumbnail load does not cancel the share; the message just
                            // goes out without thumbData.
                            public override fun onError(throwable: Throwable) {
                                getActivity()?.dismissLoading()
                                sendWechatMessage(scene, null)
                            }

                            public override fun onNext(bitmap: Bitmap) {
                                getActivity()?.dismissLoading()
                                sendWechatMessage(scene, bitmap)
                            }

                            public override fun onComplete() {
                                getActivity()?.dismissLoading()
                            }
                        })
            }
        } else {
            requestVideoKeyAndShare(filePath, ShareChannel.WECHAT)
        }
    }

    private fun sendWechatMessage(scene: Int, bitmap: Bitmap?) {
        val media = WXMediaMessage()
        if (isSelf) {
            media.title = "你的 $nickname 录制了一段视频"
        } else {
            media.title = "我偷录了 $nickname 的一段视频"
        }
        // The link points at the uploaded video. Example: prefix U, key "k1" and liveId "42" give
        // "Uk1&liveId=42".
        media.mediaObject = WXWebpageObject(buildShareUrl(videoKey, liveId))
        if (bitmap != null) {
            val data: ByteArray? = CameraFileUtils.bitmapToBytes(bitmap)
            // A thumbnail of 32000 bytes or more is dropped, and the message is sent without
            // thumbData.
            if (data != null && data.size < 32000) {
                media.thumbData = data
            }
        }
        media.description = getSummary()
        val req = SendMessageToWX.Req()
        req.scene = scene
        // Only the session scene counts as WECHAT. Any other scene is labelled as timeline and
        // recorded as PENYOUQUAN for onShareResult.
        if (scene == SendMessageToWX.Req.WXSceneSession) {
            // The timestamp makes each transaction string differ between requests.
            req.transaction = "live:session:" + System.currentTimeMillis()
            shareChannel = ShareChannel.WECHAT
        } else {
            req.transaction = "live:timeline:" + System.currentTimeMillis()
            shareChannel = ShareChannel.PENYOUQUAN
        }
        req.message = media
        wxApi.sendReq(req)
    }

    /**
     * Plain concatenation with no encoding, so a null key or liveId becomes the text "null" in the
     * link.
     */
    fun buildShareUrl(key: String?, liveId: String?): String {
        return shareUrl + key + "&liveId=" + liveId
    }

    /**
     * Follows the same flow as shareToWeChat, except that no loading indicator is shown while the
     * thumbnail loads.
     */
    fun shareToWeibo2() {
        if (!isWeiboInstalled()) {
            getActivity()?.showToast(StringIds.toast_weibo_not_installed)
            return
        }
        if (isVideoReady) {
            if (imageUrl.isNullOrEmpty()) {
                sendWeiboMessage(null)
            } else {
                Observable.create(object : ObservableOnSubscribe<Bitmap> {
                    override fun subscribe(e: ObservableEmitter<Bitmap>) {
                        val activity = getActivity()!!
                        val builder = Glide.with(activity).asBitmap()
                        builder.load(imageUrl)
                        e.onNext(builder.submit(120, 120).get())
                    }
                }).compose(SchedulerProvider.ioToMain())
                        .subscribe(object : Observer<Bitmap> {
                            override fun onSubscribe(d: Disposable) {
                                this@LiveVideoSharePresenter.addDisposable(d)
                            }

                            public override fun onError(throwable: Throwable) {
                                getActivity()?.dismissLoading()
                                sendWeiboMessage(null)
                            }

                            public override fun onNext(bitmap: Bitmap) {
                                getActivity()?.dismissLoading()
                                sendWeiboMessage(bitmap)
                            }

                            public override fun onComplete() {
                                getActivity()?.dismissLoading()
                            }
                        })
            }
        } else {
            requestVideoKeyAndShare(filePath, ShareChannel.WEIBO)
        }
    }

    /**
     * Passes the share to WBEntryActivity through extras. The text holds the title, summary and
     * link on separate lines, and the image is attached only when a bitmap was loaded.
     */
    private fun sendWeiboMessage(bitmap: Bitmap?) {
        val intent = Intent(getActivity(), WBEntryActivity::class.java)
        intent.putExtra("action", 17)
        val textObject = TextObject()
        if (isSelf) {
            textObject.text = "你的 " + nickname + " 录制了一段视频 \n" +
                    getSummary() + " \n" +
                    buildShareUrl(videoKey, liveId)
        } else {
            textObject.text = "我偷录了 " + nickname + " 的一段视频 \n" +
                    getSummary() + " \n" +
                    buildShareUrl(videoKey, liveId)
        }
        intent.putExtra("text_object", textObject)
        if (bitmap != null) {
            val imageObject = ImageObject()
            imageObject.setImageObject(bitmap)
            intent.putExtra("image_object", imageObject)
        }
        // Set before the activity starts, so the result callback reports WEIBO.
        shareChannel = ShareChannel.WEIBO
        getActivity()?.startActivity(intent)
    }

    /**
     * Builds a QZone bundle for QQEntryActivity. Unlike shareToQq, the image goes in as a
     * one-element list under "imageUrl".
     */
    fun shareToQZone() {
        if (!isQqInstalled()) {
            getActivity()?.showToast(StringIds.toast_qq_not_installed)
            return
        }
        if (isVideoReady) {
            val bundle = Bundle()
            bundle.putInt("req_type", 1)
            // 标题
            if (isSelf) {
                bundle.putString("title", "你的 " + nickname + " 录制了一段视频")
            } else {
                bundle.putString("title", "我偷录了 " + nickname + " 的一段视频")
            }
            // 摘要
            bundle.putString("summary", getSummary())
            // 跳转链接
            bundle.putString("targetUrl", buildShareUrl(videoKey, liveId))
            val appName = getActivity()?.getString(StringIds.app_name)
            // With no activity the app name is null, and it is stored as an empty string.
            bundle.putString("appName", appName ?: "")
            // 图片
            if (!imageUrl.isNullOrEmpty()) {
                val imgs : ArrayList<String> = ArrayList()
                // imageUrl is a non-null val that was checked just above, so it can be added
                // directly.
                imgs.add(imageUrl)
                bundle.putStringArrayList("imageUrl", imgs)
            }
            shareChannel = ShareChannel.QZONE
            val intent = Intent(getActivity(), QQEntryActivity::class.java)
            intent.putExtra("action", 20)
            intent.putExtra("share_params", bundle)
            getActivity()?.startActivity(intent)
        } else {
            requestVideoKeyAndShare(filePath, ShareChannel.QZONE)
        }
    }

    /**
     * Same bundle as QZone, except that the image is a single string under "imageUrl" and the
     * recorded channel is QQ.
     */
    override fun shareToQq() {
        if (!isQqInstalled()) {
            getActivity()?.showToast(StringIds.toast_qq_not_installed)
            return
        }
        if (isVideoReady) {
            val params = Bundle()
            params.putInt("req_type", 1)
            // 标题
            if (isSelf) {
                params.putString("title", "你的 " + nickname + " 录制了一段视频")
            } else {
                params.putString("title", "我偷录了 " + nickname + " 的一段视频")
            }

            params.putString("summary", getSummary())
            params.putString("targetUrl", buildShareUrl(videoKey, liveId))
            // 图片
            if (!imageUrl.isNullOrEmpty()) {
                params.putString("imageUrl", imageUrl)
            }

            val appName = getActivity()?.getString(StringIds.app_name)
            params.putString("appName", appName ?: "")
            shareChannel = ShareChannel.QQ
            val intent = Intent(getActivity(), QQEntryActivity::class.java)
            intent.putExtra("action", 20)
            intent.putExtra("share_params", params)
            getActivity()?.startActivity(intent)
        } else {
            requestVideoKeyAndShare(filePath, ShareChannel.QQ)
        }
    }

    // Uploads the video to get its key, registers the share, then retries the share on the given channel
    private fun requestVideoKeyAndShare(filePath: String?, channel: ShareChannel) {
        // The upload runs on the IO scheduler. flatMap then turns the returned key into the
        // postShareVideo request.
        ImageUploader.uploadFile(filePath, 5).subscribeOn(Schedulers.io()).flatMap(Function<String, Observable<JSONObject>> { key ->
            if (liveId.isNullOrEmpty() || key.isEmpty()) {
                return@Function Observable.error<JSONObject>(IllegalArgumentException("empty liveId"))
            }
            // The key is stored before postShareVideo is called, so it stays set even if that
            // request fails.
            videoKey = key
            val context = JSONObject()
            context.put("liveId", liveId)
            val params = RequestParams.create()
            params.put("context", context)
            params.put("videoKey", key)
            params.put("source", PageType.LIVE_VIDEO.ordinal)
            val body: RequestBody = params.buildBody()
            // ioOnly keeps the inner request on IO, and the outer ioToMain delivers the results to
            // the main thread.
            ApiManager.apiService.postShareVideo(body).compose(SchedulerProvider.ioOnly())
        }).compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<JSONObject> {
                    public override fun onError(throwable: Throwable) {
                        getActivity()?.dismissLoading()
                        val activity = getActivity()
                        if (activity != null) {
                            // Only a PwError's message is shown to the user; every other error
                            // shows the fixed fallback text.
                            val err = throwable as? PwError
                            val msg = err?.msg ?: "分享失败"
                            activity.showToast(msg)
                        }
                    }

                    public override fun onNext(response: JSONObject) {
                        if (videoKey.isNullOrEmpty()) {
                            getActivity()?.showToast("分享失败")
                            return
                        }
                        // The key is now set, so with a non-empty filePath the re-entered method
                        // builds the message directly instead of uploading again. Channels not
                        // listed here do nothing.
                        when (channel) {
                            ShareChannel.QQ -> shareToQq()
                            ShareChannel.QZONE -> shareToQZone()
                            ShareChannel.PENYOUQUAN -> shareToWechatTimeline()
                            ShareChannel.WECHAT -> shareToWechatSession()
                            ShareChannel.WEIBO -> shareToWeibo2()
                            else -> {}
                        }
                    }

                    // The loading indicator appears when the upload starts and is hidden in
                    // onError or onComplete.
                    public override fun onSubscribe(d: Disposable) {
                        getActivity()?.showLoading(false)
                        getDisposables().add(d)
                    }

                    public override fun onComplete() {
                        getActivity()?.dismissLoading()
                    }
                })
    }

    /**
     * A share is reported to the server only when the result is SUCCESS and liveId is non-null.
     * The channel sent is the last value a share method assigned to shareChannel.
     */
    override fun onShareResult(result: TaskResult) {
        getActivity()?.dismissLoading()
        if (result == TaskResult.SUCCESS) {
            val ctx = JSONObject()
            if (liveId != null) {
                ctx.put("liveId", liveId)
                val params = RequestParams.create()
                params.put("context", ctx)
                params.put("source", PageType.LIVE_VIDEO.ordinal)
                params.put("channel", shareChannel.ordinal)
                val body: RequestBody = params.buildBody()
                ApiManager.apiService.postShare(body).compose(SchedulerProvider.ioOnly()).subscribe(JsonObserver())
            }
        }
    }

    /**
     * Calls super first, then deletes each of the two local files that exists. The result of
     * delete is ignored.
     */
    override fun clearTempFiles() {
        super.clearTempFiles()
        videoPath?.let {
            val tmp = File(it)
            if (tmp.exists()) {
                tmp.delete()
            }
        }
        filePath?.let {
            val tmp = File(it)
            if (tmp.exists()) {
                tmp.delete()
            }
        }
    }
}
