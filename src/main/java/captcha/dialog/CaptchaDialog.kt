/*
 * Wraps the Geetest SDK's GT3GeetestUtils and adds dismiss and destroy, which forward to the SDK's
 * dismissGeetestDialog and destory.
 */
package captcha.dialog

import android.app.Activity
import com.geetest.sdk.GT3GeetestUtils

/**
 * 极验验证弹窗
 */
class CaptchaDialog(activity: Activity) : GT3GeetestUtils(activity) {

    fun dismiss() {
        dismissGeetestDialog()
    }

    fun destroy() {
        destory()
    }
}
