/*
 * Short-lived activity driven by the int extra "action": it either signs in through the Weibo SDK
 * or shares parcelable text, image and media objects taken from the intent. Sign-in ends with
 * RESULT_OK plus "openid" and "opentoken" extras, RESULT_CANCELED, or result code 10 with
 * "error_msg". Sharing posts a ShareEvent on RxBus, shows a toast and finishes. Results come back
 * asynchronously: onActivityResult feeds the SSO handler, and onNewIntent feeds the share handler,
 * which then calls the onWbShare callbacks.
 */
package me.zennerel.common.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.ui.recording.ToastUtils
import app.call.common.StringResources
import app.rx.RxBus
import com.sina.weibo.sdk.api.BaseMediaObject
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.WbConnectErrorMessage
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.sina.weibo.sdk.share.WbShareCallback
import com.sina.weibo.sdk.share.WbShareHandler
import androidx.appcompat.app.AppCompatActivity
import me.zennerel.model.event.live.ShareEvent

class WBEntryActivity : AppCompatActivity(), WbShareCallback {

    companion object

    /**
     * Set only for the authorization action; onActivityResult relies on it to complete
     * authorize().
     */
    private var ssoHandler: SsoHandler? = null

    /**
     * Set only for the share action; registerApp() runs before any message is sent.
     */
    private var shareHandler: WbShareHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra gives 0, and a null intent gives null. Both fall to the else branch and
        // finish with an error.
        val action = intent?.getIntExtra("action", 0)
        // 18 requests authorization, 17 a share
        when(action) {
            18 -> {
                ssoHandler = SsoHandler(this)
                if (ssoHandler == null) {
                    finishWithError("initial sso handler error")
                } else {
                    ssoHandler?.authorize(object : WbAuthListener {
                        override fun onFailure(errorMessage: WbConnectErrorMessage?) {
                            finishWithError(errorMessage?.errorMessage)
                        }

                        // A non-null token must also hold a valid session; its uid is returned as
                        // "openid".
                        override fun onSuccess(token: Oauth2AccessToken?) {
                            if (token == null) {
                                finishWithError("accessToken is null")
                            } else if (token.isSessionValid) {
                                returnCredentials(token.uid, token.token)
                            } else {
                                finishWithError("invalid session token")
                            }
                        }

                        override fun cancel() {
                            finishCancelled()
                        }
                    })
                }
            }
            17 -> {
                shareHandler = WbShareHandler(this).apply {
                    registerApp()
                }
                if (shareHandler == null) {
                    onWbShareFail()
                } else {
                    shareMessage(intent?.getParcelableExtra<TextObject>("text_object"),
                            intent?.getParcelableExtra<ImageObject>("image_object"),
                            intent?.getParcelableExtra<BaseMediaObject>("media_object"))
                }
            }
            else -> finishWithError("unknown intent action")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ssoHandler?.authorizeCallBack(requestCode, resultCode, data)
    }

    private fun returnCredentials(openId: String, openToken: String) {
        val intent = Intent()
        intent.putExtra("openid", openId)
        intent.putExtra("opentoken", openToken)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun finishCancelled() {
        val intent = Intent()
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Code 10 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell an error
     * apart and read "error_msg", which may be null.
     */
    private fun finishWithError(msg: String?) {
        val intent = Intent()
        intent.putExtra("error_msg", msg)
        setResult(10, intent)
        finish()
    }

    /**
     * Only the parts that are not null are set; if all three are null, an empty message is sent.
     */
    private fun shareMessage(text: TextObject?,
                             image: ImageObject?,
                             media: BaseMediaObject?) {

        val message = WeiboMultiMessage().apply {
            if (text != null) textObject = text
            if (image != null) imageObject = image
            if (media != null) mediaObject = media
        }
        shareHandler?.shareMessage(message, false)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The share outcome arrives as a new intent; doResultIntent turns it into one of the
        // onWbShare callbacks on this activity.
        shareHandler?.doResultIntent(intent, this)
    }

    /**
     * Each share outcome posts its ShareEvent before the toast and then closes the activity.
     */
    override fun onWbShareSuccess() {
        RxBus.getDefault().post(ShareEvent(0, 2))
        ToastUtils.show(this, StringResources.toast_social_share_success, 0)
        finish()
    }

    override fun onWbShareCancel() {
        RxBus.getDefault().post(ShareEvent(-1))
        ToastUtils.show(this, StringResources.toast_social_share_cancel, 0)
        finish()
    }

    override fun onWbShareFail() {
        RxBus.getDefault().post(ShareEvent(1))
        ToastUtils.show(this, StringResources.toast_social_share_failed, 0)
        finish()
    }
}
