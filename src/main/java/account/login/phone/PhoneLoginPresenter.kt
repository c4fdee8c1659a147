/*
 * Drives the phone-number login screen: it prefills the number, checks it and requests an SMS code
 * through a captcha step, then trades the code for a token, fetches the profile and either
 * completes login or switches accounts. initFromIntent must run first, because it reads fromType
 * and builds geetestHelper and captchaHelper; later SMS calls reach those only through null-safe
 * calls. An SMS request goes sendSmsCode, then postCaptcha, then captchaHelper.showCaptcha, whose
 * GeetestCallback calls back into sendGeetestSmsCode. Login goes loginWithCaptcha, then
 * fetchUserInfo, then completeLogin, or through saveUserInfo first when fromType is 1 and the
 * returned userId differs from the session's. The authToken and formattedPhone fields carry data
 * between these asynchronous steps, and each subscription is handed to the inherited disposables
 * or addDisposable.
 */
package account.login.phone

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import app.call.account.R
import account.login.auth.AccountManager
import account.login.CaptchaSmsDialog
import account.login.GeetestListener
import app.call.common.AppConfig
import app.call.common.AppState
import app.call.common.UserSession
import app.cache.user.AccountCache
import app.cache.user.UserDao
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.network.NetworkUtils
import app.call.common.router.AppRouter
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.download.CommonUtils
import app.download.PreferenceStore
import app.download.ValidateUtils
import com.geetest.sdk.GT3GeetestUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleOnSubscribe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import me.zennerel.core.device.DeviceHelper
import me.zennerel.model.data.user.AuthToken
import me.zennerel.model.data.user.CountryCode
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.event.VersionEvent
import me.zennerel.model.exception.PwError
import me.zennerel.user.account.activity.CompleteUserProfileActivity
import me.zennerel.user.account.activity.CountryCodeActivity
import me.zennerel.user.account.activity.LoginFeedbackActivity
import me.zennerel.user.account.activity.PhoneLoginActivity
import me.zennerel.user.event.CaptchaCountdownTimeEvent
import okio.buffer
import okio.source
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.util.Locale

