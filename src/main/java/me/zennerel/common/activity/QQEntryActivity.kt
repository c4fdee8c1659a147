/*
 * Runs a single QQ or Qzone share through the Tencent SDK, picked by the "action" extra and using
 * the Bundle in "share_params". One uiListener handles every outcome: it posts a ShareEvent on
 * RxBus (-1 cancelled, 0 success, 1 failure), shows a matching toast and finishes the activity.
 * onActivityResult hands the SDK's returned result to that same listener through
 * Tencent.onActivityResultData.
 */
package me.zennerel.common.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.recording.ToastUtils
import app.call.common.AppConfig
import app.call.common.StringResources
import app.rx.RxBus
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import me.zennerel.model.event.live.ShareEvent

class QQEntryActivity : AppCompatActivity() {

    /**
     * Created on first use by a share call, without locking.
     */
    private val tencent: Tencent by lazy(LazyThreadSafetyMode.NONE) {
        Tencent.createInstance(AppConfig.qqAppId, this)
    }

    /**
     * Set before each share starts: 1 for QQ, 0 for Qzone; publishing leaves it at -1.
     */
    private var shareType = -1

    private val uiListener: IUiListener = object :IUiListener{
        override fun onCancel() {
            RxBus.getDefault().post(ShareEvent(-1))
            ToastUtils.showToast(this@QQEntryActivity, StringResources.toast_social_share_cancel, 0)
            finish()
        }

        override fun onComplete(response: Any) {
            val event = ShareEvent(0)
            // Only a QQ share is tagged category 4; Qzone share and publish (shareType 0 or -1)
            // both get 3.
            event.category = if (shareType == 1) 4
            else 3
            RxBus.getDefault().post(event)
            ToastUtils.showToast(this@QQEntryActivity, StringResources.toast_social_share_success, 0)
            finish()
        }

        override fun onError(error: UiError) {
            RxBus.getDefault().post(ShareEvent(1))
            ToastUtils.showToast(this@QQEntryActivity, StringResources.toast_social_share_failed, 0)
            finish()
        }
    }

    private fun shareToQzone2(params: Bundle?) {
        tencent.shareToQzone(this, params, uiListener)
    }

    private fun publishToQzone2(params: Bundle?) {
        tencent.publishToQzone(this, params, uiListener)
    }

    private fun shareToQQ2(params: Bundle?) {
        tencent.shareToQQ(this, params, uiListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any other value, including the default 0, starts no share.
        when(intent?.getIntExtra("action", 0)) {
            SHARE_TO_QQ -> {
                val params = intent?.getBundleExtra("share_params")
                shareType = 1
                shareToQQ2(params)
            }
            SHARE_TO_QZONE -> {
                val params = intent?.getBundleExtra("share_params")
                shareType = 0
                shareToQzone2(params)
            }
            PUBLISH_TO_QZONE -> {
                val params = intent?.getBundleExtra("share_params")
                publishToQzone2(params)
            }
            else -> {

            }
        }
    }

    companion object {
        /**
         * Action codes compared against the "action" extra in onCreate.
         */
        private const val SHARE_TO_QZONE = 17
        private const val PUBLISH_TO_QZONE = 18
        private const val SHARE_TO_QQ = 20
    }
}
