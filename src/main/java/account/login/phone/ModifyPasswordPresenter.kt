/*
 * Drives a password-change screen and an SMS verification flow for the mobile number passed in the
 * launching intent. submitPasswordChange sends the encoded old and new passwords, stores the
 * returned tokens for the current user and closes the activity. For SMS, requestVerifyCode calls
 * postCaptcha and then showCaptcha on the CaptchaSmsDialog. The GeetestListener set in
 * initSmsHelper forwards the challenge, validate and seccode values to requestSms, which posts
 * postSmsSend and opens VerifyCaptchaActivity. countdownStart, smsSent and lastMobile are shared
 * by requestSms and the RxBus subscription, so a repeat request for the same number within 60
 * seconds reopens the verify screen instead of sending again.
 */
package account.login.phone

import org.json.JSONObject
import account.login.CaptchaSmsDialog
import account.login.GeetestListener
import account.login.auth.AccountManager
import android.content.Intent
import app.call.common.UserSession
import app.call.common.AppState
import app.network.NetworkUtils
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.download.FileNames
import app.download.PreferenceStore
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.resources.StringResources
import captcha.dialog.CaptchaDialog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.model.data.user.AuthToken
import me.zennerel.model.exception.PwError
import me.zennerel.user.account.activity.ModifyPasswordActivity
import me.zennerel.user.account.activity.VerifyCaptchaActivity
import me.zennerel.user.event.CaptchaCountdownTimeEvent

class ModifyPasswordPresenter(view: ModifyPasswordActivity) : BasePresenter<ModifyPasswordActivity>(view) {

    /**
     * Created in initSmsHelper; while it is null, the showCaptcha call in requestVerifyCode does
     * nothing.
     */
    private var smsHelper: CaptchaSmsDialog? = null
    /**
     * The same instance is handed to smsHelper and dismissed by the requestSms callbacks.
     */
    private var loadingDialog: CaptchaDialog? = null
    /**
     * Millisecond timestamp of the last SMS send, set locally on success and by RxBus events. At 0
     * the elapsed time is huge, so the 60-second check in requestSms fails.
     */
    private var countdownStart = 0L
    /**
     * Null when the intent has no "mobile" extra; requestVerifyCode then returns early and
     * openVerifyCaptcha does nothing.
     */
    private var mobile: String? = null
    private var lastMobile: String? = null
    /**
     * Set only after postSmsSend succeeds, and cleared when requestSms sees a number different
     * from lastMobile.
     */
    private var smsSent: Boolean = false
    /**
     * Reads both passwords from the view and encodes each with FileNames.encodePassword before
     * sending them with source 1.
     */
    fun submitPasswordChange() {
        val oldPditPassword = view?.getOldPwd()
        val newPditPassword = view?.getNewPwd()
        val params = RequestParams.create()
        params.put("oldPassword", FileNames.encodePassword(oldPditPassword))
        params.put("password", FileNames.encodePassword(newPditPassword))
        params.put("source", 1)
        ApiManager.apiService.resetPassword(params.buildBody())
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<AuthToken>() {
                    override fun onSubscribe(d: Disposable) {
                        // Collected in the presenter's disposables so the request is tied to the
                        // presenter's lifetime.
                        disposables.add(d)
                        view?.showLoading(false)
                    }

                    override fun onSuccess(tokenModel: AuthToken) {
                        // The stored header value is the token type, a space, then the token, e.g.
                        // "Bearer" and "abc" give "Bearer abc".
                        UserSession.setAccessToken(tokenModel.token_type + " " + tokenModel.access_token)
                        // Must come after setAccessToken, because getAccessToken here reads the
                        // value just set; both tokens are stored under the current user id.
                        PreferenceStore.putUserString(AppState.getContext(), UserSession.getUserId(), "accessToken", UserSession.getAccessToken())
                        PreferenceStore.putUserString(AppState.getContext(), UserSession.getUserId(), "refreshToken", tokenModel.refresh_token)
                        view?.dismissLoading()
                        view?.showToast("修改密码成功")
                        view?.finish()
                    }

                    // Failure only hides the loading state; the view stays open and no message is
                    // shown.
                    override fun onFailure(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun getTag(): String {
                        return ""
                    }
                })

    }

    fun initSmsHelper() {
        // Nothing is created when the view is gone, so smsHelper and loadingDialog stay null.
        val activity = view ?: return

        loadingDialog = CaptchaDialog(activity)
        // Local copy of the field gives a non-null value to pass to the helper.
        val loadingDialog = loadingDialog ?: return
        smsHelper = CaptchaSmsDialog(activity, loadingDialog, disposables)
        smsHelper?.setOnRequestSMSListener(object : GeetestListener {
            // Reads the mobile field at callback time, not the number shown in the dialog.
            override fun onRequestSMS(unbind: Boolean, geetestChallenge: String, geetestValidate: String, geetestSeccode: String) {
                requestSms(
                        mobile,
                        unbind,
                        geetestChallenge,
                        geetestValidate,
                        geetestSeccode
                )
            }
        })
    }