class PhoneLoginPresenter(activity: PhoneLoginActivity) :
    SocialLoginPresenter<PhoneLoginActivity>(activity) {

    /**
     * Created in initFromIntent only when a view exists; while null, sendSmsCode's success path
     * does nothing beyond dismissing the loading indicator.
     */
    private var captchaHelper: CaptchaSmsDialog? = null
    /**
     * Bound to the activity in initFromIntent; its dialog is dismissed after every result of
     * sendGeetestSmsCode and it is destroyed in resetCaptcha.
     */
    private var geetestHelper: GT3GeetestUtils? = null
    /**
     * Read from the "from" intent extra; the value 1 starts the screen with an empty field and
     * sends a successful login down the account-switch branch of fetchUserInfo.
     */
    private var fromType = 0
    private val typeLogin = 1
    private val typeBind = 2
    /**
     * Country entries loaded once from the asset file by selectCountryByCode; it stays empty until
     * the first load succeeds, and lookups before that trigger a load.
     */
    private val countryCodes = ArrayList<CountryCode>()
    /**
     * Set by loadUserList or setUserList and passed as is to showAccountPopup, so it can still be
     * null there.
     */
    private var userList: ArrayList<PWUser>? = null
    /**
     * Filled from the SIM after request 2311 is granted and cleared when it is denied.
     */
    private var simPhoneNumber = ""
    /**
     * Country code and number joined in loginWithCaptcha and stored under "phone_code_login" by
     * completeLogin, where autoFillPhone reads it back on a later start.
     */
    private var formattedPhone = ""
    /**
     * Looked up on the first grant of request 2311 and reused afterwards.
     */
    private var telephonyManager: TelephonyManager? = null
    /**
     * Token from the login response, kept until fetchUserInfo or completeLogin writes it into the
     * session and the per-user preferences.
     */
    private var authToken: AuthToken? = null


    /**
     * Calls the inherited dispose() and then tears down the Geetest helper; the field keeps its
     * reference, and only initFromIntent assigns a new one.
     */
    fun resetCaptcha() {
        dispose()
        geetestHelper?.destory()
    }

    fun getFromType(): Int {
        return fromType
    }

    fun hideLoading() {
        view?.clearPhoneField()
    }

    /**
     * Loads the saved phone-login accounts and handles them on the main thread. With at least one
     * account and fromType other than 1, clearPhoneNumberText runs; an empty list or fromType 1
     * runs clearPhoneField instead.
     */
    fun loadUserList() {
        val disposable = AccountCache.getPhoneLoginUsers()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { items ->
                userList = items
                if (items.size > 0 && fromType != 1) {
                    view?.clearPhoneNumberText()
                } else {
                    view?.clearPhoneField()
                }
            })
        disposables.add(disposable)
    }

    fun initFromIntent() {
        // Missing extras fall back to an empty number and zeros, which leads to the autoFillPhone
        // branch below.
        val phoneNumber = view?.intent?.getStringExtra("intentPhoneNumber") ?: ""
        val whatIntent = view?.intent?.getIntExtra("what_intent", 0) ?: 0
        fromType = view?.intent?.getIntExtra("from", 0) ?: 0
        // Order of precedence: an explicit number with "what_intent" 1 comes first. Next, fromType
        // 1 starts with an empty field and sets AppState.inBackground = true. Otherwise the
        // stored login number is restored.
        if (whatIntent == 1) {
            view?.setPhoneNumber(phoneNumber)
        } else if (fromType == 1) {
            AppState.inBackground = true
            view?.fillPhoneNumber("")
        } else {
            autoFillPhone()
        }
        // Runs after the prefill so the send button reflects whatever number was just filled in.
        view?.updateSendCodeButton()
        loadUserList()
        subscribeCaptchaEvents()
        // The Geetest helper is built before CaptchaSmsDialog because the dialog takes it; with no
        // view, neither is created.
        view?.let {
            geetestHelper = GT3GeetestUtils(it)
            geetestHelper?.let { helper ->
                captchaHelper = CaptchaSmsDialog(it, helper, disposables)
                // The callback holds this activity and presenter, so a solved captcha routes back
                // into sendGeetestSmsCode.
                captchaHelper?.setOnRequestSMSListener(GeetestCallback(it, this))
            }
        }
    }

    /**
     * Posts a VersionEvent on the bus, then subscribes to countdown events with a consumer that
     * does nothing; the subscription is kept so it is disposed together with the others.
     */
    private fun subscribeCaptchaEvents() {
        RxBus.getDefault().post(VersionEvent())
        val disposable = RxBus.getDefault().toObservable(CaptchaCountdownTimeEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(CaptchaCountdownIgnorer.NO_OP)
        addDisposable(disposable)
    }

    /**
     * Three stored forms are handled. "12345" fills the field directly; "86:12345" fills "12345"
     * and leaves the country as it is; "1:12345" sets countryCode "1", fills "12345" and then
     * looks up the country name.
     */
    private fun autoFillPhone() {
        // stored either as a plain number or as "countryCode:number"
        val code = PreferenceStore.get(view, "phone_code_login", "")
        if (!TextUtils.isEmpty(code)) {
            if (!code.contains(":")) {
                view?.fillPhoneNumber(code)
            } else if (code.startsWith("86:")) {
                // Splitting on ":" and dropping trailing empty pieces leaves the code at index 0
                // and the number at index 1.
                val defCodes = code.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                view?.fillPhoneNumber(defCodes[1])
            } else {
                val defCodes = code.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val p_code = defCodes[0]
                view?.countryCode = defCodes[0]
                view?.fillPhoneNumber(defCodes[1])
                // The lookup may first load the asset in the background, so the country name can
                // appear after the number has been filled.
                selectCountryByCode(p_code)
            }
        }
    }

    fun showUserList() {
        view?.showAccountPopup(userList)
    }

    fun openLoginFeedback() {
        view?.let {
            it.startActivity(Intent(it, LoginFeedbackActivity::class.java))
        }
    }

    /**
     * "86" is set with the fixed label "+86" without a lookup; any other code gets its name from
     * the country list. The number is filled and the send button refreshed in both cases.
     */
    fun setCountryAndAccount(phone_code: String, login_account: String) {
        if ("86" != phone_code) {
            view?.countryCode = phone_code
            selectCountryByCode(phone_code)
        } else {
            view?.countryCode = "86"
            view?.setCountryName("+86")
        }
        view?.fillPhoneNumber(login_account)
        view?.updateSendCodeButton()
    }

    /**
     * With a cached list the first entry whose p_code equals code sets the name, and no match
     * leaves the name unchanged. With an empty cache the asset is parsed through
     * SchedulerProvider.ioToMain, appended to the cache, and the same match runs in the consumer.
     */
    fun selectCountryByCode(code: String) {
        if (countryCodes.isNotEmpty()) {
            for (item in countryCodes) {
                if (item.p_code == code) {
                    view?.setCountryName(item.country)
                    break
                }
            }
        } else {
            val disposable = Single.create<List<CountryCode>>(
                SingleOnSubscribe { emitter ->
                    var stream: InputStream? = null
                    try {
                        stream = view?.assets?.open("country_code.json")
                        // No view or no asset ends the block without emitting, so the consumer
                        // never runs and the name is not set.
                        if (stream == null) {
                            return@SingleOnSubscribe
                        }
                        // okio reads the whole asset as one UTF-8 string before JSON parsing.
                        val source = stream.source().buffer()
                        val json = source.readUtf8()
                        source.close()
                        val root = JSONObject(json)
                        val items = ArrayList<CountryCode>()
                        // Entries are appended in CountryCodeActivity.SORT_KEYS order, with each
                        // key lowercased to name a JSON array. A missing array makes getJSONArray
                        // throw, which ends the Single with an error.
                        for (key in CountryCodeActivity.SORT_KEYS) {
                            val type = key.toLowerCase()
                            val array = root.getJSONArray(type)
                            val list = ArrayList<CountryCode>()
                            for (i in 0 until array.length()) {
                                val jsonObject = array.getJSONObject(i)
                                val item = CountryCode()
                                // optString yields an empty string for a missing field instead of
                                // throwing, so incomplete entries are still added.
                                item.country = jsonObject.optString("country_name_cn")
                                item.p_code = jsonObject.optString("dialingcode")
                                item.search_key = jsonObject.optString("search_key")
                                list.add(item)
                            }
                            items.addAll(list)
                        }
                        emitter.onSuccess(items)
                    } catch (e: Exception) {
                        // Any parse or read failure ends the Single with an error; the stream is
                        // closed in finally either way.
                        emitter.onError(e)
                    } finally {
                        try {
                            stream?.close()
                        } catch (e: IOException) {
                            // a failed close is ignored
                        }
                    }
                }).compose(SchedulerProvider.ioToMain())
                .subscribe(Consumer { lists ->
                    countryCodes.addAll(lists)
                    for (item in countryCodes) {
                        if (item.p_code == code) {
                            view?.setCountryName(item.country)
                            break
                        }
                    }
                })
            addDisposable(disposable)
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only request 2311 is handled here: the SIM number is cleared and "sign_in_permission" is
     * stored as false.
     */
    override fun onPermissionDenied(requestCode: Int) {
        super.onPermissionDenied(requestCode)
        if (requestCode == 2311) {
            simPhoneNumber = ""
            PreferenceStore.put(view, "sign_in_permission", false)
        }
    }


    /**
     * Handles only request 2311. The SIM number fills the field only when it starts with "+86" and
     * is 14 characters long, so "+86" plus 11 digits fills those 11 digits; other numbers are kept
     * but not shown. registerSmsObserver runs in every case.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    override fun onPermissionGranted(requestCode: Int) {
        super.onPermissionGranted(requestCode)
        if (requestCode != 2311) {
            return
        }
        if (telephonyManager == null) {
            // The safe cast leaves the manager null if the service is not a TelephonyManager, and
            // the number then falls back to an empty string.
            telephonyManager = view?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        }
        simPhoneNumber = telephonyManager?.line1Number ?: ""
        if (simPhoneNumber.startsWith("+86") && simPhoneNumber.length == 14) {
            view?.fillPhoneNumber(simPhoneNumber.substring(3))
        }
        view?.registerSmsObserver()
    }

    fun setUserList(list: ArrayList<PWUser>) {
        userList = list
    }

    /**
     * Number validation and the network check each stop early with a dialog or toast, so no
     * request is sent if either fails. The loading indicator appears in onSubscribe; on success
     * the captcha dialog opens with the same unBinded flag, which GeetestCallback later passes on.
     */
    fun sendSmsCode(countryCode: String, phoneNumber: String, unBinded: Boolean) {
        if (!ValidateUtils.isValidPhone(countryCode, phoneNumber)) {
            view?.showInvalidPhoneDialog()
            return
        }
        if (!NetworkUtils.isNetworkAvailable(view)) {
            view?.showToast(R.string.err_http_req)
            return
        }

        val builder = RequestParams.create()
        builder.put("mobile", CommonUtils.joinPhoneNumber(countryCode, phoneNumber))
        builder.put("source", 9)
        builder.put("accountType", 4)
        builder.put("unBinded", unBinded)
        val body = builder.buildBody()

        ApiManager.apiService
            .postCaptcha(body)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ResultObserver<JSONObject>() {

                override fun onSubscribe(d: Disposable) {
                    view?.showLoading(false)
                    addDisposable(d)
                }

                override fun onSuccess(result: JSONObject) {
                    view?.dismissLoading()
                    captchaHelper?.showCaptcha(unBinded)
                }

                override fun onError(error: PwError) {
                    view?.dismissLoading()
                    view?.showToast(error.msg)
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * Repeats the number and network checks, then posts the number, unBinded and the three Geetest
     * values. No loading indicator is shown here; the Geetest dialog is dismissed on both success
     * and error.
     */
    fun sendGeetestSmsCode(
        countryCode: String,
        phoneNumber: String,
        unBinded: Boolean,
        geetestChallenge: String,
        geetestValidate: String,
        geetestSeccode: String
    ) {
        if (!ValidateUtils.isValidPhone(countryCode, phoneNumber)) {
            view?.showInvalidPhoneDialog()
            return
        }
        if (!NetworkUtils.isNetworkAvailable(view)) {
            view?.showToast(R.string.err_http_req)
            return
        }

        val builder = RequestParams.create()
        builder.put("mobile", CommonUtils.joinPhoneNumber(countryCode, phoneNumber))
        builder.put("source", 9)
        builder.put("unBinded", unBinded)
        builder.put("geetest_challenge", geetestChallenge)
        builder.put("geetest_validate", geetestValidate)
        builder.put("geetest_seccode", geetestSeccode)
        val body = builder.buildBody()

        ApiManager.apiService
            .postSmsSend(body)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ResultObserver<JSONObject>() {

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(result: JSONObject) {
                    // The countdown event carries the send time in milliseconds, and the view
                    // starts a 60 000 ms countdown right after.
                    RxBus.getDefault().post(
                        CaptchaCountdownTimeEvent(
                            9,
                            System.currentTimeMillis()
                        )
                    )
                    geetestHelper?.dismissGeetestDialog()
                    view?.startCountDown(60 * 1000L)
                }

                override fun onError(error: PwError) {
                    geetestHelper?.dismissGeetestDialog()
                    view?.showToast(error.msg)
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * formattedPhone is set before the request so completeLogin can store it later. On success the
     * session token becomes token_type, a space and access_token, so "Bearer" and "abc" give
     * "Bearer abc". The loading indicator stays up until fetchUserInfo finishes.
     */
    fun loginWithCaptcha(countryCode: String, phoneNumber: String, captcha: String) {
        formattedPhone = CommonUtils.joinPhoneNumber(countryCode, phoneNumber)
        val builder = RequestParams.create()
        builder.put("grant_type", "code")
        builder.put("client_id", AppConfig.clientId)
        builder.put("client_secret", AppConfig.clientSecret)
        builder.put("mobile", CommonUtils.joinPhoneNumber(countryCode, phoneNumber))
        builder.put("code", captcha)
        val body = builder.buildBody()

        ApiManager.apiService
            .login(body)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ResultObserver<AuthToken>() {

                override fun onSubscribe(d: Disposable) {
                    view?.showLoading(false)
                    disposables.add(d)
                }

                override fun onSuccess(tokenModel: AuthToken) {
                    UserSession.setAccessToken(tokenModel.token_type + " " + tokenModel.access_token)
                    this@PhoneLoginPresenter.authToken = tokenModel
                    fetchUserInfo(countryCode, phoneNumber)
                }

                override fun onError(error: PwError) {
                    view?.dismissLoading()
                    view?.showToast(error.msg)
                }

                override fun onComplete() {
                }
            })
    }


    /**
     * Builds a semicolon-separated key=value header, adding geo only when a latitude is stored and
     * ending with isp without a trailing semicolon. The result is run through PhoneUserSaver, so
     * the account is cached before it reaches the observer.
     */
    private fun fetchUserInfo(phoneCode: String, account: String) {
        val authorization = StringBuilder()
        authorization.append("platform=1;")
        authorization.append("appVersion=" + AppConfig.versionCode + ";")
        authorization.append("osVersion=" + Build.VERSION.SDK_INT + ";")
        authorization.append("deviceId=" + DeviceHelper.getDeviceId(view) + ";")
        authorization.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
        authorization.append("approach=" + NetworkUtils.getNetworkType(view) + ";")
        val lat = PreferenceStore.get(view, "geo_lat", "")
        val lon = PreferenceStore.get(view, "geo_lon", "")
        if (!TextUtils.isEmpty(lat)) {
            authorization.append("geo=" + String.format(Locale.getDefault(), "%s,%s", lat, lon) + ";")
        }
        authorization.append("isp=" + DeviceHelper.getIsp(view))

        ApiManager.apiService
            .getOauthMe(authorization.toString(), 0)
            .flatMap(PhoneUserSaver(phoneCode, account))
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ResultObserver<PWUser>() {
                override fun onSuccess(userModel: PWUser) {
                    view?.dismissLoading()
                    // With fromType 1, a different user leads to saveUserInfo and an account
                    // switch. The same user only gets the new tokens stored under its id, and the
                    // screen closes.
                    if (fromType == 1) {
                        if (UserSession.getUserId() != userModel.userId) {
                            saveUserInfo(userModel)
                        } else {
                            PreferenceStore.put(
                                AppState.getContext(),
                                userModel.userId,
                                "accessToken",
                                this@PhoneLoginPresenter.authToken?.token_type + " " + this@PhoneLoginPresenter.authToken?.access_token
                            )
                            PreferenceStore.put(
                                AppState.getContext(),
                                userModel.userId,
                                "refreshToken",
                                this@PhoneLoginPresenter.authToken?.refresh_token
                            )
                            view?.finish()
                        }
                    } else {
                        completeLogin(userModel, false)
                    }
                }

                override fun onError(error: PwError) {
                    // Put back the token saved for the current user, replacing the one set above.
                    UserSession.setAccessToken(PreferenceStore.get(AppState.getContext(), UserSession.getUserId(), "accessToken", ""))
                    view?.dismissLoading()
                    // Error code 40101 returns without a toast, after the token has been restored.
                    // Any other code shows a fixed message.
                    if (error.code == 40101) {
                        return
                    }
                    view?.showToast("登录信息已失效，请重新登录")
                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * The current user's stored token goes back into the session before logout runs with "switch"
     * set to true. On success the account manager is refreshed and completeLogin runs with
     * fromSwitch true. On failure only the loading indicator is dismissed, and the new login is
     * not applied.
     */
    private fun saveUserInfo(user: PWUser) {
        UserSession.setAccessToken(PreferenceStore.get(AppState.getContext(), UserSession.getUserId(), "accessToken", ""))
        val builder = RequestParams.create()
        builder.put("switch", true)
        val body = builder.buildBody()
        ApiManager.apiService
            .logout(body)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<JSONObject>() {

                override fun getErrorMessage(): String {
                    return "切换帐号失败"
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(result: JSONObject) {
                    AccountManager.refresh()
                    completeLogin(user, true)
                }

                override fun onError(error: PwError) {
                    view?.dismissLoading()
                }
            })
    }

    /**
     * Writes the new user id and token into the session and stores both tokens under that id.
     * "third_login" is set to -1 and formattedPhone is saved for autoFillPhone. Login state and
     * profile are saved in the background, where errors are only printed.
     */
    private fun completeLogin(user: PWUser, fromSwitch: Boolean) {
        UserSession.setUserId(user.userId)
        UserSession.setAccessToken(authToken?.token_type + " " + authToken?.access_token)
        PreferenceStore.put(AppState.getContext(), user.userId, "accessToken", authToken?.token_type + " " + authToken?.access_token)
        PreferenceStore.put(AppState.getContext(), user.userId, "refreshToken", authToken?.refresh_token)
        PreferenceStore.put(AppState.getContext(), "third_login", -1)
        PreferenceStore.put(AppState.getContext(), "phone_code_login", formattedPhone)
        disposables.add(
            AccountCache.setLoginState(user.userId, 1)
                .flatMap(UserProfileSaver(user))
                .subscribe(SuccessIgnorer.NO_OP, ErrorLogger.ERROR_HANDLER)
        )
        // A state of 0 opens CompleteUserProfileActivity with "from" set to "phoneLogin" and
        // leaves this screen open; any other state finishes the flow.
        if (user.state == 0) {
            view?.let {
                val intent = Intent(it, CompleteUserProfileActivity::class.java)
                intent.putExtra("from", "phoneLogin")
                it.startActivity(intent)
            }
        } else {
            finishLoginFlow(fromSwitch)
        }
    }

    /**
     * Calls setUpCurrentUser with null, starts the router with the switch flag and closes this
     * screen.
     */
    private fun finishLoginFlow(fromSwitch: Boolean) {
        AccountManager.setUpCurrentUser(null)
        AppRouter.getInstance().start(view, fromSwitch)
        view?.finish()
    }

    /**
     * Reads the activity's country code and phone number when the captcha is solved, not when the
     * dialog opened, so edits made in the meantime are sent.
     */
    private class GeetestCallback internal constructor(private val activity: PhoneLoginActivity, private val presenter: PhoneLoginPresenter) : GeetestListener {
        override fun onRequestSMS(
            unBinded: Boolean,
            geetestChallenge: String,
            geetestValidate: String,
            geetestSeccode: String
        ) {
            presenter.sendGeetestSmsCode(
                activity.countryCode,
                activity.phoneNumber,
                unBinded,
                geetestChallenge,
                geetestValidate,
                geetestSeccode
            )
        }
    }

    /**
     * An empty phoneCode defaults to "86". The account is set from the login input, and the
     * cache's save observable becomes the user passed downstream.
     */
    private class PhoneUserSaver internal constructor(private val phoneCode: String, private val loginAccount: String) : Function<PWUser, Observable<PWUser>> {

        override fun apply(user: PWUser): Observable<PWUser> {
            if (TextUtils.isEmpty(phoneCode)) {
                user.phoneCode = "86"
            } else {
                user.phoneCode = phoneCode
            }
            user.loginAccount = loginAccount
            return AccountCache.saveAccount(user, true, true)
        }
    }

    /**
     * Ignores the Boolean from setLoginState and only writes the user record, so the record is
     * written after the login state.
     */
    private class UserProfileSaver internal constructor(private val user: PWUser) : Function<Boolean, Observable<Boolean>> {
        override fun apply(b: Boolean): Observable<Boolean> {
            return UserDao.replaceUser(user)
        }
    }

    /**
     * A single shared instance is used as the success consumer in completeLogin, where the result
     * has no further use.
     */
    private class SuccessIgnorer : Consumer<Boolean> {

        override fun accept(b: Boolean) {
        }

        companion object {
            val NO_OP = SuccessIgnorer()
        }
    }

    /**
     * A single shared instance; errors from the background save in completeLogin are only printed.
     */
    private class ErrorLogger : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            e.printStackTrace()
        }

        companion object {
            val ERROR_HANDLER = ErrorLogger()
        }
    }

    /**
     * A single shared instance for the countdown subscription in subscribeCaptchaEvents, which
     * ignores every event it gets.
     */
    private class CaptchaCountdownIgnorer : Consumer<CaptchaCountdownTimeEvent> {
        override fun accept(event: CaptchaCountdownTimeEvent) {

        }

        companion object {
            val NO_OP = CaptchaCountdownIgnorer()
        }
    }
}
