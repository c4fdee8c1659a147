/*
 * Runs the set-password and reset-password screen. It reads the phone number, verification code
 * and flags from the launching intent, then sends one of three password requests, each with the
 * password passed through FileNames.encodePassword. Each reply is handled on the main thread. The
 * register and reset requests first receive a token, put it in UserSession and the authToken
 * field, and then fetch the profile with getOauthMe. If AppState.inBackground is true when that
 * succeeds, switchAccount logs out the current session before the flow continues. readIntentExtras
 * has to run before any request, or empty strings are sent.
 */
package account.login.phone

import android.app.Activity
import android.content.Intent
import android.os.Build
import app.util.orDefault
import app.imageurl.BasePresenter
import app.call.common.AppConfig
import app.call.common.AppState
import app.call.common.UserSession
import app.cache.user.AccountCache
import app.cache.user.UserDao
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.net.callback.ApiCallback
import app.network.NetworkUtils
import app.call.common.router.AppRouter
import app.rx.SchedulerProvider
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import app.timer.CountdownTimer
import app.download.FileNames
import app.download.PreferenceStore
import account.login.auth.AccountManager
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import me.zennerel.core.device.DeviceHelper
import me.zennerel.model.data.user.AuthToken
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError
import me.zennerel.user.account.activity.CompleteUserProfileActivity
import me.zennerel.user.account.activity.SetPasswordActivity
import org.json.JSONObject
import java.util.Locale

class SetPasswordPresenter(activity: SetPasswordActivity) : BasePresenter<SetPasswordActivity>(activity) {

    /**
     * Filled inside the register and reset chains when the token reply arrives;
     * proceedToCompleteProfile and finishResetPassword read it later to rebuild and store the
     * session token.
     */
    private var authToken: AuthToken? = null
    /**
     * phoneNumber, verifyCode, whatIntent and unbind keep these defaults until readIntentExtras
     * finds an intent; whatIntent stays -1 when the extra is absent.
     */
    private var phoneNumber = ""
    private var verifyCode = ""
    private var whatIntent = -1
    private var unbind = false

    // Client description sent along with the user info request
    fun buildPlatformInfo(): String {
        // Builds semicolon-separated key=value pairs with no trailing separator after isp, e.g.
        // "platform=1;appVersion=…;…;isp=…".
        val builder = StringBuilder()
        builder.append("platform=").append(1).append(";")
        builder.append("appVersion=").append(AppConfig.versionCode).append(";")
        builder.append("osVersion=").append(android.os.Build.VERSION.SDK_INT).append(";")
        builder.append("deviceId=").append(DeviceHelper.deviceId).append(";")
        builder.append("deviceType=").append(Build.MODEL + "," + android.os.Build.VERSION.SDK_INT).append(";")
        builder.append("approach=").append(NetworkUtils.getApproach(view)).append(";")
        val latitude = PreferenceStore.get(view, "geo_lat", "")
        val longitude = PreferenceStore.get(view, "geo_lon", "")
        // Only latitude is checked, so a stored latitude "30.1" with an empty longitude still
        // yields "geo=30.1,;".
        if (latitude.isNotEmpty()) {
            val geo = String.format(Locale.getDefault(), "%s,%s", latitude, longitude)
            builder.append("geo=").append(geo).append(";")
        }
        builder.append("isp=").append(DeviceHelper.getIsp(view))
        return builder.toString()
    }

    fun getWhatIntent(): Int {
        return whatIntent
    }

    fun readIntentExtras() {
        // When the view or its intent is gone, nothing is read and the fields keep their earlier
        // values.
        val activity = view
        val intent = activity?.intent
        if (intent != null) {
            phoneNumber = intent.getStringExtra("intentPhoneNumber") ?: ""
            verifyCode = intent.getStringExtra("intentVerifyCode") ?: ""
            whatIntent = intent.getIntExtra("what_intent", -1)
            unbind = intent.getBooleanExtra("intentUnbind", false)
        }
    }

