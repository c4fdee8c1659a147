/*
 * Builds share payloads for a live room and sends them to QQ, Qzone, Weibo, WeChat or the
 * clipboard. Each app entry point checks that the app is installed and that shareUrl is non-empty;
 * copyLiveUrl checks only the URL. The title, summary and link (getBaseUrl() plus shareUrl) come
 * from the subclass's getTitlePrefix, getImageUrl and isCustomTitle. QQ and Qzone pass a Bundle to
 * QQEntryActivity. Weibo and WeChat first load the cover as a 120x120 bitmap behind a loading
 * indicator, or send text only when there is no image URL. Each app path records its channel with
 * setShareChannel.
 */
package app.live.presenter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import app.imageurl.BaseActivity
import app.modules.base.share.BaseSharePresenter
import app.constants.ShareChannel
import app.net.api.WebUrlConfig
import app.rx.SchedulerProvider
import app.download.CameraFileUtils
import app.live.core.StringIds
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.bumptech.glide.Glide
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.QQEntryActivity
import me.zennerel.common.activity.WBEntryActivity

abstract class SharePresenter<T : BaseActivity>(view: T) : BaseSharePresenter<T>(view, view) {

    init {
        setShareUrl(WebUrlConfig.liveIndexUrl)
    }

    /**
     * Computed on first read and then kept, so the app name is read from mView once. If mView is
     * null at that moment, the name part stays empty. NONE mode assumes that first read happens on
     * a single thread.
     */
    private val titleText: String by lazy(LazyThreadSafetyMode.NONE) {
        "我正在${mView?.getString(StringIds.app_name) ?: ""}直播"
    }
    /**
     * Fixed at first read like titleText: isCustomTitle is consulted once, so a later change in
     * its answer does not change the summary.
     */
    private val summaryText: String by lazy(LazyThreadSafetyMode.NONE) {
        if (isCustomTitle()) "快来直播间聊天" else "这个主播的声音好听skr人，安排一下"
    }

    // shareUrl is the base class's getShareUrl(), which subclasses answer with the live id.
    abstract fun getImageUrl(): String?
    abstract fun getTitlePrefix(): String?
    abstract fun isCustomTitle(): Boolean

    /**
     * 分享到QQ空间
     */
    open fun shareToQzone() {
        if (!isQqInstalled()) {
            mView?.showToast(StringIds.toast_qq_not_installed)
            return
        }
        // Copying the property into a local lets the null check smart-cast it for every use below.
        val shareUrl = shareUrl
        if (shareUrl == null || shareUrl.isEmpty()) {
            mView?.showToast(StringIds.toast_unknown_url)
            return
        }
        val titlePrefix = getTitlePrefix()
        val imageUrl = getImageUrl()
        val bundle = Bundle()
        bundle.putInt("req_type", 1)
        if (isCustomTitle()) {
            bundle.putString("title", getTitle())
        } else {
            // Without a custom title, the title is the prefix, the app name and the supplementary
            // character at code point 0x1F60F, which Character.toChars builds as a surrogate pair.
            // A null prefix or null mView is written into the string as the text null.
            bundle.putString("title", "$titlePrefix 正在${mView?.getString(StringIds.app_name)}" + String(
                    Character.toChars(0x1F60F)))
        }
        bundle.putString("summary", getSummary())
        bundle.putString("targetUrl", getBaseUrl() + shareUrl)
        // Qzone takes the image as a one-element string list under imageUrl. An empty or null
        // image URL leaves the key unset.
        if (imageUrl != null && imageUrl.isNotEmpty()) {
            val arrayList = ArrayList<String>()
            arrayList.add(imageUrl)
            bundle.putStringArrayList("imageUrl", arrayList)
        }
        setShareChannel(ShareChannel.QZONE)

        // Everything the share needs travels in this intent's extras.
        val intent = Intent(mView, QQEntryActivity::class.java).apply {
            putExtra("action", 17)
            putExtra("share_params", bundle)
        }
        mView?.startActivity(intent)
    }

