/*
 * Drives Weibo sharing and Weibo SSO login from one activity, chosen by an int extra under
 * actionKey. For a share, onCreate builds a WeiboMultiMessage from the parcelable extras and sends
 * it through the lazily created share API. The SDK's reply reaches onResponse through
 * handleWeiboResponse, called from onCreate or onNewIntent. For authorization, the SsoHandler is
 * kept in ssoHandler so onActivityResult can hand the SDK's result back to it. The auth listener
 * then ends the activity with RESULT_OK plus openid and opentoken extras, with RESULT_CANCELED, or
 * with result code 1. registerApp runs before any share or response handling.
 */
package me.obvenia.obvenia.wbapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.sina.weibo.sdk.api.BaseMediaObject
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.api.share.BaseResponse
import com.sina.weibo.sdk.api.share.IWeiboHandler
import com.sina.weibo.sdk.api.share.IWeiboShareAPI
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest
import com.sina.weibo.sdk.api.share.WeiboShareSDK
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WeiboAuthListener
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.sina.weibo.sdk.exception.WeiboException
import com.umeng.analytics.MobclickAgent

import me.obvenia.obvenia.R
import me.obvenia.obvenia.AppEventBus
import me.obvenia.obvenia.model.ShareEvent
import me.obvenia.obvenia.util.BackgroundUploader
import me.obvenia.obvenia.widget.ToastUtil

import rx.c.b_2
import rx.c_2

class KTWBEntryActivity : Activity(), IWeiboHandler.Response {
    /**
     * Null until the authorization branch of onCreate runs; onActivityResult skips the callback
     * while it is null.
     */
    var ssoHandler: SsoHandler? = null

    val weiboShareAPI: IWeiboShareAPI by lazy(LazyThreadSafetyMode.NONE) {
        WeiboShareSDK.createWeiboAPI(this@KTWBEntryActivity, "YOUR_WEIBO_APP_KEY")
    }

