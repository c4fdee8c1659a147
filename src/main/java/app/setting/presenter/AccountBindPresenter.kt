/*
 * Drives an account settings screen: it loads the stored user and the ID-card certification state,
 * shows phone and social-login binding, and binds WeChat, QQ or Weibo accounts. Every social flow
 * ends in bindSocialAccount, which calls rebindSnsAccount, then getOauthMe with a
 * semicolon-separated device description, then stores the returned user through UserDao. WeChat
 * results arrive as a SocialEvent on RxBus, QQ results through qqListener, and Weibo results
 * through onActivityResult. The password path checks the phone with the server, shows a captcha
 * dialog, then sends an SMS. It records per-type send times so that a request within 60 seconds
 * resumes the countdown instead of sending again. Subscriptions go into the shared subscription
 * container, which release disposes.
 */
package app.setting.presenter

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.text.format.DateUtils
import com.bugtags.library.Bugtags
import com.sina.weibo.sdk.WbSdk
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import captcha.dialog.CaptchaDialog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.util.Locale
import org.json.JSONObject
import app.imageurl.BasePresenter
import app.call.common.AppConfig
import app.call.common.UserSession
import app.cache.user.UserDao
import app.constants.OperationResult
import app.download.CommonUtils
import app.download.PreferenceStore
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.resources.LoginType
import app.util.default
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.network.NetworkUtils
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import account.login.CaptchaSmsDialog
import account.login.GeetestListener
import account.login.auth.AccountManager
import me.obvenia.obvenia.ObveniaApp
import me.obvenia.obvenia.R
import me.obvenia.obvenia.setting.activity.AccountInfoActivity
import me.zennerel.common.activity.WBEntryActivity
import me.zennerel.core.device.DeviceHelper
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.event.user.SocialEvent
import me.zennerel.model.exception.PwError
import me.zennerel.user.account.activity.GetCaptchaActivity
import me.zennerel.user.account.activity.ModifyPasswordActivity
import me.zennerel.user.account.activity.VerifyCaptchaActivity
import me.zennerel.user.event.CaptchaCountdownTimeEvent
import me.zennerel.user.event.RefreshPhoneNumberEvent

/**
 * Holds the state behind the account screen: the last loaded user, captcha timing and the
 * certification flag. View calls go through the nullable view, except in loadCertification, which
 * uses the constructor's activity directly.
 */
class AccountBindPresenter(private val activity: AccountInfoActivity) : BasePresenter<AccountInfoActivity>(activity) {
    /**
     * Starts as a default-constructed user and is replaced by each UserDao emission in
     * loadUserInfo. hasMobile and the binding rows read this field, so before the first load they
     * see the default user.
     */
    private var user = PWUser()
    private var mLoadingDialog: CaptchaDialog? = null
    private val wxapi: IWXAPI = WXAPIFactory.createWXAPI(view, "YOUR_WECHAT_APP_ID", true) // 微信SDK
    val tencent: Tencent = Tencent.createInstance("YOUR_QQ_APP_ID", ObveniaApp.instance) // QQ

    private var mCaptchaSmsVerifier: CaptchaSmsDialog? = null
    /**
     * Phone number from the most recent sendCaptchaSms call. A different number clears
     * captchaCountingDown, so a new number always gets a fresh request.
     */
    private var lastMobile: String = ""

    /**
     * Epoch millis of the last successful SMS send for captcha types 4 and 6, also updated from
     * CaptchaCountdownTimeEvent. Each is compared against a 60,000 ms window.
     */
    private var lastPhoneCaptchaTime = 0L
    private var lastUnbindCaptchaTime = 0L
    /**
     * Chooses which timestamp sendCaptchaSms checks and updates, and is passed to
     * AccountManager.getAuthSource. onPasswordClick sets it to 6.
     */
    var captchaType = 0 // 输入验证码页面类型
    /**
     * Set true after a successful send. Only a phone-number change sets it back to false, so the
     * 60-second timestamp checks decide whether a later call resumes or resends.
     */
    private var captchaCountingDown = false

