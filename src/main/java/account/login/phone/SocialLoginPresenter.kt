/*
 * Signs a user in through Weibo, QQ, WeChat or Huawei and turns the platform's openid and token
 * into a server session. Each login method checks that the platform can be used, starts its SDK
 * flow and logs a click event. Results come back by four routes: qqListener for QQ, RxBus
 * SocialEvent for WeChat, handleActivityResult for Weibo and QQ activity results, and
 * SignInHandler for Huawei. Every successful route ends in postSocialAuth, which calls loginSns,
 * then getOauthMe, then saves the account, and stores the server token in authToken for
 * onLoginSuccess to persist. The host activity must forward its activity results to
 * handleActivityResult and call release when it is done.
 */
package account.login.phone

import android.app.Activity
import android.content.Intent
import android.os.Build
import app.imageurl.BaseActivity
import app.imageurl.BasePresenter
import app.util.orDefault
import app.call.common.AppState
import app.call.common.AppConfig
import app.call.common.ChannelUtil
import app.call.common.UserSession
import app.constants.OperationResult
import app.timer.CountdownTimer.LocalDataManager
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.call.common.router.AppRouter
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.download.PreferenceStore
import app.network.NetworkUtils
import app.cache.user.AccountCache
import app.cache.user.UserDao
import app.resources.StringResources
import account.login.auth.AccountManager
import com.bugtags.library.Bugtags
import com.huawei.android.hms.agent.HMSAgent
import com.huawei.android.hms.agent.hwid.handler.SignInHandler
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sina.weibo.sdk.WbSdk
import com.tencent.connect.UnionInfo
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Locale
import me.zennerel.common.activity.WBEntryActivity
import me.zennerel.core.device.DeviceHelper
import me.zennerel.model.data.user.AuthToken
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.event.user.SocialEvent
import me.zennerel.model.exception.PwError
import me.zennerel.user.account.activity.CompleteUserProfileActivity
import me.zennerel.user.account.activity.GetCaptchaActivity
import org.json.JSONObject

open class SocialLoginPresenter<T : BaseActivity>(view: T) : BasePresenter<T>(view) {
    /**
     * The QQ client is created once per presenter with the configured QQ app id. It also keeps the
     * openid and access token between QQ callbacks.
     */
    private val tencent: Tencent = Tencent.createInstance(AppConfig.qqAppId, weakView)
    private val wxApi: IWXAPI
    /**
     * Set in postSocialAuth's first flatMap from the loginSns response. onNext and onLoginSuccess
     * read it to store "token_type access_token" and the refresh token.
     */
    private var authToken: AuthToken? = null

    /**
     * Filled from DeviceHelper in init. It is sent with every analytics event and inside the
     * getOauthMe device string.
     */
    var deviceId: String = ""