    /**
     * Built only when authorization starts; the last argument is one comma-separated scope string
     * made by concatenating the permission names.
     */
    val authInfo: AuthInfo by lazy(LazyThreadSafetyMode.NONE) {
        AuthInfo(
                this@KTWBEntryActivity, "YOUR_WEIBO_APP_KEY", "http://www.sample.example", "email," +
                "direct_messages_read," +
                "direct_messages_write," +
                "friendships_groups_read," +
                "friendships_groups_write," +
                "statuses_to_me_read," +
                "follow_app_official_microblog," +
                "invitation_write"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        weiboShareAPI.registerApp()

        val intent = this@KTWBEntryActivity.intent
        // An absent extra defaults to 0 and matches neither branch, leaving only the
        // handleWeiboResponse call below.
        val action = intent?.getIntExtra(actionKey, 0)

        if (action == shareResultCode) {
            val textObject = intent?.getParcelableExtra<TextObject>(textObjectKey)
            val imageObject = intent?.getParcelableExtra<ImageObject>(imageObjectKey)
            val mediaObject = intent?.getParcelableExtra<BaseMediaObject>(mediaObjectKey)
            shareMultiMessage(textObject, imageObject, mediaObject)
        } else if (action == cancelResultCode) {
            // cancelResultCode (18) starts SSO authorization rather than a share.
            ssoHandler = this@KTWBEntryActivity.let {
                SsoHandler(it, authInfo)
            }
            ssoHandler?.authorize(object : WeiboAuthListener {
                override fun onWeiboException(e: WeiboException) {
                    var __ = null
                    // The toast with the exception message and the error result are issued from
                    // the call method of the object handed to this chain, not directly in this
                    // callback.
                    c_2.b<Any>(__).a(rx.a.b.a_2.a()).a(object: b_2<Any> {
                        override fun call(t: Any?) {
                            ToastUtil.show(this@KTWBEntryActivity, e.message, Toast.LENGTH_SHORT)
                            setAuthErrorResult()
                        }
                    })
                }

                override fun onComplete(bundle: Bundle) {
                    val token = Oauth2AccessToken.parseAccessToken(bundle)
                    // Only a session-valid token is saved through BackgroundUploader, with
                    // shareMessageAction (1) as the last argument, and returned to the caller;
                    // otherwise the caller gets the error result.
                    if (token.isSessionValid) {
                        BackgroundUploader.saveWeiboToken(
                                this@KTWBEntryActivity, token.uid, token.token, shareMessageAction
                        )
                        deliverAuthResult(token.uid, token.token)
                    } else {
                        setAuthErrorResult()
                    }
                }

                override fun onCancel() {
                    setAuthCancelResult()
                }
            })
        }

        // Runs for every action, so a launch intent that carries a Weibo share reply is also
        // routed to onResponse.
        weiboShareAPI.handleWeiboResponse(this@KTWBEntryActivity.intent, this)
    }

    private fun deliverAuthResult(openid:String, accessToken:String) {
        val intent = Intent()
        intent.putExtra("openid", openid)
        intent.putExtra("opentoken", accessToken)
        this@KTWBEntryActivity.setResult(Activity.RESULT_OK, intent)
        this@KTWBEntryActivity.finish()
    }

    /**
     * Uses authorizeAction (1) as the result code, which equals Activity.RESULT_FIRST_USER, so the
     * caller can tell a failure apart from RESULT_OK and RESULT_CANCELED.
     */
    private fun setAuthErrorResult() {
        val intent = Intent()
        this@KTWBEntryActivity.setResult(authorizeAction, intent)
        this@KTWBEntryActivity.finish()
    }

    private fun setAuthCancelResult() {
        val intent = Intent()
        this@KTWBEntryActivity.setResult(Activity.RESULT_CANCELED, intent)
        this@KTWBEntryActivity.finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        weiboShareAPI.handleWeiboResponse(intent, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ssoHandler?.authorizeCallBack(requestCode, resultCode, data)
    }

    /**
     * errCode 0, 1 and 2 map to success, cancel and failure, and each one posts a ShareEvent,
     * shows a toast and finishes. A null response or any other code matches no branch, so the
     * activity stays open.
     */
    override fun onResponse(response: BaseResponse?) {
        val errCode = response?.errCode
        when (errCode) {
            0 -> {
                MobclickAgent.onEvent(this, "umeShareSuccess")
                AppEventBus.getInstance().post(ShareEvent(0, 2))
                val message = R.string.toast_social_share_success

                ToastUtil.show(this@KTWBEntryActivity, message, Toast.LENGTH_SHORT)

                this@KTWBEntryActivity.finish()
            }

            1 -> {
                AppEventBus.getInstance().post(ShareEvent(-1))
                val message = R.string.toast_social_share_cancel

                ToastUtil.show(this@KTWBEntryActivity, message, Toast.LENGTH_SHORT)

                this@KTWBEntryActivity.finish()
            }

            2 -> {
                AppEventBus.getInstance().post(ShareEvent(1))
                val message = R.string.toast_social_share_failed

                ToastUtil.show(this@KTWBEntryActivity, message, Toast.LENGTH_SHORT)

                this@KTWBEntryActivity.finish()
            }
        }
    }

    private fun shareMultiMessage(
            textObject: TextObject?, imageObject: ImageObject?,
            mediaObject: BaseMediaObject?
    ) {
        val weiboMultiMessage = WeiboMultiMessage()
        weiboMultiMessage.textObject = textObject
        weiboMultiMessage.imageObject = imageObject
        weiboMultiMessage.mediaObject = mediaObject

        val request = SendMultiMessageToWeiboRequest()
        // The current time in milliseconds serves as the transaction tag of the request.
        request.transaction = System.currentTimeMillis().toString()
        request.multiMessage = weiboMultiMessage

        weiboShareAPI.sendRequest(this@KTWBEntryActivity, request)
        // The activity finishes right after handing the request to the SDK, without waiting for
        // onResponse here.
        this@KTWBEntryActivity.finish()
    }

    companion object {
        val actionKey = "action"

        val textObjectKey = "text_object"
        val imageObjectKey = "image_object"
        val mediaObjectKey = "media_object"

        val shareMessageAction = 1

        val authorizeAction = 1

        val shareResultCode = 17
        val cancelResultCode = 18
    }
}