    /**
     * 分享到微博
     */
    open fun shareToWeibo() {
        if (!isWeiboInstalled()) {
            mView?.showToast(StringIds.toast_weibo_not_installed)
            return
        }
        val shareUrl = shareUrl
        if (shareUrl == null || shareUrl.isEmpty()) {
            mView?.showToast(StringIds.toast_unknown_url)
            return
        }
        val imageUrl = getImageUrl()
        // With no image URL, the text-only message is sent at once, skipping the loader and the
        // loading indicator.
        if (imageUrl == null || imageUrl.isEmpty()) {
            sendWeiboMessage(shareUrl, null)
            return
        }
        // get() blocks until the 120x120 bitmap is ready, so the source runs under ioToMain
        // instead of on the main thread. A load exception reaches onError, which shows a toast
        // instead of sending.
        Observable.create(ObservableOnSubscribe<Bitmap> { emitter ->
            val loader = mView?.let { Glide.with(it).asBitmap() }
            // If mView is already null, no bitmap is emitted and no message is sent.
            if (loader != null) {
                loader.load(imageUrl)
                emitter.onNext(loader.submit(120, 120).get())
            }
        }).compose(SchedulerProvider.ioToMain()).subscribe(object : Observer<Bitmap> {
            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
                // The indicator shown here is hidden again in onNext or onError.
                mView?.showLoading(false)
            }

            override fun onComplete() {
                mView?.dismissLoading()
            }

            override fun onNext(bmp: Bitmap) {
                mView?.dismissLoading()
                sendWeiboMessage(shareUrl, bmp)
            }

            override fun onError(e: Throwable) {
                mView?.dismissLoading()
                mView?.showToast(StringIds.toast_social_share_failed)
            }
        })
    }

    /**
     * 分享到微信 scene 0-聊天界面 其他-朋友圈
     */
    override fun shareToWeChat(scene: Int) {
        if (!isWeChatInstalled()) {
            mView?.showToast(StringIds.toast_wechat_not_installed)
            return
        }
        val shareUrl = shareUrl
        if (shareUrl == null || shareUrl.isEmpty()) {
            mView?.showToast(StringIds.toast_unknown_url)
            return
        }
        val imageUrl = getImageUrl()
        // As with Weibo, no image URL means sending at once without a thumbnail.
        if (imageUrl == null || imageUrl.isEmpty()) {
            sendWeChatMessage(shareUrl, scene, null)
            return
        }
        // Same blocking bitmap load as shareToWeibo; the scene value reaches sendWeChatMessage
        // unchanged.
        Observable.create(ObservableOnSubscribe<Bitmap> { emitter ->
            val loader = mView?.let { Glide.with(it).asBitmap() }
            if (loader != null) {
                loader.load(imageUrl)
                emitter.onNext(loader.submit(120, 120).get())
            }
        }).compose(SchedulerProvider.ioToMain()).subscribe(object : Observer<Bitmap> {
            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
                mView?.showLoading(false)
            }

            override fun onComplete() {
                mView?.dismissLoading()
            }

            override fun onNext(bmp: Bitmap) {
                mView?.dismissLoading()
                sendWeChatMessage(shareUrl, scene, bmp)
            }

            override fun onError(e: Throwable) {
                mView?.dismissLoading()
                mView?.showToast(StringIds.toast_social_share_failed)
            }
        })
    }

    fun shareToWechatSession() {
        // The session scene maps to the WECHAT channel in sendWeChatMessage; the timeline wrapper
        // below maps to PENYOUQUAN.
        shareToWeChat(SendMessageToWX.Req.WXSceneSession)
    }

    fun shareToWechatTimeline() {
        shareToWeChat(SendMessageToWX.Req.WXSceneTimeline)
    }

    /**
     * 复制链接
     */
    open fun copyLiveUrl() {
        val shareUrl = shareUrl
        if (shareUrl == null || shareUrl.isEmpty()) {
            mView?.showToast(StringIds.toast_unknown_url)
            return
        }
        val cmb = mView?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copying needs no installed app and sets no share channel. The clipboard receives the
        // full link, getBaseUrl() followed by shareUrl, with a null label.
        cmb.setPrimaryClip(ClipData.newPlainText(null, getBaseUrl() + shareUrl))
        mView?.showToast(StringIds.toast_copy_live_url)
    }

    /**
     * 分享到QQ
     */
    open fun shareToQq() {
        if (!isQqInstalled()) {
            mView?.showToast(StringIds.toast_qq_not_installed)
            return
        }
        val shareUrl = shareUrl
        if (shareUrl == null || shareUrl.isEmpty()) {
            mView?.showToast(StringIds.toast_unknown_url)
            return
        }
        val titlePrefix = getTitlePrefix()
        val imageUrl = getImageUrl()
        val params = Bundle()
        params.putInt("req_type", 1)
        if (isCustomTitle()) {
            params.putString("title", getTitle())
        } else {
            params.putString("title", "$titlePrefix 正在${mView?.getString(StringIds.app_name) ?: ""}" + String(
                    Character.toChars(0x1F60F)))
        }
        params.putString("summary", getSummary())
        params.putString("targetUrl", getBaseUrl() + shareUrl)
        if (imageUrl != null && imageUrl.isNotEmpty()) {
            // QQ takes the image as a single string, not the list that Qzone uses.
            params.putString("imageUrl", imageUrl)
        }
        // Only the QQ path sends the app name, which is empty when mView is null.
        params.putString("appName", mView?.getString(StringIds.app_name) ?: "")
        setShareChannel(ShareChannel.QQ)

        val intent = Intent(mView, QQEntryActivity::class.java).apply {
            putExtra("action", 20)
            putExtra("share_params", params)
        }
        mView?.startActivity(intent)
    }

    /**
     * @param url   直播地址
     * @param scene 0-聊天界面 1-朋友圈
     * @param bmp   直播封面图
     */
    fun sendWeChatMessage(url: String, scene: Int, bmp: Bitmap?) {
        val titlePrefix = getTitlePrefix()
        val wxMsg = WXMediaMessage()
        if (isCustomTitle()) {
            wxMsg.title = getTitle()
        } else {
            wxMsg.title = "$titlePrefix 正在${mView?.getString(StringIds.app_name) ?: ""}" + String(Character.toChars(0x1F60F))
        }
        wxMsg.mediaObject = WXWebpageObject(getBaseUrl() + url)
        // A thumbnail is attached only when compression returns data under 32000 bytes. Otherwise
        // the message is sent without one instead of failing.
        if (bmp != null) {
            val result = CameraFileUtils.compressBitmap(bmp)
            if (result != null && result.size < 32000) {
                wxMsg.thumbData = result
            }
        }
        wxMsg.description = getSummary()

        val req = SendMessageToWX.Req()
        req.scene = scene
        // Any scene other than the session value is treated as timeline, both for the transaction
        // tag and for the channel.
        if (scene == SendMessageToWX.Req.WXSceneSession) {// 微信好友
            // The tag combines the scene with the current time in milliseconds, so requests sent
            // at different times get different tags.
            req.transaction = "live:session:${System.currentTimeMillis()}"
            setShareChannel(ShareChannel.WECHAT)
        } else {// 微信朋友圈
            req.transaction = "live:timeline:${System.currentTimeMillis()}"
            setShareChannel(ShareChannel.PENYOUQUAN)
        }
        req.message = wxMsg
        // The channel is recorded before the request goes to the WeChat SDK through the base
        // class's wxApi.
        wxApi.sendReq(req)
    }

    /**
     * 分享到微博
     */
    fun sendWeiboMessage(url: String, bmp: Bitmap?) {
        val titlePrefix = getTitlePrefix()
        val intent = Intent(mView, WBEntryActivity::class.java).apply {
            putExtra("action", 17)
            val textObject = TextObject()
            if (isCustomTitle()) {
                // Weibo gets one text block: the title, the summary and the full link, each on its
                // own line.
                textObject.text = "${getTitle()} \n${getSummary()} \n${getBaseUrl()}$url"
            } else {
                textObject.text = "$titlePrefix 正在${mView?.getString(StringIds.app_name)}" + String(
                        Character.toChars(0x1F60F)) + " \n${getSummary()} \n${getBaseUrl()}$url"
            }
            putExtra("text_object", textObject)
            // A bitmap is attached only if one was loaded; the text-only path from shareToWeibo
            // passes null.
            if (bmp != null) {
                val imageObject = ImageObject()
                imageObject.setImageObject(bmp)
                putExtra("image_object", imageObject)
            }
        }
        setShareChannel(ShareChannel.WEIBO)
        mView?.startActivity(intent)
    }

    /**
     * The title and summary are fixed lazily, so every share from the same presenter reuses the
     * values from the first read.
     */
    fun getSummary(): String {
        return summaryText
    }

    fun getTitle(): String {
        return titleText
    }
}