    /**
     * Calls the forgotPassword endpoint with source 2. On success the new tokens are stored under
     * the user id that is already in the session, and the activity closes with RESULT_OK.
     */
    fun setPassword(pwd: String) {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("password", FileNames.encodePassword(pwd))
        params.put("code", verifyCode)
        params.put("source", 2)
        val body = params.buildBody()
        ApiManager.apiService.forgotPassword(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<AuthToken>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onSuccess(tokenModel: AuthToken) {
                        view?.dismissLoading()
                        view?.showToast("设置密码成功")
                        // The session token is token_type, a space, then access_token, e.g.
                        // "Bearer" and "abc" give "Bearer abc".
                        UserSession.setAccessToken(tokenModel.token_type + " " + tokenModel.access_token)
                        // Runs after setAccessToken, so getAccessToken returns the new token that
                        // was just set.
                        PreferenceStore.put(AppState.getContext(), UserSession.getUserId(), "accessToken", UserSession.getAccessToken())
                        PreferenceStore.put(AppState.getContext(), UserSession.getUserId(), "refreshToken", tokenModel.refresh_token)
                        PreferenceStore.put(AppState.getContext(), UserSession.getUserId(), "isSetedPWD", true)
                        view?.setResult(Activity.RESULT_OK)
                        view?.finish()
                    }

                    override fun getErrorMessage(): String {
                        return "旧密码错误，请重新输入"
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    /**
     * Registers with the code and unbind flag, then chains straight into the profile fetch. The
     * token is set in the session inside flatMap, so it is already in place when getOauthMe is
     * built and run.
     */
    fun submitBindPassword(pwd: String) {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("password", FileNames.encodePassword(pwd))
        params.put("code", verifyCode)
        params.put("unBinded", unbind)
        val body = params.buildBody()
        ApiManager.apiService.register(body)
                .flatMap(Function<AuthToken, Observable<PWUser>> { token ->
                    UserSession.setAccessToken(token.token_type + " " + token.access_token)
                    authToken = token
                    ApiManager.apiService.getOauthMe(buildPlatformInfo(), 0)
                })
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<PWUser>() {
                    override fun onSubscribe(disposable: Disposable) {
                        view?.showLoading(true)
                        addDisposable(disposable)
                    }

                    override fun onSuccess(pwUserModel: PWUser) {
                        // A background app goes through switchAccount with completeProfile true,
                        // which logs out first and then reaches proceedToCompleteProfile.
                        if (AppState.inBackground) {
                            switchAccount(pwUserModel, pwd, true)
                        } else {
                            proceedToCompleteProfile(pwUserModel, pwd)
                        }
                    }

                    override fun getErrorMessage(): String {
                        return "获取验证码失败"
                    }

                    override fun onError(error: PwError) {
                        // Put back the token saved for the current user, replacing the one set above.
                        UserSession.setAccessToken(PreferenceStore.get(AppState.getContext(), UserSession.getUserId(), "accessToken", ""))
                        view?.dismissLoading()
                    }

                    override fun onComplete() {
                        view?.dismissLoading()
                    }
                })
        // Tracked as soon as the request is set up, whether or not it later succeeds.
        SensorsDataAPI.sharedInstance(view).track("clickPasswordNext", JSONObject())
    }

    /**
     * Switches the session to the new user id, rebuilds the token from authToken, and stores both
     * tokens and the password flag under that id. This activity is not finished here; the next
     * screen receives the encoded password.
     */
    private fun proceedToCompleteProfile(user: PWUser, password: String) {
        UserSession.setUserId(user.userId)
        UserSession.setAccessToken(authToken?.token_type + " " + authToken?.access_token)
        PreferenceStore.put(AppState.getContext(), user.userId, "accessToken", UserSession.getAccessToken())
        PreferenceStore.put(AppState.getContext(), user.userId, "refreshToken", authToken?.refresh_token)
        PreferenceStore.put(AppState.getContext(), user.userId, "isSetedPWD", true)
        val intent = Intent(view, CompleteUserProfileActivity::class.java)
        intent.putExtra("password", FileNames.encodePassword(password))
        view?.startActivity(intent)
    }

    private fun switchAccount(user: PWUser, password: String, completeProfile: Boolean) {
        // Puts back the current user's saved token, replacing the new one, so the logout with
        // switch=true is made for the account being left.
        UserSession.setAccessToken(PreferenceStore.get(AppState.getContext(), UserSession.getUserId(), "accessToken", ""))
        val params = RequestParams.create()
        params.put("switch", true)
        val body = params.buildBody()
        ApiManager.apiService.logout(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun getErrorMessage(): String {
                        return "切换帐号失败"
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(t: JSONObject) {
                        // Runs before either continuation, so AccountManager is refreshed after
                        // the logout and before the new user is set up.
                        AccountManager.refresh()
                        if (completeProfile) {
                            proceedToCompleteProfile(user, password)
                        } else {
                            finishResetPassword(user, password, true)
                        }
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    /**
     * Commits the new user to the session and local database, then branches on user.state. State 0
     * opens profile completion in a cleared new task. Any other state clears local timer data,
     * makes the user current and routes through AppRouter.
     */
    private fun finishResetPassword(user: PWUser, pwd: String, goHome: Boolean) {
        UserSession.setUserId(user.userId)
        UserSession.setAccessToken(authToken?.token_type + " " + authToken?.access_token)
        // Fire-and-forget: the activity moves on without waiting, and a failure is only printed.
        UserDao.replaceUser(user).subscribe({ }, { it.printStackTrace() })
        if (user.state == 0) {
            view?.showToast("已成功重置密码，请立即完善资料")
            val intent = Intent(view, CompleteUserProfileActivity::class.java)
            intent.putExtra("password", FileNames.encodePassword(pwd))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            view?.startActivity(intent)
            view?.finish()
        } else {
            view?.showToast("已成功重置密码，立即为你登录")
            CountdownTimer.LocalDataManager.clear()
            AccountManager.setUpCurrentUser(user)
            // goHome is true only when this is reached from switchAccount, i.e. the reset finished
            // while the app was in the background.
            AppRouter.getInstance().start(view, goHome)
            view?.finish()
        }
    }

    /**
     * Chains three steps: the reset request returns a token, getOauthMe fetches the profile, and
     * the last flatMap stores preferences, splits the mobile field and saves the account. The
     * observable from AccountCache.saveAccount is what reaches onSuccess.
     */
    fun resetPassword(pwd: String) {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("code", verifyCode)
        params.put("password", FileNames.encodePassword(pwd))
        val body = params.buildBody()
        ApiManager.apiService.resetPassword(body)
                .flatMap(Function<AuthToken, Observable<PWUser>> { token ->
                    UserSession.setAccessToken(token.token_type + " " + token.access_token)
                    authToken = token
                    ApiManager.apiService.getOauthMe(buildPlatformInfo(), 0)
                })
                .flatMap(Function<PWUser, Observable<PWUser>> { user ->
                    PreferenceStore.put(AppState.getContext(), user.userId, "isSetedPWD", user.isSetedPwd)
                    PreferenceStore.put(AppState.getContext(), user.userId, "accessToken", UserSession.getAccessToken())
                    PreferenceStore.put(AppState.getContext(), user.userId, "refreshToken", authToken?.refresh_token)
                    // A mobile without a colon is treated as a mainland number: phoneCode becomes
                    // "86" and the whole value becomes the login account.
                    if (!user.mobile?.contains(":").orDefault()) {
                        user.phoneCode = "86"
                        user.loginAccount = user.mobile
                    } else {
                        // mobile holds "<phone code>:<number>"
                        val parts = user.mobile.orDefault().split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        user.phoneCode = parts[0]
                        user.loginAccount = parts[1]
                    }
                    AccountCache.saveAccount(user)
                })
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<PWUser>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(true)
                        addDisposable(d)
                    }

                    override fun onSuccess(pwUserModel: PWUser) {
                        if (AppState.inBackground) {
                            // The background case passes completeProfile false, so after the
                            // logout finishResetPassword runs with goHome true.
                            switchAccount(pwUserModel, pwd, false)
                        } else {
                            finishResetPassword(pwUserModel, pwd, false)
                        }
                    }

                    override fun getErrorMessage(): String {
                        return "重置密码失败"
                    }

                    override fun onError(error: PwError) {
                        // Put back the token saved for the current user, replacing the one set above.
                        UserSession.setAccessToken(PreferenceStore.get(AppState.getContext(), UserSession.getUserId(), "accessToken", ""))
                        view?.dismissLoading()
                    }

                    override fun onComplete() {
                        view?.dismissLoading()
                    }
                })
    }
}
