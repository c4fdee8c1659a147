/*
 * The native side of the in-app web page, driven by WebViewActivity and by calls from the page. An
 * Alipay payment resolves through its result map. A WeChat payment leaves pendingWechatOrderId set
 * until a WeChatPaymentDownEvent on RxBus, subscribed in initialize, triggers a server check of
 * that order. Either success path refreshes the stored wallet. Share data from shareProperty is
 * kept in fields that are saved and restored with the activity state, so share can run later from
 * the share sheet. Every subscription goes into the inherited set, and release detaches the WeChat
 * API before destroying the presenter.
 */
package app.kit.base.presenter

import android.content.Intent
import android.os.Bundle
import app.call.base.helper.ContactHelper
import app.constants.ShareChannel
import app.imageurl.BasePresenter
import app.live.room.LiveRoomManager
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.wallet.web.PaymentHelper
import com.sina.weibo.sdk.api.TextObject
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.QQEntryActivity
import me.zennerel.common.activity.WBEntryActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.event.WeChatPaymentDownEvent
import org.json.JSONException
import org.json.JSONObject

/**
 * The H5 page's native side: recharge through Alipay or WeChat (the page hands over the order),
 * wallet sync after a payment, sharing the page's content, entering a live room, and the
 * customer-service contacts behind the feedback menu.
 */
class WebViewPresenter(activity: WebViewActivity) : BasePresenter<WebViewActivity>(activity) {

    /**
     * Built with the activity at construction; it serves the feedback entry and the retry after
     * CALL_PHONE is granted.
     */
    private val contactHelper = ContactHelper(activity)
    /**
     * Created on first need by payByWechat or share and then reused; release detaches it and drops
     * it.
     */
    private var wxApi: IWXAPI? = null

    /** The WeChat order waiting for WeChat's answer; checked with the server once it is paid. */
    private var pendingWechatOrderId: String? = null

    /** What the page asked to share: title, summary, link and image. */
    private var shareTitle: String? = null
    private var shareSummary: String? = null
    private var shareUrl: String? = null
    private var shareImage: String? = null

    fun initialize() {
        // Must run before a WeChat payment, or the payment event is never heard and the order
        // never checked.
        disposables.add(RxBus.getDefault().toObservable(WeChatPaymentDownEvent::class.java)
                .observeOn(SchedulerProvider.mainThread())
                .subscribe { verifyWechatOrder() })
    }

    fun release() {
        wxApi?.detach()
        wxApi = null
        destroy()
    }

    /** Stops the page-load timer (and any request still running) when the account is closed. */
    fun cancelTimer() {
        // Clears the whole shared set, so the subscription made in initialize ends too, until
        // initialize runs again.
        disposables.clear()
    }

    fun openFeedback() {
        contactHelper.contactService()
    }

    /** CALL_PHONE asked by the contacts dialog is granted: the contacts are offered again. */
    override fun onPermissionGranted(requestCode: Int) {
        // Other request codes stop here; super is not called, so they never reach
        // onPermissionResult.
        if (requestCode == REQUEST_CALL_PHONE) {
            contactHelper.contactService()
        }
    }

    fun saveState(outState: Bundle) {
        // Saved with the activity state, so a WeChat answer arriving after recreation still finds
        // its order and the share sheet still has its data.
        outState.putString("pendingWechatOrderId", pendingWechatOrderId)
        outState.putString("shareTitle", shareTitle)
        outState.putString("shareSummary", shareSummary)
        outState.putString("shareUrl", shareUrl)
        outState.putString("shareImage", shareImage)
    }

    fun restoreState(savedInstanceState: Bundle?) {
        // On a fresh start there is no bundle, and the fields keep their null defaults.
        savedInstanceState ?: return
        pendingWechatOrderId = savedInstanceState.getString("pendingWechatOrderId")
        shareTitle = savedInstanceState.getString("shareTitle")
        shareSummary = savedInstanceState.getString("shareSummary")
        shareUrl = savedInstanceState.getString("shareUrl")
        shareImage = savedInstanceState.getString("shareImage")
    }

    /** payInfo is the Alipay order string the page got from the server. */
    fun payByAlipay(payInfo: String) {
        val activity = view ?: return
        // Posted to the UI thread, so a payment can be started from any thread.
        activity.runOnUiThread {
            disposables.add(PaymentHelper.payByAlipay(activity, payInfo).subscribe({ result ->
                val status = result["resultStatus"]
                // Only ALIPAY_PAID counts as paid; any other status is turned into a message by
                // alipayMessage.
                if (status == PaymentHelper.ALIPAY_PAID) {
                    view?.showToast("充值成功")
                    syncWallet(0)
                } else {
                    view?.showToast(PaymentHelper.alipayMessage(status))
                }
            }, {
                view?.showToast("支付失败")
            }))
        }
    }

    /** payInfo is the WeChat order JSON the page got from the server (with its orderId). */
    fun payByWechat(payInfo: String) {
        val activity = view ?: return
        activity.runOnUiThread {
            // Built once and reused by later payments and by WeChat shares.
            val api = wxApi ?: PaymentHelper.createWxApi(activity).also { wxApi = it }
            if (!api.isWXAppInstalled) {
                view?.showToast("请先安装微信")
                return@runOnUiThread
            }
            // Invalid JSON gives null, which leads to the failure toast below.
            val order = try {
                JSONObject(payInfo)
            } catch (e: JSONException) {
                null
            }
            val request = order?.let { PaymentHelper.wechatPayRequest(it) }
            // A false result from sendReq means WeChat was not opened, and no pending order is
            // recorded.
            if (request == null || !api.sendReq(request)) {
                view?.showToast("支付失败")
                return@runOnUiThread
            }
            // Recorded only after a successful sendReq. A missing orderId gives an empty string
            // from optString, which verifyWechatOrder then ignores.
            pendingWechatOrderId = order?.optString("orderId")
        }
    }

