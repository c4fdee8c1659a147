/*
 * Receives the results the WeChat SDK sends back after a share or login request and turns them
 * into events on the RxBus. onCreate and onNewIntent pass the launching intent to the IWXAPI,
 * which calls back onReq or onResp. onResp branches first on the error code and then on the
 * response type. A successful share posts a ShareEvent at once, while a successful login starts a
 * TokenFetcher on the io scheduler to trade the returned code for token data and posts a
 * SocialEvent when the reply arrives on the main thread.
 */
package me.zennerel.common.activity

import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import app.ui.recording.ToastUtils
import app.call.common.AppConfig
import app.call.common.StringResources
import app.rx.RxBus
import app.constants.OperationResult

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import me.zennerel.model.event.live.ShareEvent
import me.zennerel.model.event.user.SocialEvent

import org.json.JSONObject

import java.io.IOException

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    /**
     * Set in onCreate and used by both intent handlers; the safe calls make those handlers do
     * nothing while it is still null.
     */
    var wxApi: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wxAppId, true)
        wxApi?.registerApp(AppConfig.wxAppId)
        wxApi?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this newest intent rather
        // than the one that first started the activity.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    /**
     * Requests that arrive from the other app are not handled here; the activity just closes.
     */
    override fun onReq(baseReq: BaseReq) {
        finish()
    }

    /**
     * Error codes map to outcomes: ERR_OK means success, ERR_USER_CANCEL means cancel and any
     * other code means failure. A response that is neither a share nor an auth response posts
     * nothing, but the activity still finishes.
     */
    override fun onResp(resp: BaseResp) {
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                when (resp) {
                    is SendMessageToWX.Resp -> {
                        ToastUtils.showRes(this, StringResources.toast_social_share_success, 0)
                        val event = ShareEvent()
                        // Share results use 0 for success, -1 for cancel and 1 for failure, as the
                        // other branches below show.
                        event.result = 0
                        // category 1: shared to timeline, 0: shared to a chat session
                        if (resp.transaction.orEmpty().contains("timeline")) {
                            event.category = 1
                        } else {
                            event.category = 0
                        }
                        RxBus.getDefault().post(event)
                    }
                    is SendAuth.Resp -> {
                        val code = resp.code
                        // The code from the auth response goes into a token-exchange request,
                        // which TokenFetcher runs as a plain GET.
                        val url = "https://api.weixin.qq.com/sns/oauth2/access_token?" +
                                "appid=" + AppConfig.wxAppId +
                                "&secret=" + AppConfig.wxAppSecret +
                                "&code=" + code + "&grant_type=authorization_code"
                        // subscribeOn keeps the blocking call off the main thread, and observeOn
                        // returns the result to the main thread so the toasts below can show.
                        Observable.create(TokenFetcher(url))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Response> {
                                    override fun onNext(response: Response) {
                                        // isSuccessful only checks for an HTTP 2xx status, so any
                                        // 2xx reply is parsed and posted as SUCCESS whatever its
                                        // JSON holds.
                                        if (response.isSuccessful) {

                                            val d = response.body
                                            val string = d?.string()
                                            val tokenInfo = JSONObject(string)

                                            // An error reply has no openid or token: the login
                                            // caller takes the empty values as a failure.
                                            val openId = tokenInfo.optString("openid")
                                            val token = tokenInfo.optString("access_token")
                                            val unionId = tokenInfo.optString("unionid")

                                            RxBus.getDefault().post(SocialEvent(OperationResult.SUCCESS.value, openId, token, unionId))
                                        } else {
                                            ToastUtils.show(this@WXEntryActivity, "微信登录失败", 0)
                                            // The failure event carries the HTTP status code and
                                            // message in place of the openid and token.
                                            RxBus.getDefault().post(SocialEvent(OperationResult.FAILED.value, response.code, response.message))
                                        }
                                    }

                                    // Reached when TokenFetcher emits its IOException. The event
                                    // posts -1 as the code because no HTTP status exists.
                                    override fun onError(e: Throwable) {
                                        ToastUtils.show(this@WXEntryActivity, e.message, 0)
                                        RxBus.getDefault().post(SocialEvent(OperationResult.FAILED.value, -1, e.message))
                                    }

                                    override fun onComplete() {}

                                    override fun onSubscribe(d: Disposable) {}
                                })
                    }
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                if (resp is SendMessageToWX.Resp) {
                    ToastUtils.showRes(this, StringResources.toast_social_share_cancel, 0)
                    RxBus.getDefault().post(ShareEvent(-1))
                } else if (resp is SendAuth.Resp) {
                    // A cancelled login posts only the result value, with no code or message.
                    RxBus.getDefault().post(SocialEvent(OperationResult.CANCEL.value))
                }
            }
            else -> {
                if (resp is SendMessageToWX.Resp) {
                    ToastUtils.showRes(this, StringResources.toast_social_share_failed, 0)
                    RxBus.getDefault().post(ShareEvent(1))
                } else if (resp is SendAuth.Resp) {
                    // Failed logins pass the SDK's own errCode and errStr on to subscribers.
                    RxBus.getDefault().post(SocialEvent(OperationResult.FAILED.value, resp.errCode, resp.errStr))
                }
            }
        }
        finish()
    }

    /**
     * Each subscription builds its own OkHttpClient and makes one blocking request. It then emits
     * exactly one Response followed by completion, or emits an error if an IOException is thrown.
     */
    internal class TokenFetcher : ObservableOnSubscribe<Response> {
        val url: String

        constructor(url: String) {
            this.url = url
        }

        override fun subscribe(emitter: ObservableEmitter<Response>) {
            val client = OkHttpClient()
            val request = Request.Builder()
                    .url(url)
                    .build()
            try {
                val reply = client.newCall(request).execute()
                // The body is read here, on the io thread, so onNext on the main thread reads it
                // from memory.
                val response = reply.newBuilder().body(reply.body?.string().orEmpty().toResponseBody(reply.body?.contentType())).build()

                // Once the downstream has been disposed, nothing is emitted; the request has still
                // been made and its body read.
                if (!emitter.isDisposed) {
                    emitter.onNext(response)
                    emitter.onComplete()
                }
            } catch (e: IOException) {
                // An IOException is forwarded only while the emitter is live; after disposal it is
                // dropped.
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                }
            }


        }
    }
}
