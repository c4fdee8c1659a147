/*
 * Runs a QQ Zone share or publish and reports how it ended. A caller starts it with an int extra
 * under actionKey and a Bundle under shareParamsKey, and onCreate hands that bundle to the Tencent
 * SDK together with uiListener. The SDK reports back through onActivityResult, which forwards to
 * Tencent.onActivityResultData. The listener then posts a ShareEvent, shows a toast and finishes
 * the activity.
 */
package me.obvenia.obvenia.qqapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.umeng.analytics.MobclickAgent

import me.obvenia.obvenia.R
import me.obvenia.obvenia.AppEventBus
import me.obvenia.obvenia.model.ShareEvent
import me.obvenia.obvenia.widget.ToastUtil

class KTQQEntryActivity : Activity() {

    /**
     * Created on the first share or publish call; the unsynchronized lazy assumes access stays on
     * one thread.
     */
    val mTencent: Tencent by lazy(LazyThreadSafetyMode.NONE) {
        Tencent.createInstance("YOUR_QQ_APP_ID", this@KTQQEntryActivity)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = this@KTQQEntryActivity.intent
        // A missing extra yields 0, which matches none of the three actions, so nothing is
        // started; closeAction (19) likewise starts nothing.
        val action = intent?.getIntExtra(actionKey, 0)
        if (action == shareToQzoneAction) {
            val shareParams = intent?.getBundleExtra(shareParamsKey)
            shareToQzone2(shareParams)
        } else if (action == publishToQzoneAction) {
            val shareParams = intent?.getBundleExtra(shareParamsKey)
            publishToQzone2(shareParams)
        } else if (action == closeAction) {
            // do nothing
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    /**
     * Without this forwarding the SDK never invokes uiListener, so no ShareEvent is posted and the
     * activity is not finished.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener)
    }

    /**
     * Every outcome posts a ShareEvent before finishing: -1 on cancel, 1 on error, and 0 with a
     * second argument of 3 on success.
     */
    private val uiListener: IUiListener = object : IUiListener {
        override fun onCancel() {
            AppEventBus.getInstance().post(ShareEvent(-1))
            val message = R.string.toast_social_share_cancel
            ToastUtil.show(this@KTQQEntryActivity, message, Toast.LENGTH_SHORT)
            finish()
        }

        override fun onError(e: UiError) {
            AppEventBus.getInstance().post(ShareEvent(1))
            val message = R.string.toast_social_share_failed
            ToastUtil.show(this@KTQQEntryActivity, message, Toast.LENGTH_SHORT)
            finish()
        }

        override fun onComplete(response: Any) {
            MobclickAgent.onEvent(this@KTQQEntryActivity, "umeShareSuccess")
            AppEventBus.getInstance().post(ShareEvent(0, 3))
            val message = R.string.toast_social_share_success
            ToastUtil.show(this@KTQQEntryActivity, message, Toast.LENGTH_SHORT)
            finish()
        }
    }

    private fun shareToQzone2(params: Bundle?) {
        mTencent.shareToQzone(this@KTQQEntryActivity, params, uiListener)
    }

    private fun publishToQzone2(params: Bundle?) {
        mTencent.publishToQzone(
            this@KTQQEntryActivity, params, uiListener
        )
    }

    companion object {
        val actionKey = "action"

        val shareToQzoneAction = 17
        val publishToQzoneAction = 18
        val closeAction = 19

        val shareParamsKey = "share_params"
    }
}