    private fun verifyWechatOrder() {
        val orderId = pendingWechatOrderId
        // Cleared before the request, so a repeated event cannot check the same order twice; a
        // failed check is not retried.
        if (orderId.isNullOrEmpty()) return
        pendingWechatOrderId = null
        ApiManager.getApiService().getWechatOrderVerify(orderId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        // Kept in the shared set, so destroying the presenter cancels a check
                        // still in flight.
                        disposables.add(d)
                    }

                    override fun onSuccess(data: JSONObject) {
                        view?.showToast("充值成功")
                        syncWallet(0)
                    }
                })
    }

    /** Reads the wallet again after the page changed it, and keeps the new balance. */
    fun syncWallet(type: Int) {
        // Both callbacks are empty: the wallet is only stored again, and an error has no effect on
        // the page.
        disposables.add(PaymentHelper.syncAndStoreWallet().subscribe({}, {}))
    }

    /** The page's live is entered with its info, or shows its ended page, as from a list. */
    fun goLive(liveId: String, url: String?, inviteMode: Int) {
        ApiManager.getApiService().getLiveInfo(liveId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(liveInfo: LiveInfo) {
                        // Nothing is entered if the activity is gone by the time the info arrives.
                        LiveRoomManager.withLiveInfo(liveInfo).enterRoom(view ?: return)
                    }
                })
    }

    /**
     * property is the page's JSON: title, desc, url and image. type 0 lets the user pick a
     * channel; 1 to 5 share straight to that channel (in ShareChannel order).
     */
    fun shareProperty(property: String, type: Int) {
        try {
            // Parsing fails before any field changes, so invalid JSON keeps the previous share
            // data; keys that are missing become empty strings.
            val json = JSONObject(property)
            shareTitle = json.optString("title")
            shareSummary = json.optString("desc")
            shareUrl = json.optString("url")
            shareImage = json.optString("image")
        } catch (e: JSONException) {
            return
        }
        val activity = view ?: return
        activity.runOnUiThread {
            val channels = ShareChannel.values()
            // For example, type 2 picks channels[1], while 0 or any value outside 1..size opens
            // the channel sheet.
            if (type in 1..channels.size) {
                share(channels[type - 1])
            } else {
                view?.showShareDialog()
            }
        }
    }

    fun share(channel: ShareChannel) {
        val activity = view ?: return
        val url = shareUrl
        // This includes the empty string that optString gives for a missing url.
        if (url.isNullOrEmpty()) {
            activity.showToast("分享链接不存在")
            return
        }
        when (channel) {
            ShareChannel.WECHAT, ShareChannel.PENYOUQUAN -> {
                val api = wxApi ?: PaymentHelper.createWxApi(activity).also { wxApi = it }
                if (!api.isWXAppInstalled) {
                    activity.showToast("请先安装微信")
                    return
                }
                val message = WXMediaMessage(WXWebpageObject(url))
                message.title = shareTitle
                message.description = shareSummary
                val request = SendMessageToWX.Req()
                request.message = message
                // ShareEvent tells timeline from chat by the "timeline" transaction.
                if (channel == ShareChannel.PENYOUQUAN) {
                    request.scene = SendMessageToWX.Req.WXSceneTimeline
                    // The timestamp suffix makes each transaction distinct while keeping its
                    // prefix.
                    request.transaction = "timeline" + System.currentTimeMillis()
                } else {
                    request.scene = SendMessageToWX.Req.WXSceneSession
                    request.transaction = "session" + System.currentTimeMillis()
                }
                api.sendReq(request)
            }
            ShareChannel.WEIBO -> {
                val text = TextObject()
                // Puts title, summary and link on separate lines; a null title or summary becomes
                // empty text.
                text.text = "${shareTitle.orEmpty()} \n${shareSummary.orEmpty()} \n$url"
                activity.startActivity(Intent(activity, WBEntryActivity::class.java)
                        .putExtra("action", 17)
                        .putExtra("text_object", text))
            }
            ShareChannel.QQ, ShareChannel.QZONE -> {
                val params = Bundle()
                params.putInt("req_type", 1)
                params.putString("title", shareTitle)
                params.putString("summary", shareSummary)
                params.putString("targetUrl", url)
                val image = shareImage
                // QZONE gets a list of image URLs and QQ a single string under the same key; with
                // no image the key is left out.
                if (channel == ShareChannel.QZONE) {
                    if (!image.isNullOrEmpty()) params.putStringArrayList("imageUrl", arrayListOf(image))
                } else if (!image.isNullOrEmpty()) {
                    params.putString("imageUrl", image)
                }
                activity.startActivity(Intent(activity, QQEntryActivity::class.java)
                        .putExtra("action", if (channel == ShareChannel.QZONE) 17 else 20)
                        .putExtra("share_params", params))
            }
        }
    }

    companion object {
        /** The request code ServiceContactDialog asks CALL_PHONE with. */
        private const val REQUEST_CALL_PHONE = 2306
    }
}
