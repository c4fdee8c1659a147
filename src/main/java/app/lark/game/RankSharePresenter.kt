/*
 * Shares a rank page from a share dialog to WeChat, QQ, Qzone and Weibo, or copies its link. The
 * title, content, icon, url, room id and grade are read once from the dialog arguments. Each
 * channel method checks that the app is installed and the url is set, records shareChannel, then
 * either sends at once or first loads the icon with Glide on the io scheduler and finishes on the
 * main thread. On a successful result with a room id, onShareResult posts the share to the server,
 * passes the returned desc to a LarkRankActivity host and sends the larkShare analytics event for
 * the recorded channel.
 */
package app.lark.game

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import app.call.common.AppState
import app.constants.PageType
import app.constants.ShareChannel
import app.constants.TaskResult
import app.lark.R
import app.lark.dialog.ShareDialog
import app.download.CameraFileUtils
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.rx.SchedulerProvider
import app.modules.base.share.BaseSharePresenter
import com.bumptech.glide.Glide
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.common.activity.QQEntryActivity
import me.zennerel.common.activity.WBEntryActivity
import me.zennerel.larkmodule.activity.LarkRankActivity
import org.json.JSONObject

class RankSharePresenter(fragment: ShareDialog) : BaseSharePresenter<ShareDialog>(fragment, fragment.requireActivity()) {

    /** The side of the square WeChat thumbnail, in pixels (the loaded icon is 120 by 120). */
    private val thumbSize = 120

    private var shareTitle: String
    private var shareContent: String
    private var shareIcon: String
    private var roomId: String? = null
    private var grade: String? = null

    /**
     * Missing arguments fall back: the title to a default built from the app name, content and
     * icon to empty strings, while url, room id and grade stay null.
     */
    init {
        val arguments = view?.arguments
        shareTitle = arguments?.getString("share_title") ?: ("来自${view?.getString(R.string.app_name) ?: ""}的分享")
        shareContent = arguments?.getString("share_content") ?: ""
        shareIcon = arguments?.getString("share_icon") ?: ""
        shareUrl = arguments?.getString("share_url")
        roomId = arguments?.getString("room_id")
        grade = arguments?.getString("grade")
    }