    /**
     * Last result of loadCertification, passed to the real-name dialog by refreshCertification.
     */
    private var certified = false
    /**
     * Receives QQ login results, both from tencent.login and from onActivityResult under request
     * code 11101 through Tencent.onActivityResultData. Cancelling does nothing.
     */
    private val qqListener = object : IUiListener {
        override fun onComplete(o: Any) {
            val jsonObject = o as JSONObject
            val openid = jsonObject.optString("openid")
            val accessToken = jsonObject.optString("access_token")
            // Binding needs both openid and access_token. If either is empty, the QQ session is
            // logged out before the failure toast.
            if (!TextUtils.isEmpty(openid) && !TextUtils.isEmpty(accessToken)) {
                bindSocialAccount(LoginType.QQ.value, openid, accessToken)
            } else {
                tencent.logout(view)
                view?.showToast(R.string.social_login_failed)
            }
        }

        override fun onError(uiError: UiError) {
            view?.showToast(R.string.social_login_failed)
        }

        override fun onCancel() {}
    }

    /**
     * Registering the app and subscribing here lets WeChat results arrive as soon as the presenter
     * exists, before subscribeEvents runs. Certification is also requested at construction.
     */
    init {
        wxapi.registerApp("YOUR_WECHAT_APP_ID")
        subscription.add(RxBus.getDefault()
                .toObservable(SocialEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val result = it.result
                    // A success without an openId shows a failure toast. Results other than
                    // SUCCESS and FAILED are ignored.
                    if (result == OperationResult.SUCCESS.value) {
                        if (!TextUtils.isEmpty(it.openId)) {
                            bindSocialAccount(LoginType.WECHAT.value, it.openId.default(), it.accessToken.default())
                        } else {
                            view?.showToast("绑定失败")
                        }
                    } else if (result == OperationResult.FAILED.value) {
                        view?.showToast(R.string.social_login_failed)
                    }
                })
        loadCertification()
    }

    /**
     * Builds the verifier that checkPhoneAvailable relies on. Until this runs, mCaptchaSmsVerifier
     * is null and no captcha dialog appears. Nothing is built when the view is gone.
     */
    fun initCaptchaVerifier() {
        view?.let { view ->
            mLoadingDialog = CaptchaDialog(view)
            mLoadingDialog?.let {
                // The verifier shares the loading dialog and the subscription container. When it
                // asks for an SMS, the request targets the loaded user's mobile, not a typed
                // number.
                mCaptchaSmsVerifier = CaptchaSmsDialog(view, it, subscription)
                mCaptchaSmsVerifier?.setOnRequestSMSListener(object : GeetestListener {
                    override fun onRequestSMS(forceVoiceCode: Boolean, geetestChallenge: String, geetestValidate: String, geetestSeccode: String) {
                        sendCaptchaSms(user.mobile.default(), forceVoiceCode, geetestChallenge, geetestValidate, geetestSeccode)
                    }
                })
            }
        }
    }

    /**
     * Loads the user and builds the captcha verifier, then listens for phone-refresh events and
     * for countdown timestamps published by other screens.
     */
    fun subscribeEvents() {
        loadUserInfo()

        initCaptchaVerifier()

        subscription.add(RxBus.getDefault().toObservable(RefreshPhoneNumberEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // 刷新手机号码
                    loadUserInfo()
                }, object : IgnoreErrorConsumer() {}))

