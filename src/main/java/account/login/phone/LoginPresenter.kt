/*
 * Runs the password login screen. It restores the last signed-in number and country code from
 * preferences, switches between the default and country-code input modes, and sends the login
 * request. login() posts a password grant, puts the returned token into UserSession, fetches the
 * user with a device-info string, and saves the account. The user is then passed to switchAccount,
 * to a token refresh plus finish, or to onUserLoaded, which stores tokens under the user id and
 * routes the user onward. The fields countryCode, mode, phoneNumber and authToken2 carry state
 * between these steps, so login uses whatever initFromIntent, the picker or
 * updateCountryAndAccount last set.
 */
package account.login.phone

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import app.client.account.R
import account.login.auth.AccountManager
import app.call.common.AppConfig
import app.call.common.AppState
import app.call.common.ChannelUtil
import app.call.common.UserSession
import app.net.sign.RequestParams
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.api.ApiManager
import app.network.NetworkUtils
import app.rx.SchedulerProvider
import app.cache.user.AccountCache
import app.cache.user.UserDao
import app.download.FileNames
import app.download.CommonUtils
import app.download.PreferenceStore
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import me.zennerel.core.device.DeviceHelper
import me.zennerel.model.data.user.AuthToken
import me.zennerel.model.data.user.CountryCode
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError
import me.zennerel.user.account.activity.CompleteUserProfileActivity
import me.zennerel.user.account.activity.CountryCodeActivity
import me.zennerel.user.account.activity.GetCaptchaActivity
import me.zennerel.user.account.activity.LoginActivity
import me.zennerel.user.account.activity.LoginProblemActivity
import me.zennerel.user.account.activity.PhoneLoginActivity
import me.zennerel.user.account.activity.RegisterActivity
import okio.buffer
import okio.source
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import org.json.JSONObject

/**
 * 登录页(Presenter)
 */