    fun setupPage() {
        // Must run before the SMS flow, because requestSms and requestVerifyCode use this value.
        mobile = view?.intent?.getStringExtra("mobile")

        initSmsHelper()

        val subscription = RxBus.getDefault()
                .toObservable(CaptchaCountdownTimeEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { event ->
                    if (event.whatIntent == 6) {
                        countdownStart = event.captchaTimestamp
                    }
                })
        addDisposable(subscription)

    }

    /**
     * Remaining milliseconds of the 60-second window, e.g. a start 10 000 ms ago gives 50 000. The
     * result goes negative once more than 60 s have passed.
     */
    private fun remainingCountdown(startTime: Long): Long {
        val endTime = System.currentTimeMillis()
        return 60000L - endTime.minus(startTime)

    }

    private fun requestSms(phone: String?, unbind: Boolean, challenge: String?, validate: String?, seccode: String?) {
        // A different number always gets a real send, even inside the 60-second window.
        if (phone != lastMobile) {
            smsSent = false
        }
        lastMobile = phone ?: ""
        // Example: a send 20 s ago for the same number reopens the verify screen with 40 000 ms
        // left, and no request is made.
        if (smsSent && System.currentTimeMillis() - countdownStart < 60000L) {
            openVerifyCaptcha(
                    6,
                    mobile, 40115,
                    remainingCountdown(countdownStart)
            )
            return
        }

        val params = RequestParams.create()
        params.put("mobile", phone)
        // Same source, accountType and mobile keys as requestVerifyCode, plus the user id and the
        // three captcha results.
        params.put("source", AccountManager.getAuthSource(6))
        params.put("accountType", 4)
        params.put("unBinded", unbind)
        params.put("userId", UserSession.getUserId())
        params.put("geetest_challenge", challenge)
        params.put("geetest_validate", validate)
        params.put("geetest_seccode", seccode)

        val body = params.buildBody()
        ApiManager.apiService.postSmsSend(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(json: JSONObject) {
                        loadingDialog?.dismiss()
                        smsSent = true
                        // Set before remainingCountdown is called below, so the verify screen
                        // starts with about 60 000 ms.
                        this@ModifyPasswordPresenter.countdownStart =
                                System.currentTimeMillis()
                        openVerifyCaptcha(
                                6,
                                mobile,
                                40115,
                                remainingCountdown(countdownStart))

                    }

                    // smsSent is left unchanged, so a failed send does not open a countdown
                    // window. Code 40303 gets the contact-service dialog, and any other code gets
                    // a toast.
                    override fun onFailure(error: PwError) {
                        loadingDialog?.dismiss()
                        if (error.code == 40303) {
                            view?.showContactServiceDialog(error.msg)
                        } else {
                            view?.showToast(error.msg)
                        }
                    }

                    override fun onComplete() {

                    }
                })
    }

    /**
     * Returns silently on a null or empty number. Otherwise it starts VerifyCaptchaActivity for a
     * result under requestCode, passing the flag, number, remaining time and unbind as extras.
     * requestSms never passes unbind, so that extra is false there.
     */
    fun openVerifyCaptcha(
            intentFlag: Int,
            mobile: String?,
            requestCode: Int,
            countdownTime: Long,
            unbind: Boolean = false
    ) {
        if (mobile.isNullOrEmpty()) {
            return
        }

        val intent = Intent(view, VerifyCaptchaActivity::class.java)
        intent.putExtra("what_intent", intentFlag)
        intent.putExtra("intentPhoneNumber", mobile)
        intent.putExtra("intentCountdownTime", countdownTime)
        intent.putExtra("intentUnbind", unbind)
        view?.startActivityForResult(intent, requestCode)
    }

    // 获取短信验证码
    fun requestVerifyCode(unbind: Boolean) {

        // The network check comes first, so an offline user gets a toast even if no number is set.
        if (!NetworkUtils.isNetworkAvailable(view)) {
            view?.showToast(StringResources.err_http_req)
            return
        }

        if (mobile.isNullOrEmpty()) {
            return
        }

        val params = RequestParams.create()
        params.put("mobile", mobile)
        params.put("source", AccountManager.getAuthSource(6))
        params.put("accountType", 4)
        params.put("unBinded", unbind)
        val body = params.buildBody()

        ApiManager.apiService.postCaptcha(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onSuccess(t: JSONObject) {
                        view?.dismissLoading()
                        smsHelper?.showCaptcha(unbind)
                    }

                    override fun onFailure(error: PwError) {
                        view?.dismissLoading()
                        if (error.code == 40303) {
                            view?.showContactServiceDialog(error.msg)
                        } else {
                            view?.showToast(error.msg)
                        }
                    }

                    // Loading is shown on subscribe, and both result paths hide it again.
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        addDisposable(d)
                    }

                    override fun onComplete() {

                    }

                })
    }
}