        // 最近一次获取验证码短信时间，通知其他页面继续验证码倒计时
        val sampleSubscription = RxBus.getDefault().toObservable(CaptchaCountdownTimeEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Only whatIntent 4 and 6 are recorded, matching the two captcha types that
                    // sendCaptchaSms times. Other values are dropped.
                    when (it.whatIntent) {
                        4 -> {
                            lastPhoneCaptchaTime = it.captchaTimestamp
                        }
                        6 -> {
                            lastUnbindCaptchaTime = it.captchaTimestamp
                        }
                    }
                }
        addSubscription(sampleSubscription)
    }


    /**
     * Example: a user bound to QQ who asks for QQ gets the already-bound toast. Asking for WeChat
     * instead opens the change-bind dialog. A phone-only user, or one with snsType 0, starts
     * binding directly.
     */
    fun requestBind(platform: Int) {
        if (user.snsType == platform) {
            view?.showToast("已绑定")
            return
        }

        if (user.snsType == LoginType.PHONE.value || user.snsType == 0) {
            bindPlatform(platform)
        } else {
            view?.showChangeBindDialog(platform)
        }
    }


    /**
     * Platform values other than the three LoginType values do nothing.
     */
    fun bindPlatform(platform: Int) {
        when {
            platform == LoginType.WECHAT.value -> bindWechat()
            platform == LoginType.QQ.value -> bindQq()
            platform == LoginType.WEIBO.value -> bindWeibo()
        }
    }

    /**
     * At most one platform row is marked, because snsType holds a single value. Any other type
     * leaves the social rows untouched.
     */
    fun refreshSnsBound() {
        val platform = user.snsType
        if (platform == LoginType.WECHAT.value) {
            view?.showWeChatBound()
        } else if (platform == LoginType.QQ.value) {
            view?.showQqBound()
        } else if (platform == LoginType.WEIBO.value) {
            view?.showWeiboBound()
        }
    }

    fun refreshCertification() {
        view?.showRealNameDialog(certified)
    }

    /**
     * A user with a mobile sees it in a dialog. Without one, the captcha flow for adding a number
     * starts.
     */
    fun onPhoneClick() {
        if (hasMobile()) {
            showMobileNumber()
        } else {
            startGetCaptcha()
        }
    }

    /**
     * The result returns to onActivityResult under 40113, which reloads the user.
     */
    fun startGetCaptcha() {
        val intent = Intent(view, GetCaptchaActivity::class.java)
        intent.putExtra("what_intent", 3)
        view?.startActivityForResult(intent, 40113)
    }

    // return: 重新计时的剩余毫秒数
    fun getRemainingCountdown(captchaTimestamp: Long): Long {
        // Example: a send 15,000 ms ago gives 60,000 − 15,000 = 45,000 ms left. Past 60 s the
        // value turns negative, but sendCaptchaSms only calls this inside the window.
        return 60 * 1000 - (System.currentTimeMillis() - captchaTimestamp)
    }

    // 继续验证码倒计时
    fun resumeCaptchaCountdown(whatIntent: Int, remainedTime: Long, forcedVoiceCode: Boolean) {
        // Both branches open VerifyCaptchaActivity for the loaded mobile, with request codes 40114
        // and 40115. Only type 4 forwards forcedVoiceCode; type 6 uses the false default. Any
        // other type opens nothing.
        if (4 == whatIntent) {
            openVerifyCaptcha(whatIntent, user.mobile.default(), 40114, remainedTime, forcedVoiceCode)
        } else if (6 == whatIntent) {   // 修改密码
            openVerifyCaptcha(whatIntent, user.mobile.default(), 40115, remainedTime)
        }
    }

    fun openVerifyCaptcha(type: Int, phoneNumber: String, requestCode: Int, remainingTime: Long, forceVoiceCode: Boolean = false) {
        val intent = Intent(view, VerifyCaptchaActivity::class.java)
        intent.putExtra("what_intent", type)
        intent.putExtra("intentPhoneNumber", phoneNumber)
        intent.putExtra("intentCountdownTime", remainingTime)
        // forceVoiceCode travels under the extra key intentUnbind.
        intent.putExtra("intentUnbind", forceVoiceCode)
        view?.startActivityForResult(intent, requestCode)
    }

    // 获取验证码短信（开始倒计时）
    private fun sendCaptchaSms(phoneNumber: String, forceVoiceCode: Boolean, geetestChallenge: String?, geetestValidate: String?, geetestSeccode: String?) {
        // Example: type 6, same number, counting down, last send 20,000 ms ago. The remaining
        // 40,000 ms are resumed and no request is sent. Once 60 s have passed, or for a new
        // number, the request below is made.
        if (lastMobile != phoneNumber) {
            captchaCountingDown = false
        }
        lastMobile = phoneNumber
        if (captchaCountingDown) {
            if (captchaType == 4 && System.currentTimeMillis() - lastPhoneCaptchaTime < 60 * 1000) {
                resumeCaptchaCountdown(captchaType, getRemainingCountdown(lastPhoneCaptchaTime), forceVoiceCode)
                return
            } else if (captchaType == 6 && System.currentTimeMillis() - lastUnbindCaptchaTime < 60 * 1000) {
                resumeCaptchaCountdown(captchaType, getRemainingCountdown(lastUnbindCaptchaTime), forceVoiceCode)
                return
            }
        }

        val params = RequestParams.obtain()
        params.put("mobile", phoneNumber)
        params.put("source", AccountManager.getAuthSource(captchaType))
        params.put("accountType", 4)
        params.put("unBinded", forceVoiceCode)

        // Unlike checkPhoneAvailable, this request also carries the user id and the three values
        // returned by the captcha dialog.
        params.put("userId", UserSession.getUserId())

        params.put("geetest_challenge", geetestChallenge)
        params.put("geetest_validate", geetestValidate)
        params.put("geetest_seccode", geetestSeccode)

        val body = params.buildBody()

        ApiManager.service().postSmsSend(body)
                .observeOn(SchedulerProvider.mainThread())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        subscription.add(d)
                    }

                    override fun onNext(o: JSONObject) {
                        mLoadingDialog?.dismiss()

                        // Records the send time for the current type, then opens the verify screen
                        // with a full 60,000 ms. A later call within that window resumes instead
                        // of resending.
                        captchaCountingDown = true

                        if (captchaType == 4) {
                            lastPhoneCaptchaTime = System.currentTimeMillis()
                        } else if (captchaType == 6) {
                            lastUnbindCaptchaTime = System.currentTimeMillis()
                        }

                        resumeCaptchaCountdown(captchaType, DateUtils.SECOND_IN_MILLIS * 60, forceVoiceCode)
                    }

                    override fun onError(e: PwError) {
                        mLoadingDialog?.dismiss()
                        // Error code 40303 opens the contact-service dialog with the server
                        // message. Every other error is shown as a toast.
                        if (e.code == 40303) {
                            view?.showContactServiceDialog(e.msg)
                        } else {
                            view?.showToast(e.msg)
                        }
                    }

                    override fun onComplete() {

                    }
                })
    }


    /**
     * Needs the WeChat client. The auth request carries the device id as its state, and the answer
     * arrives later as the SocialEvent handled in init.
     */
    fun bindWechat() {
        if (!wxapi.isWXAppInstalled) {
            view?.showToast(R.string.wechat_client_inavailable)
            return
        }

        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = DeviceHelper.deviceId
        wxapi.sendReq(req)
    }

    /**
     * The Weibo entry activity returns openid and opentoken extras to onActivityResult under
     * request code 2.
     */
    fun bindWeibo() {
        if (!WbSdk.isWbInstall(view)) {
            view?.showToast(R.string.sina_client_inavailable)
            return
        }

        val intent = Intent(view, WBEntryActivity::class.java)
        intent.putExtra("action", 18)
        view?.startActivityForResult(intent, 2)
    }

    fun startModifyPassword() {
        val intent = Intent(view, ModifyPasswordActivity::class.java)
        intent.putExtra("mobile", user.mobile)
        view?.startActivity(intent)
    }

    /**
     * Logs in through QQ single sign-on only when it is supported. Results go to qqListener.
     */
    fun bindQq() {
        if (!tencent.isSupportSSOLogin(view)) {
            view?.showToast(R.string.qq_client_inavailable)
            return
        }

        tencent.login(view, "all", qqListener)
    }


    /**
     * Builds the extra string from key=value pairs joined by semicolons, as
     * platform=1;appVersion=…;osVersion=…;deviceId=…;deviceType=MODEL,SDK;approach=…;geo=lat,lon;isp=….
     * The geo pair is optional, and there is no semicolon after isp.
     */
    fun bindSocialAccount(platform: Int, socialUid: String, accessToken: String) {
        val extra = StringBuilder()
        extra.append("platform=1;")
        extra.append("appVersion=" + AppConfig.versionCode + ";")
        extra.append("osVersion=" + Build.VERSION.SDK_INT + ";")
        extra.append("deviceId=" + DeviceHelper.deviceId + ";")
        extra.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
        extra.append("approach=" + NetworkUtils.getNetworkType(view) + ";")

        val latLng = PreferenceStore.getString(view, "geo_lat", "")
        val lon = PreferenceStore.getString(view, "geo_lon", "")
        // geo is added only when a latitude is stored. The longitude is not checked, so it may be
        // empty after the comma.
        if (!TextUtils.isEmpty(latLng)) {
            val geo = String.format(Locale.getDefault(), "%s,%s", latLng, lon)
            extra.append("geo=$geo;")
        }

        extra.append("isp=" + DeviceHelper.getIsp(view))

        val params = RequestParams.obtain()
        params.put("snsType", platform)
        params.put("access_token", accessToken)
        params.put("openid", socialUid)
        val body = params.buildBody()

        // Three steps run in order: rebind the social account, fetch the user with the extra
        // string, then write that user through UserDao. A failure at any step goes to onError, and
        // later steps do not run.
        ApiManager.service()
                .rebindSnsAccount(body).flatMap(BindRequestFunc(extra))
                .flatMap(SaveUserFunc)
                .observeOn(SchedulerProvider.mainThread())
                .subscribe(object : ApiCallback<Boolean>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        subscription.add(d)
                    }

                    override fun errorMessage(): String {
                        return "绑定失败"
                    }

                    override fun onSuccess(`object`: Boolean) {
                        // The in-memory snsType changes and the bound row refreshes only after the
                        // save has succeeded.
                        user.snsType = platform
                        view?.showToast("绑定成功")
                        refreshSnsBound()
                    }

                    override fun onComplete() {
                        view?.dismissLoading()
                    }

                    override fun onError(e: PwError) {
                        view?.dismissLoading()
                        // Any failure also logs out the QQ session, whichever platform was being
                        // bound.
                        tencent.logout(view)
                    }
                })
    }

    /**
     * Turns the rebind response into the getOauthMe call. The builder is read when the rebind
     * emits, not when this object is created.
     */
    private class BindRequestFunc(var builder: StringBuilder) : Function<JSONObject, Observable<PWUser>> {
        override fun apply(jsonObject: JSONObject): Observable<PWUser> {
            return requestBindUser(jsonObject, builder)
        }

        private fun requestBindUser(`object`: JSONObject, builder: StringBuilder): Observable<PWUser> {
            return ApiManager.service().getOauthMe(builder.toString(), 0)
        }
    }


    /**
     * Holds no state, so one object serves every bind. It forwards the fetched user to
     * UserDao.updateUser.
     */
    private object SaveUserFunc : Function<PWUser, Observable<Boolean>> {
        override fun apply(user: PWUser): Observable<Boolean> {
            return saveUser(user)
        }

        private fun saveUser(user: PWUser): Observable<Boolean> {
            return UserDao.updateUser(user)
        }
    }

    /**
     * Disposes the subscriptions first, then destroys the loading dialog and unregisters the
     * WeChat API.
     */
    fun release() {
        dispose()
        mLoadingDialog?.destroy()
        wxapi.unregisterApp()
    }

    /**
     * Each emitted user replaces the field and redraws the phone and social rows. A load error is
     * reported to Bugtags and closes the screen.
     */
    private fun loadUserInfo() {
        UserDao.getUser().observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<PWUser> {
            override fun onSubscribe(d: Disposable) {
                view?.showLoading(false)
                subscription.add(d)
            }

            override fun onNext(pwUser: PWUser) {
                user = pwUser
                refreshPhoneBound()
                refreshSnsBound()
            }

            override fun onError(e: Throwable) {
                Bugtags.sendException(e)
                onUserLoadError()
            }

            override fun onComplete() {
                view?.dismissLoading()
            }
        })
    }


    /**
     * Hides the loader and finishes the screen. loadUserInfo uses this as its error exit.
     */
    fun onUserLoadError() {
        view?.dismissLoading()
        view?.finish()
    }

    /**
     * Runs at construction and again when request code 4 returns OK. It checks isAlive before the
     * loading-dialog calls, but calls setCertification without that check.
     */
    fun loadCertification() {
        ApiManager.service().getIdCard()
                .observeOn(SchedulerProvider.mainThread())
                .subscribe(object : Observer<JSONObject> {
                    override fun onSubscribe(d: Disposable) {
                        if (activity.isAlive(activity)) {
                            activity.showLoading(false)
                        }

                        addSubscription(d)
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        // A missing isCertified key counts as not certified, because optBoolean
                        // returns false.
                        if (jsonObject.optBoolean("isCertified")) {
                            certified = true
                            activity.setCertification("已认证")
                        } else {
                            certified = false
                            activity.setCertification("未认证")
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (activity.isAlive(activity)) {
                            activity.dismissLoading()
                        }
                    }

                    override fun onComplete() {
                        if (activity.isAlive(activity)) {
                            activity.dismissLoading()
                        }
                    }
                })
    }

    /**
     * Shows the number masked by CommonUtils.maskPhoneWithCountry. An empty mobile shows the
     * unbound state.
     */
    fun refreshPhoneBound() {
        if (hasMobile()) {
            val phone = CommonUtils.maskPhoneWithCountry(user.mobile.default())
            view?.setPhoneBound(phone)
        } else {
            view?.showPhoneUnbound()
        }
    }

    fun hasMobile(): Boolean {
        return !TextUtils.isEmpty(user.mobile)
    }

    fun showMobileNumber() {
        view?.showBindSuccessDialog(user.mobile.default())
    }


    /**
     * With a phone and a true per-user isSetedPWD preference, the modify-password screen opens.
     * With a phone but no flag, captchaType becomes 6 and the server check starts for that phone.
     * Without a phone, the unbind-phone dialog appears.
     */
    fun onPasswordClick() {
        if (hasMobile()) {
            val hasSetedPWD = PreferenceStore.getBoolean(view, user.userId, "isSetedPWD", false)
            if (hasSetedPWD) {
                startModifyPassword()
            } else {
                captchaType = 6
                checkPhoneAvailable(user.mobile.default(), false)
            }
        } else {
            view?.showUnbindPhoneDialog()
        }
    }

    /**
     * Checks the network, calls postCaptcha, and on success shows the captcha dialog. Completing
     * that dialog later triggers sendCaptchaSms through the listener set in initCaptchaVerifier.
     */
    fun checkPhoneAvailable(phoneNumber: String, forceVoiceCode: Boolean) {
        if (!NetworkUtils.isNetworkAvailable(view)) {
            view?.showToast(R.string.tip_reusable_network_unavailable)
            return
        }

        val params = RequestParams.obtain()
        params.put("mobile", phoneNumber)
        params.put("source", AccountManager.getAuthSource(captchaType))
        params.put("accountType", 4)
        params.put("unBinded", forceVoiceCode)

        val body = params.buildBody()

        ApiManager.service()
                .postCaptcha(body)
                .observeOn(SchedulerProvider.mainThread())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onNext(result: JSONObject) {
                        view?.dismissLoading()

                        // Errors here use the same 40303 rule as sendCaptchaSms.
                        mCaptchaSmsVerifier?.showCaptcha(forceVoiceCode)
                    }

                    override fun onError(e: PwError) {
                        view?.dismissLoading()
                        if (e.code == 40303) {
                            view?.showContactServiceDialog(e.msg)
                        } else {
                            view?.showToast(e.msg)
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        addSubscription(d)
                    }

                    override fun onComplete() {}
                })
    }

    /**
     * A non-OK result is ignored, except under request code 2, where it reports a failed Weibo
     * bind. OK results act by request code: they reload the user, bind Weibo, hand QQ data to
     * qqListener, or reload certification.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 2) {
                view?.showToast("绑定失败")
            }
            return
        }
        when (requestCode) {
            // 绑定手机号
            40113 -> {
                loadUserInfo()
            }
            40114 -> {
                loadUserInfo()
            }
            // 绑定微博
            2 -> if (data != null) {
                // The Weibo activity's openid and opentoken extras become the social uid and
                // access token passed to bindSocialAccount.
                val openId = data.getStringExtra("openid")
                val openToken = data.getStringExtra("opentoken")
                val platform = LoginType.WEIBO.value
                bindSocialAccount(platform, openId!!, openToken!!)
            } else {
                view?.showToast(R.string.social_login_failed)
            }
            // 绑定QQ
            11101 -> Tencent.onActivityResultData(requestCode, resultCode, data, qqListener)
            // 实名认证
            4 -> loadCertification()
        }
    }




    /**
     * Gives the RefreshPhoneNumberEvent subscription an error handler that does nothing, so an
     * error ends that subscription without further handling.
     */
    private open class IgnoreErrorConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            // Ignore
        }
    }
}