    /**
     * 分享到微信
     *
     * @param scene WXSceneSession/WXSceneTimeline
     */
    override fun shareToWeChat(scene: Int) {
        if (!isWeChatInstalled()) {
            view?.showToast(R.string.toast_wechat_not_installed)
            return
        }
        if (TextUtils.isEmpty(shareUrl)) {
            view?.showToast(R.string.toast_unknown_url)
            return
        }
        // The session scene maps to the WECHAT channel; any other scene maps to PENYOUQUAN.
        shareChannel = if (scene == SendMessageToWX.Req.WXSceneSession) ShareChannel.WECHAT else ShareChannel.PENYOUQUAN
        // Without an icon, the web page is sent with no thumbnail and no loading indicator.
        if (TextUtils.isEmpty(shareIcon)) {
            val webPage = WXWebpageObject(shareUrl)
            val msg = WXMediaMessage()
            msg.title = shareTitle
            msg.mediaObject = webPage
            msg.description = shareContent
            val req = SendMessageToWX.Req()
            req.scene = scene
            req.transaction = System.currentTimeMillis().toString()
            req.message = msg
            wxApi.sendReq(req)
            return
        }
        // The icon is fetched synchronously as a 120 by 120 request inside create, which ioToMain
        // runs off the main thread. A failed load throws out of get and create turns it into
        // onError. If the view is gone, nothing is emitted, so loading is never shown as finished
        // by onNext.
        Observable.create<Bitmap> { emitter ->
            view?.let {
                emitter.onNext(Glide.with(it).asBitmap().load(shareIcon).submit(120, 120).get())
            }
        }.compose(SchedulerProvider.ioToMain()).subscribe(object : Observer<Bitmap> {
            override fun onError(e: Throwable) {
                view?.dismissLoading()
                view?.showToast(R.string.toast_social_share_failed)
            }

            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
                view?.showLoading()
            }

            override fun onNext(bitmap: Bitmap) {
                // The bitmap is rescaled to thumbSize and converted to bytes. The share is sent
                // only when those bytes are under 32,000; otherwise the failure toast is shown
                // instead.
                val thumbBitmap = Bitmap.createScaledBitmap(bitmap, thumbSize,
                        thumbSize, true)
                val imageData = CameraFileUtils.bitmapToBytes(thumbBitmap)
                if (imageData != null && imageData.size < 32 * 1000) {
                    val webpage = WXWebpageObject(shareUrl)
                    val msg = WXMediaMessage()
                    msg.title = shareTitle
                    msg.mediaObject = webpage
                    msg.thumbData = imageData
                    msg.description = shareContent
                    val req = SendMessageToWX.Req()
                    req.scene = scene
                    req.transaction = "image" + System.currentTimeMillis()
                    req.message = msg
                    wxApi.sendReq(req)
                } else {
                    view?.showToast(R.string.toast_social_share_failed)
                }

                // The scaled copy is recycled once the request is built, on both the send and the
                // failure branch.
                thumbBitmap.recycle()
                view?.dismissLoading()
            }

            override fun onComplete() {
            }
        })
    }

    /**
     * 复制直播链接到剪贴板
     */
    fun copyLiveUrl() {
        if (TextUtils.isEmpty(shareUrl)) {
            view?.showToast(R.string.toast_unknown_url)
            return
        }
        val clipboardManager = view?.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, shareUrl))
        view?.showToast(R.string.toast_copy_live_url)
    }

    /**
     * 分享到QQ
     */
    fun shareToQQ() {
        if (!isQqInstalled()) {
            view?.showToast(R.string.toast_qq_not_installed)
            return
        }
        if (TextUtils.isEmpty(shareUrl)) {
            view?.showToast(R.string.toast_unknown_url)
            return
        }
        shareChannel = ShareChannel.QQ
        // QQ params are req_type 1 with title, summary and target url, plus imageUrl as a single
        // string when an icon exists and the app name. QQEntryActivity receives them under
        // share_params with action 20.
        val params = Bundle().apply {
            putInt("req_type", 1)
            putString("title", shareTitle)
            putString("summary", shareContent)
            putString("targetUrl", shareUrl)
            if (!TextUtils.isEmpty(shareIcon)) {
                putString("imageUrl", shareIcon)
            }
            val appName = view?.getString(R.string.app_name) ?: ""
            putString("appName", appName)
        }
        view?.context?.let {
            val intent = Intent(it, QQEntryActivity::class.java)
            intent.putExtra("action", 20)
            intent.putExtra("share_params", params)
            it.startActivity(intent)
        }
    }

    /**
     * 分享到QZONE
     */
    fun shareToQzone() {
        if (!isQqInstalled()) {
            view?.showToast(R.string.toast_qq_not_installed)
            return
        }
        if (TextUtils.isEmpty(shareUrl)) {
            view?.showToast(R.string.toast_unknown_url)
            return
        }
        shareChannel = ShareChannel.QZONE
        // Same as the QQ share, except imageUrl is a one-element string list and no appName is
        // added.
        val params = Bundle().apply {
            putInt("req_type", 1)
            putString("title", shareTitle)
            putString("summary", shareContent)
            putString("targetUrl", shareUrl)
            if (!TextUtils.isEmpty(shareIcon)) {
                putStringArrayList("imageUrl", arrayListOf(shareIcon))
            }
        }
        view?.context?.let {
            val intent = Intent(it, QQEntryActivity::class.java)
            intent.putExtra("action", 20)
            intent.putExtra("share_params", params)
            it.startActivity(intent)
        }
    }

    /**
     * 分享到Weibo
     */
    fun shareToWeibo() {
        if (!isWeiboInstalled()) {
            view?.showToast(R.string.toast_weibo_not_installed)
            return
        }
        if (TextUtils.isEmpty(shareUrl)) {
            view?.showToast(R.string.toast_unknown_url)
            return
        }
        shareChannel = ShareChannel.WEIBO
        // Without an icon, Weibo gets text only: the title and the url on two lines.
        if (TextUtils.isEmpty(shareIcon)) {
            val textObject = TextObject()
            textObject.text = "$shareTitle\n$shareUrl"
            view?.context?.let {
                val intent = Intent(it, WBEntryActivity::class.java)
                intent.putExtra("action", 17)
                intent.putExtra("text_object", textObject)
                it.startActivity(intent)
            }
            return
        }
        // As on the WeChat path, the icon loads on the io scheduler, but here the full loaded
        // bitmap becomes the image object with no size check.
        Observable.create<Bitmap> { emitter ->
            view?.let {
                val bitmap = Glide.with(it).asBitmap().load(shareIcon).submit(120, 120).get()
                emitter.onNext(bitmap)
            }
        }.compose(SchedulerProvider.ioToMain()).subscribe(object : Observer<Bitmap> {
            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
                view?.showLoading()
            }

            override fun onNext(bitmap: Bitmap) {
                view?.dismissLoading()
                val textObject = TextObject()
                textObject.text = "$shareTitle\n$shareUrl"
                val imageObject = ImageObject()
                imageObject.setImageObject(bitmap)
                view?.context?.let {
                    val intent = Intent(it, WBEntryActivity::class.java)
                    intent.putExtra("action", 17)
                    intent.putExtra("text_object", textObject)
                    intent.putExtra("image_object", imageObject)
                    it.startActivity(intent)
                }
            }

            override fun onError(e: Throwable) {
                view?.dismissLoading()
                view?.showToast(R.string.toast_social_share_failed)
            }

            override fun onComplete() {
                view?.dismissLoading()
            }
        })
    }

    /**
     * Only SUCCESS acts, and only when a room id was given; cancel and other results do nothing.
     * The request context carries roomId, source is the LARK_RANK ordinal and channel is the
     * ordinal of the last channel chosen.
     */
    override fun onShareResult(result: TaskResult) {
        when (result) {
            TaskResult.SUCCESS -> {
                val context = JSONObject()
                roomId?.let { roomId ->
                    context.put("roomId", roomId)
                    val params = RequestParams.create()
                    params.put("context", context)
                    params.put("source", PageType.LARK_RANK.ordinal)
                    params.put("channel", shareChannel.ordinal)
                    disposables.add(ApiManager.apiService.postShare(params.buildBody())
                            .compose(SchedulerProvider.ioToMain())
                            .subscribe(Consumer {
                                val content = it.optString("desc", "")
                                if (view?.activity is LarkRankActivity) {
                                    (view?.activity as LarkRankActivity).setShareContent(content)
                                }
                                trackLarkShare()
                            }, IgnoreErrorConsumer))
                }

            }
            TaskResult.CANCEL -> {

            }
            else -> {

            }
        }
    }

    /**
     * Discards errors from the share post without any message to the user.
     */
    object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {

        }
    }

    /**
     * Reports larkShare with the room id, the channel ordinal as shareType and the grade as score.
     * A null room id or grade leaves that key out, because JSONObject.put with a null value
     * removes the key.
     */
    fun trackLarkShare() {
        val jsonObject = JSONObject()
        jsonObject.put("room_id", roomId)
        jsonObject.put("shareType", shareChannel.ordinal)
        jsonObject.put("score", grade)
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("larkShare", jsonObject)
    }
}