class LoginPresenter(activity: LoginActivity) :
    SocialLoginPresenter<LoginActivity>(activity) {

    /**
     * Request code for the country picker. handleActivityResult matches only this code and passes
     * every other code to the superclass.
     */
    companion object {
        private const val COUNTRY_CODE_RC = 6000
    }

    // 登录跳转来源
    private var sourceFrom = 0
    /**
     * Null until loadUsers or setUsers runs, so showUsers may pass null to the view.
     */
    private var users: ArrayList<PWUser>? = null
    /**
     * Token from the most recent successful postOauthToken. It is read later in onNext and
     * onUserLoaded, when the tokens are written under the user id.
     */
    private var authToken2: AuthToken? = null
    // 手机号展示
    private val MODE_DEFAULT = 1
    // 海外手机号展示
    private val MODE_COUNTRY_CODE = 2
    /**
     * An empty value means default mode. It is set by the picker result, restoreSignInNumber and
     * updateCountryAndAccount, and cleared by switchLoginType.
     */
    private var countryCode = ""
    /**
     * Set only from the picker result and forwarded only by openRegisterOrPhoneLogin.
     */
    private var countryName = ""
    /**
     * The number joined by login() through CommonUtils.joinPhoneNumber. It is forwarded to
     * registration and saved as sign_in_number after a successful login.
     */
    private var phoneNumber = ""
    /**
     * Decides which of showOverseasLoginUi or showAppIdLoginUi is in effect, and is toggled by
     * switchLoginType.
     */
    private var mode = MODE_DEFAULT
    // 国家编码列表
    private val countryCodes = arrayListOf<CountryCode>()
    // 字母索引
    private val letters = arrayOf(
        "A", "B", "C", "D", "E", "F", "G", "H",
        "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "W", "X", "Y", "Z"
    )

    /**
     * The channel picks the target screen. what_intent 1 marks this route, while openCaptchaLogin
     * sends 2 and no phone extras.
     */
    fun openRegisterOrPhoneLogin() {
        view?.run {
            val intent = if (ChannelUtil.isPhoneLogin()) {
                Intent(this, PhoneLoginActivity::class.java)
            } else {
                Intent(this, RegisterActivity::class.java)
            }
            intent.putExtra("from", sourceFrom)
            intent.putExtra("what_intent", 1)
            intent.putExtra("intentPhoneNumber", phoneNumber)
            intent.putExtra("intentCountryName", countryName)
            startActivity(intent)
        }
    }

    fun switchLoginType() {
        // countryCode is cleared on every switch. In default mode the switch opens the country
        // picker; in country-code mode it returns to default mode.
        countryCode = ""
        when (mode) {
            MODE_DEFAULT -> {
                // mode changes to country-code mode only when the picker returns RESULT_OK in
                // handleActivityResult. If the picker is cancelled, mode stays default and
                // countryCode stays empty.
                openCountryCodePicker()
            }
            MODE_COUNTRY_CODE -> {
                mode = MODE_DEFAULT
                view?.showOverseasLoginUi()
            }
        }
    }

    /**
     * 展示登录页面
     */
    fun showLoginPage() {
        view?.resetPhoneAccountState()
    }

    /**
     * 加载用户列表
     */
    fun loadUsers() {
        // Reads the cached login list, handles it on the main thread and stores it in users for
        // showUsers.
        val disposable = AccountCache.getLoginListUsers()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<ArrayList<PWUser>> {
                override fun accept(users: ArrayList<PWUser>) {
                    this@LoginPresenter.users = users
                    // A non-empty list clears the phone field unless sourceFrom is 1. With
                    // sourceFrom 1, or an empty list, the account state is reset instead.
                    if (users.isNotEmpty() && sourceFrom != 1) {
                        view?.clearPhoneField()
                    } else {
                        view?.resetPhoneAccountState()
                    }
                }
            })
        // Tracked in disposables together with the login and logout subscriptions.
        disposables.add(disposable)
    }

    /**
     * 初始化启动数据
     */
    fun initFromIntent() {
        // Falls back to 0 when there is no view or no "from" extra. The value 1 changes the branch
        // taken here, in loadUsers and in login's onNext.
        sourceFrom = view?.intent?.getIntExtra("from", 0) ?: 0
        loadUsers()
        if (sourceFrom == 1) {
            // Only this path sets AppState.inBackground. The phone field is blanked and the saved
            // number is not restored.
            AppState.inBackground = true
            view?.setPhoneNumber("")
            view?.showOverseasLoginUi()
        } else {
            restoreSignInNumber()
        }
    }

    /**
     * 恢复上次登录的帐号
     */
    fun restoreSignInNumber() {
        // The stored value is either a bare number or "code:number". For example, "12345" keeps
        // default mode and fills 12345, "86:13800000000" keeps default mode and fills only the
        // number, and "44:7700" switches to country-code mode with countryCode "44".
        val str = PreferenceStore.get(view, "sign_in_number", "")
        if (str.isEmpty()) {
            mode = MODE_DEFAULT
            view?.showOverseasLoginUi()
        } else {
            if (!str.contains(":")) {
                mode = MODE_DEFAULT
                view?.showOverseasLoginUi()
                view?.setPhoneNumber(str)
            } else {
                if (str.startsWith("86:")) {
                    mode = MODE_DEFAULT
                    view?.showOverseasLoginUi()
                    // results[1] is the text between the first and second colon. Any further
                    // pieces are ignored.
                    val results = str.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                    view?.setPhoneNumber(results[1])
                } else {
                    mode = MODE_COUNTRY_CODE
                    val results = str.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                    countryCode = results[0]
                    view?.showAppIdLoginUi()
                    view?.setPhoneNumber(results[1])
                    // The country label may appear later, because the lookup can load the list
                    // asynchronously.
                    showCountryByCode(countryCode)
                }
            }
        }
    }

    /**
     * 显示用户列表
     */
    fun showUsers() {
        view?.showAccountList(users)
    }

    /**
     * 打开选择国家编码
     */
    fun openCountryCodePicker() {
        view?.run {
            val intent = Intent(this, CountryCodeActivity::class.java)
            // The chosen code and name come back through handleActivityResult with
            // COUNTRY_CODE_RC.
            startActivityForResult(intent, COUNTRY_CODE_RC)
        }
    }

    /**
     * 打开登录问题处理
     */
    fun openLoginProblem() {
        view?.startActivity(Intent(view, LoginProblemActivity::class.java))
    }

    /**
     * 打开验证码登录
     */
    fun openCaptchaLogin() {
        view?.run {
            val intent = if (ChannelUtil.isPhoneLogin()) {
                Intent(this, PhoneLoginActivity::class.java)
            } else {
                Intent(this, GetCaptchaActivity::class.java)
            }
            intent.putExtra("from", sourceFrom)
            intent.putExtra("what_intent", 2)
            startActivity(intent)
        }
    }

    fun login(phone: String, password: String) {
        // When offline, only a toast is shown, and no field or request is touched.
        if (!NetworkUtils.isNetworkAvailable(view)) {
            view?.showToast(R.string.err_http_req)
            return
        }
        // mPhone keeps the input exactly as typed and is saved as loginAccount. phoneNumber gets
        // the form joined with countryCode.
        val mPhone = phone
        phoneNumber = CommonUtils.joinPhoneNumber(countryCode, phone)
        var phone = phone
        // Builds a semicolon-separated key=value device description that the lambda below sends as
        // the first argument of getOauthMe.
        val builder = StringBuilder()
        builder.append("platform=1;")
        builder.append("appVersion=" + AppConfig.versionCode + ";")
        builder.append("osVersion=" + Build.VERSION.SDK_INT + ";")
        builder.append("deviceId=" + DeviceHelper.deviceId + ";")
        builder.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
        builder.append("approach=" + NetworkUtils.getNetworkType(view) + ";")
        val geoLat = PreferenceStore.get(view, "geo_lat", "")
        val geoLon = PreferenceStore.get(view, "geo_lon", "")
        // The geo entry is added only when a latitude is stored. The longitude is inserted as
        // stored, even if it is empty.
        if (geoLat.isNotEmpty()) {
            val geo = String.format(Locale.getDefault(), "%s,%s", geoLat, geoLon)
            builder.append("geo=$geo;")
        }
        builder.append("isp=" + DeviceHelper.getIsp(view))

        val params = RequestParams.create()
        params.put("grant_type", "password")
        // && binds tighter than ||, so the joined number is sent as "mobile" when the input is 11
        // characters starting with 1, or when countryCode is set and is not 86. For example,
        // "13800000000" goes as mobile, and "abc" with an empty countryCode goes raw as "userId".
        if (phone.length == 11 && phone.subSequence(0, 1) == "1"
                || (countryCode.isNotEmpty() && countryCode != "86")) {
            phone = phoneNumber
            params.put("mobile", phone)
        } else {
            params.put("userId", phone)
        }
        // The same encodePassword transform is applied to the password extra handed to
        // CompleteUserProfileActivity.
        params.put("password", FileNames.encodePassword(password))
        params.put("client_id", AppConfig.clientId)
        params.put("client_secret", AppConfig.clientSecret)

        // Three steps run in order: token request, profile fetch, then account save. The work is
        // done on the IO scheduler and the results are delivered on the main thread through
        // ioToMain.
        ApiManager.apiService.postOauthToken(params.buildBody())
                .flatMap(object : Function<AuthToken, ObservableSource<PWUser>> {
                    override fun apply(authToken: AuthToken): ObservableSource<PWUser> {
                        // The new token is set globally before the profile request is made.
                        // onError puts back the token stored for the current user id.
                        UserSession.setAccessToken(authToken.token_type + " " + authToken.access_token)
                        authToken2 = authToken
                        return ApiManager.apiService.getOauthMe(builder.toString(), 0)
                    }
                })
                .flatMap(object : Function<PWUser, ObservableSource<PWUser>> {
                    override fun apply(pwUser: PWUser): ObservableSource<PWUser> {
                        // An empty countryCode is recorded as phoneCode "86" on the saved account.
                        if (countryCode.isEmpty()) {
                            pwUser.phoneCode = "86"
                        } else {
                            pwUser.phoneCode = countryCode
                        }
                        pwUser.loginAccount = mPhone
                        return AccountCache.saveAccount(pwUser)
                    }
                })
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<PWUser>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading(true)
                    }

                    override fun onError(error: PwError) {
                        // Put back the token saved for the current user, replacing the one set above.
                        UserSession.setAccessToken(PreferenceStore.get(AppState.getContext(), UserSession.getUserId(), "accessToken", ""))
                        view?.dismissLoading()
                        view?.showLoginError(error, "帐号或密码错误，请重新输入")
                    }

                    override fun onComplete() {
                        view?.dismissLoading()
                    }

                    override fun onNext(pwUserModel: PWUser) {
                        // With sourceFrom 1, a different user id goes through switchAccount. The
                        // same user only refreshes the stored tokens and finishes the screen,
                        // skipping onUserLoaded.
                        if (sourceFrom == 1) {
                            if (UserSession.getUserId() != pwUserModel.userId) {
                                switchAccount(pwUserModel, password)
                            } else {
                                PreferenceStore.put(AppState.getContext(), pwUserModel.userId, "accessToken", authToken2?.token_type
                                        + " " + authToken2?.access_token)
                                PreferenceStore.put(AppState.getContext(), pwUserModel.userId, "refreshToken", authToken2?.refresh_token)
                                view?.finish()
                            }
                        } else {
                            onUserLoaded(pwUserModel, password, false)
                        }
                    }
                })
    }

    /**
     * 显示国家代码
     */
    fun showCountryByCode(pCode: String?) {
        // When the list is cached, the first entry whose p_code equals pCode is shown. If nothing
        // matches, nothing is shown.
        if (countryCodes.isNotEmpty()) {
            for (code in countryCodes) {
                if (code.p_code == pCode) {
                    view?.showCountryCode(code.country)
                    break
                }
            }
        } else {
            // When the cache is empty, the asset JSON is parsed on the IO scheduler before the
            // lookup runs.
            val observable = Single.create(object : SingleOnSubscribe<List<CountryCode>> {
                override fun subscribe(emitter: SingleEmitter<List<CountryCode>>) {
                    var stream: InputStream? = null
                    try {
                        val assetManager = view?.assets
                        stream = assetManager?.open("country_code.json") ?: return
                        val source = stream.source().buffer()
                        val content = source.readUtf8()
                        source.close()

                        val root = JSONObject(content)
                        val list = ArrayList<CountryCode>()
                        // Arrays are read in the order of letters, using lowercase keys. A missing
                        // key makes getJSONArray throw, and the exception reaches emitter.onError.
                        for (letter in letters) {
                            val array = root.getJSONArray(letter.toLowerCase(Locale.getDefault()))
                            val items = ArrayList<CountryCode>()
                            for (i in 0 until array.length()) {
                                val obj = array.getJSONObject(i)
                                val code = CountryCode()
                                // optString yields an empty string for absent fields, so an entry
                                // with no dialingcode never matches a non-empty pCode.
                                code.country = obj.optString("country_name_cn")
                                code.p_code = obj.optString("dialingcode")
                                code.search_key = obj.optString("search_key")
                                items.add(code)
                            }
                            list.addAll(items)
                        }
                        emitter.onSuccess(list)
                    } catch (e: Exception) {
                        emitter.onError(e)
                    } finally {
                        try {
                            stream?.close()
                        } catch (e: IOException) {
                            // intentional
                        }
                    }
                }
            })
            val disposable = observable.compose(SchedulerProvider.ioToMain())
                    .subscribe(object : Consumer<List<CountryCode>> {
                        override fun accept(countryCodes: List<CountryCode>) {
                            // Appended to the shared cache, so later calls take the synchronous
                            // branch above.
                            this@LoginPresenter.countryCodes.addAll(countryCodes)
                            for (code in this@LoginPresenter.countryCodes) {
                                if (code.p_code == pCode) {
                                    view?.showCountryCode(code.country)
                                    break
                                }
                            }
                        }
                    })
            addDisposable(disposable)
        }
    }

    /**
     * 设置用户列表
     */
    fun setUsers(p: ArrayList<PWUser>?) {
        this.users = p
    }

    /**
     * 更新国家编码和手机号码
     */
    fun updateCountryAndAccount(phone_code: String, login_account: String) {
        // Only the exact string "86" selects default mode. countryCode is stored as given even
        // when it is 86, so a later login joins it with the number.
        if ("86" != phone_code) {
            mode = MODE_COUNTRY_CODE
            view?.showAppIdLoginUi()
            showCountryByCode(phone_code)
        } else {
            mode = MODE_DEFAULT
            view?.showOverseasLoginUi()
        }
        countryCode = phone_code
        view?.setPhoneNumber(login_account)
    }

    /**
     * 切换账号登录
     */
    private fun switchAccount(user: PWUser, password: String) {
        // Restores the token stored for the current user id, then calls logout with switch=true.
        // On success the new user goes through onUserLoaded with isSwitch true. On failure the
        // loading view is only dismissed.
        UserSession.setAccessToken(PreferenceStore.get(AppState.getContext(), UserSession.getUserId(), "accessToken", ""))
        val params: RequestParams = RequestParams.create()
        params.put("switch", true)
        val requestBody = params.buildBody()
        ApiManager.apiService.logout(requestBody)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSuccess(response: JSONObject) {
                        // AccountManager.refresh runs before onUserLoaded replaces the session
                        // user id and token.
                        AccountManager.refresh()
                        onUserLoaded(user, password, true)
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun errorMessage(): String {
                        return "切换帐号失败"
                    }
                })
    }

    /**
     * 登录成功后保存凭证并跳转
     */
    @SuppressLint("CheckResult")
    private fun onUserLoaded(user: PWUser, password: String, isSwitch: Boolean) {
        // A state of -1 shows the register dialog and stores no session, tokens or preferences.
        if (user.state == -1) {
            view?.showRegisterDialog()
            return
        }

        // The session user id and token come from authToken2, which was set in the first flatMap
        // of login.
        UserSession.setUserId(user.userId)
        UserSession.setAccessToken(
            authToken2?.token_type + " " + authToken2?.access_token
        )

        // Tokens and the password flag are written under keys scoped by user id. switchAccount and
        // login's onError read the accessToken entry back.
        PreferenceStore.put(AppState.getContext(), user.userId, "accessToken", authToken2?.token_type
                + " " + authToken2?.access_token)
        PreferenceStore.put(AppState.getContext(), user.userId, "refreshToken", authToken2?.refresh_token)
        PreferenceStore.put(AppState.getContext(), user.userId, "isSetedPWD", user.isSetedPwd)

        // 三方登录状态
        PreferenceStore.put(AppState.getContext(), "third_login", -1)
        // 登录帐号
        PreferenceStore.put(AppState.getContext(), "sign_in_number", phoneNumber)

        // The login state is set to 1, and then UserSaveFunction replaces the stored user. Success
        // is ignored and errors are only printed.
        val observable = AccountCache.setLoginState(user.userId, 1).flatMap(UserSaveFunction(user))
        disposables.add(observable.subscribe(NoOpSuccessConsumer, StackTraceErrorConsumer))

        // 状态0: 补全资料
        if (user.state == 0) {
            // 是否提供手机验证码
            if (user.isNeedMobile) {
                val intent = Intent(view, GetCaptchaActivity::class.java)
                intent.putExtra("what_intent", 8)
                intent.putExtra("intentIsFresh", 1)
                view?.startActivity(intent)
            } else {
                val intent = Intent(view, CompleteUserProfileActivity::class.java)
                intent.putExtra("password", FileNames.encodePassword(password))
                view?.startActivity(intent)
            }
        } else {
            // 是否提供手机验证码
            if (user.isNeedMobile) {
                val intent = Intent(view, GetCaptchaActivity::class.java)
                intent.putExtra("what_intent", 8)
                intent.putExtra("intentIsFresh", 0)
                view?.startActivity(intent)
            } else {
                finishLogin(user, isSwitch)
            }
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == COUNTRY_CODE_RC) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // These two values are stored only when the result is OK and data is present. For
                // example, a code "44" is shown as "+44".
                countryCode = data.getStringExtra("country_code")
                countryName = data.getStringExtra("country_name")
                mode = MODE_COUNTRY_CODE
                view?.showAppIdLoginUi()
                val formatCode = String.format("+$countryCode")
                view?.showCountryCode(formatCode)
            }
        } else {
            super.handleActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * 保存用户
     */
    class UserSaveFunction(private val user: PWUser) : Function<Boolean, ObservableSource<Boolean>> {

        /**
         * Ignores the Boolean from setLoginState and returns the result of UserDao.replaceUser for
         * the captured user.
         */
        override fun apply(t: Boolean): ObservableSource<Boolean> {
            return toUserObservable(t)
        }

        private fun toUserObservable(value: Boolean): ObservableSource<Boolean> {
            return UserDao.replaceUser(user)
        }

    }

    /**
     * Success handler for the user-save chain in onUserLoaded. It drops the emitted value.
     */
    object NoOpSuccessConsumer : Consumer<Boolean> {
        override fun accept(value: Boolean) {}
    }

    /**
     * Error handler for the same chain. It only prints the stack trace, so a failed save does not
     * stop the navigation that follows.
     */
    object StackTraceErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) = e.printStackTrace()
    }

}
