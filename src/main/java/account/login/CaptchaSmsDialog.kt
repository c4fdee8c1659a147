/*
 * Runs the captcha step that comes before an SMS code is requested. showCaptcha records the unbind
 * flag and starts the SDK's custom flow, and the SDK then calls onButtonClick. That fetches the
 * captcha parameters on an IO thread and, back on the main thread, feeds them to the SDK through
 * getGeetest. When the user passes, onDialogResult hands the three result fields and the stored
 * flag to the listener. The fetch is added to the caller's CompositeDisposable, so clearing it
 * drops a pending fetch.
 */
package account.login

import android.app.Activity
import android.widget.Toast
import app.net.api.ApiManager
import com.geetest.sdk.GT3ConfigBean
import com.geetest.sdk.GT3ErrorBean
import com.geetest.sdk.GT3GeetestUtils
import com.geetest.sdk.GT3Listener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONObject

/**
 * 发送短信验证码前的极验校验：取极验参数(v1/accounts/getcaptcha)，校验通过后把
 * challenge/validate/seccode 交给 [GeetestListener] 去请求短信。
 */
class CaptchaSmsDialog(
    private val activity: Activity,
    private val captcha: GT3GeetestUtils,
    private val disposables: CompositeDisposable
) {

    private var listener: GeetestListener? = null
    /**
     * Holds the flag from the latest showCaptcha call, and every result is delivered with that
     * value.
     */
    private var unbind = false
    private val config = GT3ConfigBean()

    init {
        config.listener = object : GT3Listener() {
            override fun onButtonClick() {
                loadCaptchaSettings()
            }

            override fun onDialogResult(result: String) {
                val json = JSONObject(result)
                // optString gives an empty string for a missing field, and with no listener set
                // the result is dropped.
                listener?.onRequestSMS(
                    unbind,
                    json.optString("geetest_challenge"),
                    json.optString("geetest_validate"),
                    json.optString("geetest_seccode")
                )
            }

            override fun onFailed(error: GT3ErrorBean) {
                Toast.makeText(activity, "验证失败，请重试", Toast.LENGTH_SHORT).show()
            }
        }
        captcha.init(config)
    }

    fun setOnRequestSMSListener(listener: GeetestListener) {
        this.listener = listener
    }

    /**
     * 显示极验校验，unbind 随校验结果一起交给 listener
     */
    fun showCaptcha(unbind: Boolean) {
        this.unbind = unbind
        captcha.startCustomFlow()
    }

    private fun loadCaptchaSettings() {
        val disposable = ApiManager.apiService.getCaptcha()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ settings ->
                config.api1Json = JSONObject(settings.toString())
                captcha.getGeetest()
            }, {
                // A failed fetch shows the SDK's failure dialog as well as a toast.
                captcha.showFailedDialog()
                Toast.makeText(activity, "获取验证信息失败", Toast.LENGTH_SHORT).show()
            })
        disposables.add(disposable)
    }
}