    init {
        // The WeChat API has to be created and registered before loginWeixin can send an auth
        // request through it.
        wxApi = WXAPIFactory.createWXAPI(weakView, AppConfig.wxAppId, true)
        wxApi.registerApp(AppConfig.wxAppId)
        // WeChat auth answers arrive as SocialEvent on RxBus and are handled on the main thread.
        // The subscription sits in disposables, so release() ends it.
        val subscription = RxBus.getDefault().toObservable(SocialEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { this.handleWeixinEvent(it) }
        disposables.add(subscription)
        deviceId = DeviceHelper.deviceId
    }

    /**
     * One listener is shared by tencent.login, UnionInfo.getUnionId and
     * Tencent.onActivityResultData, so onComplete can receive either a login response or a union
     * id response. A cancel is only tracked (-101) and shows no toast.
     */
    private val qqListener = object : IUiListener {

        override fun onComplete(o: Any) {
            handleQqResult(o)
        }

        override fun onError(e: UiError) {
            weakView?.showToast(StringResources.social_auth_failed)
            trackOpenIdAuthResult("qq", false, e.errorCode, e.errorMessage)
        }

        override fun onCancel() {
            trackOpenIdAuthResult("qq", false, -101, "user cancel auth")
        }
    }

    /**
     * Huawei login is offered only when the device is a Huawei device and the build flavor is
     * "huawei" or "huawei1".
     */
    fun isHuaweiFlavor(): Boolean {
        return DeviceHelper.isHuaweiDevice() && ("huawei" == AppConfig.flavor || "huawei1" == AppConfig.flavor)
    }

    fun isQqAvailable(): Boolean {
        return tencent.isSupportSSOLogin(weakView)
    }

    fun isWeixinAvailable(): Boolean {
        return wxApi.isWXAppInstalled
    }

    fun isWeiboAvailable(): Boolean {
        return WbSdk.isWbInstall(weakView)
    }

    /**
     * Opens WBEntryActivity with action 18; its answer returns with request code 9005 through
     * handleActivityResult. On channel builds the install check is skipped, so the flow starts
     * even without the Weibo app.
     */
    fun loginWeibo() {
        if (!isWeiboAvailable() && !ChannelUtil.isChannelAvailable()) {
            weakView?.showToast(StringResources.toast_weibo_not_installed)
            return
        }
        val intent = Intent(weakView, WBEntryActivity::class.java)
        intent.putExtra("action", 18)
        weakView?.startActivityForResult(intent, 9005)
        trackClickAuth("weibo")
    }

    /**
     * The install check is skipped on channel builds, as for Weibo. The login answer reaches
     * qqListener, either directly or through handleActivityResult.
     */
    fun loginQq() {
        if (!isQqAvailable() && !ChannelUtil.isChannelAvailable()) {
            weakView?.showToast(StringResources.toast_qq_not_installed)
            return
        }
        tencent.login(weakView, "all", qqListener)
        trackClickAuth("qq")
    }

    /**
     * WeChat has no channel bypass, so the app must be installed. The current time in millis is
     * sent as the request state, and the answer arrives later as a SocialEvent.
     */
    fun loginWeixin() {
        if (!isWeixinAvailable()) {
            weakView?.showToast(StringResources.toast_wechat_not_installed)
            return
        }
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = System.currentTimeMillis().toString()
        wxApi.sendReq(req)
        trackClickAuth("weixin")
    }

    fun loginHuawei() {
        if (!isHuaweiFlavor()) {
            weakView?.showToast(StringResources.toast_not_huawei_flavor)
            return
        }
        // Success needs statusCode 0 and a non-null account. An account with an empty openId is
        // tracked with its own status, and a missing account is tracked as -102.
        HMSAgent.Hwid.signIn(true, SignInHandler { statusCode, signInHuaweiId ->
            if (statusCode == 0 && signInHuaweiId != null) {
                // Null fields become "", so postSocialAuth always receives strings. A Huawei
                // sign-in sends no unionId.
                val openId = signInHuaweiId.openId ?: ""
                val token = signInHuaweiId.accessToken ?: ""
                val avatar = signInHuaweiId.photoUrl ?: ""
                val name = signInHuaweiId.displayName ?: ""
                if (openId.length > 0) {
                    trackOpenIdAuthResult("huawei", true, 0, "")
                    postSocialAuth(5, openId, token, avatar, name, "")
                } else {
                    weakView?.showToast(StringResources.social_auth_failed)
                    trackOpenIdAuthResult("huawei", false, signInHuaweiId.status, "empty data")
                }
            } else {
                weakView?.showToast(StringResources.social_auth_failed)
                trackOpenIdAuthResult("huawei", false, signInHuaweiId?.status ?: -102, "")
            }
        })
        trackClickAuth("huawei")
    }

    /**
     * Disposes the RxBus subscription and any request still in flight, then unregisters the WeChat
     * API. Open so subclasses can add their own cleanup.
     */
    open fun release() {
        dispose()
        wxApi.unregisterApp()
    }

    private fun trackClickAuth(authType: String) {
        val props = JSONObject()
        props.put("auth_type", authType)
        props.put("pw_device_id", deviceId)
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("clickOpenIdAuth", props)
    }

    /**
     * Can run twice for one QQ login. On a channel build, a login response with a token but no
     * unionid stores the openid and token on tencent, asks for the union id and returns. The union
     * id answer comes back into this method; if it has no access_token or does carry a unionid, it
     * passes the check and posts using the openid and token already stored on tencent.
     */
    private fun handleQqResult(o: Any) {
        if (o is JSONObject) {
            val expiresIn = o.optString("expires_in", "")
            val openId = o.optString("openid", "")
            val accessToken = o.optString("access_token", "")
            val unionId = o.optString("unionid", "")
            // tencent's stored token is overwritten only when both values are present, so a
            // follow-up response without them keeps the earlier login values.
            if (!(accessToken.isEmpty() || openId.isEmpty())) {
                tencent.setAccessToken(accessToken, expiresIn)
                tencent.openId = openId
            }
            // On channel builds a QQ login result without unionid triggers a union id request. It
            // uses the same qqListener, so its answer comes back into handleQqResult.
            if (ChannelUtil.isChannelAvailable() && unionId.isNullOrEmpty() && accessToken.isNotEmpty()) {
                val unionInfo = UnionInfo(weakView, tencent.qqToken)
                unionInfo.getUnionId(qqListener)
                return
            }
            // Checks the values stored on tencent rather than this response's fields, since a
            // union id answer may not repeat them.
            if (tencent.openId.isNullOrEmpty() || tencent.accessToken.isNullOrEmpty()) {
                weakView?.showToast(StringResources.social_auth_failed)
                trackOpenIdAuthResult("qq", false, -103, "empty data")
                return
            }
            trackOpenIdAuthResult("qq", true, 0, "")
            postSocialAuth(2, tencent.openId, tencent.accessToken, "", "", unionId)
        } else {
            weakView?.showToast(StringResources.social_auth_failed)
            trackOpenIdAuthResult("qq", false, -103, "empty data")
        }

    }

    /**
     * A success without a token is tracked but shows no toast. Result values other than SUCCESS,
     * FAILED and CANCEL are ignored.
     */
    private fun handleWeixinEvent(event: SocialEvent) {
        if (event.result == OperationResult.SUCCESS.value) {
            val token = event.accessToken
            if (!token.isNullOrEmpty()) {
                trackOpenIdAuthResult("weixin", true, 0, "")
                postSocialAuth(4, event.openId.orEmpty(), token, "", "", event.unionid.orEmpty())
            } else {
                trackOpenIdAuthResult("weixin", false, -103, "empty data")
            }
        } else if (event.result == OperationResult.FAILED.value) {
            weakView?.showToast(StringResources.social_auth_failed)
            trackOpenIdAuthResult("weixin", false, event.errorCode, event.errorMsg.orEmpty())
        } else if (event.result == OperationResult.CANCEL.value) {
            trackOpenIdAuthResult("weixin", false, -101, "user cancel auth")
        }
    }

    /**
     * Result codes: RESULT_OK with both extras posts with openId also used as unionId; 10 reports
     * -102 with the returned error_msg; RESULT_CANCELED is only tracked; any other code reports
     * -100 and shows a toast.
     */
    private fun handleWeiboResult(resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                val openId = data?.getStringExtra("openid")
                val accessToken = data?.getStringExtra("opentoken")
                if (openId.isNullOrEmpty() || accessToken.isNullOrEmpty()) {
                    weakView?.showToast(StringResources.social_auth_failed)
                    trackOpenIdAuthResult("weibo", false, -103, "empty data")
                } else {
                    trackOpenIdAuthResult("weibo", true, 0, "")
                    postSocialAuth(1, openId, accessToken, "", "", openId)
                }
            }
            10 -> {
                weakView?.showToast(StringResources.social_auth_failed)
                val errorMsg = data?.getStringExtra("error_msg") ?: ""
                trackOpenIdAuthResult("weibo", false, -102, errorMsg)
            }
            Activity.RESULT_CANCELED -> {
                trackOpenIdAuthResult("weibo", false, -101, "user cancel auth")
            }
            else -> {
                weakView?.showToast(StringResources.social_auth_failed)
                trackOpenIdAuthResult("weibo", false, -100, "unknown error")
            }
        }
    }

    /**
     * Must be called from the host's activity result handling. Request codes other than 9005 and
     * 11101 are ignored.
     */
    open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            9005 -> handleWeiboResult(resultCode, data)

            // QQ activity results go to the Tencent SDK, which reports through qqListener.
            11101 -> Tencent.onActivityResultData(requestCode, resultCode, data, qqListener)
        }
    }

    private fun postSocialAuth(snsType: Int, openId: String,
                               accessToken: String, avatar: String,
                               name: String, unionId: String) {

        // Builds a "key=value;" device string for getOauthMe. For example, with geo_lat "30.1" and
        // geo_lon "120.2" it holds "geo=30.1,120.2;", and it always ends with the isp pair, which
        // has no trailing semicolon.
        val builder = StringBuilder()
        builder.append("platform=1;")
        builder.append("appVersion=" + AppConfig.versionCode + ";")
        builder.append("osVersion=" + Build.VERSION.SDK_INT + ";")
        builder.append("deviceId=" + deviceId + ";")
        builder.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
        builder.append("approach=" + NetworkUtils.getNetworkType(weakView) + ";")
        val geoLat = PreferenceStore.get(weakView, "geo_lat", "")
        val geoLon = PreferenceStore.get(weakView, "geo_lon", "")
        // Geo is sent only when a latitude is stored; the longitude is not checked.
        if (geoLat.isNotEmpty()) {
            builder.append("geo=" + String.format(Locale.getDefault(), "%s,%s", geoLat, geoLon) + ";")
        }
        builder.append("isp=" + DeviceHelper.getIsp(weakView))
        // The name is used only for analytics; snsType 3 and unknown types give "".
        val socialLoginType: String = when (snsType) {
            1 -> "weibo"
            2 -> "qq"
            4 -> "weixin"
            5 -> "huawei"
            else -> ""
        }

        val requestParam = RequestParams.create()
        requestParam.put("snsType", snsType)
        requestParam.put("openid", openId)
        requestParam.put("access_token", accessToken)
        // unionid is sent only on channel builds. Avatar and name are sent only for Huawei
        // (snsType 5), the one path that supplies them.
        if (ChannelUtil.isChannelAvailable()) {
            requestParam.put("unionid", unionId)
        }
        if (snsType == 5) {
            requestParam.put("avatar", avatar)
            requestParam.put("name", name)
        }

        // The session token is replaced with the new server token before getOauthMe, so the
        // profile request is made as the new account. The account is then saved, and the PWUser is
        // delivered on the main thread.
        ApiManager.apiService
                .loginSns(requestParam.buildBody())
                .flatMap { tempToken ->
                    UserSession.setAccessToken(tempToken.token_type + " " + tempToken.access_token)
                    this@SocialLoginPresenter.authToken = tempToken
                    ApiManager.apiService
                            .getOauthMe(builder.toString(), 1)
                }
                .flatMap { AccountCache.saveAccount(it, true) }
                .compose(SchedulerProvider.ioToMain())
                .subscribeWith(object : ApiCallback<PWUser>() {
                    // Shows loading only when the activity is still alive, and logs that the token
                    // exchange started.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        val activity = weakView
                        if (activity != null && activity.isAlive(activity)) {
                            activity.showLoading(true)
                        }
                        trackTokenRequest(socialLoginType)
                    }

                    // In the background, a login as the current user only refreshes that user's
                    // stored tokens and closes the view. A different user goes through
                    // switchAccount. In the foreground the normal success flow runs.
                    override fun onNext(userModel: PWUser) {
                        if (AppState.inBackground) {
                            if (UserSession.getUserId() == userModel.userId) {
                                PreferenceStore.put(AppState.getContext(), userModel.userId, "accessToken",
                                        "${authToken?.token_type} ${authToken?.access_token}")
                                PreferenceStore.put(AppState.getContext(), userModel.userId, "refreshToken",
                                        authToken?.refresh_token)
                                weakView?.finish()
                            } else {
                                switchAccount(userModel, socialLoginType, snsType)
                            }
                        } else {
                            onLoginSuccess(userModel, socialLoginType, snsType, false)
                        }

                    }

                    override fun errorMessage(): String {
                        return "登录或注册失败"
                    }

                    // Any failure in the chain puts back the token saved for the current user id,
                    // or "" if none is saved.
                    override fun onError(pwError: PwError) {
                        // Put back the token saved for the current user, replacing the one set
                        // after loginSns.
                        UserSession.setAccessToken(PreferenceStore.get(AppState.getContext(),
                                UserSession.getUserId(), "accessToken", ""))
                        val activity = weakView
                        if (activity != null && activity.isAlive(activity)) {
                            activity.dismissLoading()
                        }
                        // Only errors with code 200 are sent to Bugtags and the analytics event.
                        if (pwError.code == 200) {
                            Bugtags.sendException(pwError)
                            trackOpenIdToken2PwID(socialLoginType, false, false, pwError.code, pwError.message)
                        }
                    }
                })
    }

    /**
     * Puts back the current user's saved token, then calls logout with switch=true under that
     * token. On success it refreshes AccountManager and continues as a switch (isSwitch true). On
     * failure it only dismisses loading.
     */
    private fun switchAccount(userModel: PWUser, socialLoginType: String, snsType: Int) {
        UserSession.setAccessToken(PreferenceStore.get(AppState.getContext(),
                UserSession.getUserId(), "accessToken", ""))
        val requestParam = RequestParams.create()
        requestParam.put("switch", true)
        val params = requestParam.buildBody()
        ApiManager.apiService
                .logout(params)
                .compose(SchedulerProvider.ioToMain())
                .subscribeWith(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: JSONObject) {
                        AccountManager.refresh()
                        onLoginSuccess(userModel, socialLoginType, snsType, true)
                    }

                    override fun onError(pwError: PwError) {
                        weakView?.dismissLoading()
                    }

                    override fun errorMessage(): String {
                        return "切换帐号失败"
                    }

                })
    }

    /**
     * Saves the user id and tokens into the session and into per-user preferences, records the
     * login mode, clears the sign_in_number and phone_code_login keys, and asynchronously sets
     * login state 1 and replaces the cached user.
     */
    private fun onLoginSuccess(userModel: PWUser, socialLoginType: String, socialLoginMode: Int, isSwitch: Boolean) {
        UserSession.setUserId(userModel.userId)
        UserSession.setAccessToken("${authToken?.token_type} ${authToken?.access_token}")
        PreferenceStore.put(AppState.getContext(), userModel.userId, "accessToken",
                "${authToken?.token_type} ${authToken?.access_token}")
        PreferenceStore.put(AppState.getContext(), userModel.userId, "refreshToken",
                authToken?.refresh_token)

        val activity = weakView
        if (activity != null && activity.isAlive(activity)) {
            activity.dismissLoading()
        }
        PreferenceStore.put(AppState.getContext(), userModel.userId, "isSetedPWD", userModel.isSetedPwd)
        PreferenceStore.put(AppState.getContext(), "third_login", socialLoginMode)
        PreferenceStore.put(AppState.getContext(), "sign_in_number", "")
        PreferenceStore.put(AppState.getContext(), "phone_code_login", "")
        val login = AccountCache.setLoginState(userModel.userId, 1)
                .flatMap { UserDao.replaceUser(userModel) }
                .subscribe({ }, { it.printStackTrace() })
        disposables.add(login)
        // Routing: a new user (state 0) has its social profile saved, then goes to captcha with
        // intentIsFresh 1 or to profile completion. An existing user who needs a mobile goes to
        // captcha with 0, and otherwise finishLogin runs. Only finishLogin closes the view.
        if (userModel.state == 0) { //新用户
            PreferenceStore.put(AppState.getContext(), userModel.userId, "social_name", userModel.name)
            PreferenceStore.put(AppState.getContext(), userModel.userId, "social_avatar_thumbnail", userModel.avatar)
            // Only the first photo's file name is stored.
            if (userModel.photos?.size.orDefault() > 0) {
                val fileName = userModel.photos?.get(0)?.name
                PreferenceStore.put(AppState.getContext(), userModel.userId, "social_avatar_thumbnail_name", fileName)
            }
            PreferenceStore.put(AppState.getContext(), userModel.userId, "social_gender", userModel.gender)
            if (userModel.isNeedMobile) {
                val intent = Intent(weakView, GetCaptchaActivity::class.java)
                intent.putExtra("what_intent", 8)
                intent.putExtra("intentIsFresh", 1)
                weakView?.startActivity(intent)
            } else {
                trackOpenIdToken2PwID(socialLoginType, true, true, 0, "")
                val intent = Intent(weakView, CompleteUserProfileActivity::class.java)
                weakView?.startActivity(intent)
            }
        } else if (userModel.isNeedMobile) {
            val intent = Intent(weakView, GetCaptchaActivity::class.java)
            intent.putExtra("what_intent", 8)
            intent.putExtra("intentIsFresh", 0)
            weakView?.startActivity(intent)
        } else {
            trackOpenIdToken2PwID(socialLoginType, false, true, 0, "")
            finishLogin(userModel, isSwitch)
        }
    }

    /**
     * Clears LocalDataManager, sets the current user, starts the router with the switch flag, then
     * closes the view.
     */
    fun finishLogin(userModel: PWUser, isSwitch: Boolean) {
        LocalDataManager.clear()
        AccountManager.setUpCurrentUser(userModel)
        AppRouter.getInstance().start(weakView, isSwitch)
        weakView?.finish()
    }

    /**
     * Every auth result event carries the platform name, an ok flag, an error code and the device
     * id. The codes used here are -101 for cancel, -103 for empty data, -102 for a platform
     * failure and -100 for unknown.
     */
    private fun trackOpenIdAuthResult(authType: String, isOk: Boolean, errorCode: Int, errorMsg: String) {
        val props = JSONObject()
        props.put("auth_type", authType)
        props.put("is_ok", isOk)
        props.put("error_code", errorCode)
        props.put("error_msg", errorMsg)
        props.put("pw_device_id", deviceId)
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("openIdAuthResult", props)
    }

    private fun trackTokenRequest(authType: String) {
        val props = JSONObject()
        props.put("auth_type", authType)
        props.put("pw_device_id", deviceId)
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("openIdToken2PwIDFun", props)
    }

    private fun trackOpenIdToken2PwID(authType: String, isNewer: Boolean, isOk: Boolean, errorCode: Int, errorMsg: String?) {
        val props = JSONObject()
        props.put("auth_type", authType)
        props.put("is_ok", isOk)
        props.put("error_code", errorCode)
        // Messages over 1000 characters are cut to the first 1000. A null message is passed
        // through as is.
        if (!errorMsg.isNullOrEmpty() && errorMsg.length > 1000) {
            props.put("error_msg", errorMsg.substring(0, 1000))
        } else {
            props.put("error_msg", errorMsg)
        }
        props.put("is_newer", isNewer)
        props.put("pw_device_id", deviceId)
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("openIdToken2PwID", props)
    }
}
