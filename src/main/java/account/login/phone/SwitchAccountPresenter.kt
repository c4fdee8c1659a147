/*
 * Drives the account switcher screen: it lists the cached accounts, adds, hides and switches
 * between them, and routes to the next screen. A switch runs in stages. switchToAccount points the
 * session at the target user and fetches its profile into currentUser. switchAccount(false) then
 * puts the old user back and logs out with a switch flag, and switchUser makes currentUser the
 * session, caches it and opens captcha, profile or home. Deleting the active account reuses
 * switchAccount(true), which clears the account instead, and the stages share originalUserId,
 * originalAccessToken and currentUser.
 */
package account.login.phone

import org.json.JSONObject
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import app.imageurl.BasePresenter
import app.call.common.AppConfig
import app.call.common.AppState
import app.call.common.CallState
import app.call.common.UserSession
import app.cache.user.AccountCache
import app.cache.user.UserDao
import app.download.PreferenceStore
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.call.common.router.AppRouter
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.timer.CountdownTimer
import app.network.NetworkUtils
import app.modules.user.R
import account.login.auth.AccountManager
import account.switcher.SwitchAccountAdapter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.core.device.DeviceHelper
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError
import me.zennerel.user.account.activity.CompleteUserProfileActivity
import me.zennerel.user.account.activity.GetCaptchaActivity
import me.zennerel.user.account.activity.LoginActivity
import me.zennerel.user.account.activity.SwitchAccountActivity
import me.zennerel.user.event.SwitchAccountTokenEvent
import java.util.Locale

/**
 * 切换账号
 */
class SwitchAccountPresenter(activity: SwitchAccountActivity) : BasePresenter<SwitchAccountActivity>(activity) {

    /**
     * Set from the profile returned in switchToAccount and read by switchUser, which falls back to
     * an empty PWUser while it is null.
     */
    var currentUser: PWUser? = null
    /**
     * Rebuilt on each loadAccounts result; addAccount does nothing while it is null.
     */
    var adapter: SwitchAccountAdapter? = null
    /**
     * Session user captured at the start of switchToAccount; switchAccount(false) and the
     * failed-switch path both restore it.
     */
    private var originalUserId = 0
    /**
     * Only the error path of switchToAccount reads this; switchAccount(false) reloads the token
     * from PreferenceStore by originalUserId instead.
     */
    private var originalAccessToken: String? = null
    /**
     * Backing list for the adapter; deleteAccount removes rows by position, so its index must
     * match this list's order.
     */
    private val accountList = ArrayList<PWUser>()

    // 传给登录页的来源标识
    private val loginFrom = 1

    /**
     * The session is captured before the live, call and network checks, so even a blocked attempt
     * overwrites the saved values. Example: with session user 5 and userId 9, the session becomes
     * 9 with 9's stored token for the two requests, and a failure returns it to 5.
     */
    fun switchToAccount(userId: Int) {
        originalUserId = UserSession.userId
        originalAccessToken = UserSession.getAccessToken()

        if (CallState.isLiveType()) {
            getView()?.showToast("正在直播中，不可切换帐号")
            return
        }
        if (CallState.inCall) {
            getView()?.showToast("正在通话中，不可切换帐号")
            return
        }
        if (!NetworkUtils.isNetworkAvailable(getView())) {
            getView()?.showToast(R.string.err_http_req)
            return
        }

        // Builds a semicolon-separated key=value string for getOauthMe, with no trailing semicolon
        // after the final isp entry.
        val sb = StringBuilder()
        sb.append("platform=1;")
        sb.append("appVersion=" + AppConfig.versionCode + ";")
        sb.append("osVersion=" + Build.VERSION.SDK_INT + ";")
        sb.append("deviceId=" + DeviceHelper.deviceId + ";")
        sb.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
        sb.append("approach=" + NetworkUtils.getApproach(getView()!!) + ";")
        val lat = PreferenceStore.getString(getView()!!, "geo_lat", "")
        val lon = PreferenceStore.getString(getView()!!, "geo_lon", "")
        // The geo pair is added only when a latitude is stored; with lat "31.2" and lon "121.5" it
        // adds "geo=31.2,121.5;".
        if (!TextUtils.isEmpty(lat)) {
            sb.append("geo=" + String.format(Locale.getDefault(), "%s,%s", lat, lon) + ";")
        }
        sb.append("isp=" + DeviceHelper.getIsp(getView()!!))

        // The token comes from the per-user store keyed by userId; a user with nothing stored gets
        // an empty string.
        UserSession.setAccessToken(PreferenceStore.getString(AppState.context, userId, "accessToken", ""))
        UserSession.setUserId(userId)
        val p = RequestParams.obtain()
        p["client_id"] = AppConfig.clientId
        val body = p.buildBody()
        // The profile request runs only after postOauthTouch emits; both run on the io scheduler,
        // with results delivered on the main thread.
        ApiManager.apiService.postOauthTouch(body)
                .flatMap { ApiManager.apiService.getOauthMe(sb.toString(), 0) }
                .subscribeOn(SchedulerProvider.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<PWUser>() {
                    override fun errorMessage(): String = "登录失败"
                    override fun onComplete() {
                        getView()?.dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Adding the disposable ties the request to the presenter; loading shown
                        // here is dismissed in onComplete or onError.
                        getDisposables()?.add(d)
                        getView()?.showLoading(true)
                    }

                    override fun onNext(pwUserModel: PWUser) {
                        currentUser = pwUserModel
                        // The switch is not finished here: switchAccount(false) first logs out
                        // with the original session, then calls switchUser for currentUser.
                        switchAccount(false)
                    }

                    override fun onError(error: PwError) {
                        getView()?.dismissLoading()
                        // Restores the values captured at the start so a failed switch leaves the
                        // previous account in the session.
                        UserSession.setUserId(originalUserId)
                        UserSession.setAccessToken(originalAccessToken ?: "")

                        when (error.code) {
                            // Errors with code 40101 add nothing to the callback's toast. Every
                            // other code also shows its message.
                            40101 -> {
                            }
                            else -> {
                                getView()?.showToast(error.msg)
                            }
                        }
                    }
                })
    }

    fun addAccount() {
        if (CallState.isLiveType()) {
            getView()?.showToast("正在直播中，不可添加帐号")
            return
        }
        if (CallState.inCall) {
            getView()?.showToast("正在通话中，不可添加帐号")
            return
        }

        // A null adapter means the list has not loaded yet, so the call is ignored.
        if (adapter == null) {
            return
        }
        // With exactly 3 rows in the adapter a toast replaces opening the login page.
        if (adapter!!.getItemCount() == 3) {
            getView()?.showToast("最多添加3个帐号")
        } else {
            openLogin()
        }
    }

    // 切换本地缓存的对象
    fun switchUser() {
        // With no fetched profile an empty PWUser is used, so its default userId and flags drive
        // every step below.
        val item = currentUser ?: PWUser()
        UserSession.setUserId(item.userId)
        // The token is read from this user's stored preferences, not taken from the server reply.
        UserSession.setAccessToken(PreferenceStore.getString(AppState.context, item.userId, "accessToken", ""))

        // 重置 isSetedPWD 的值
        PreferenceStore.putBoolean(AppState.context, item.userId, "isSetedPWD", item.isSetedPwd)

        // The cached user row is replaced first, then the account gets login state 1, and only
        // then does routing run on the main thread.
        getDisposables()?.add(UserDao.replaceUser(item)
                .flatMap { AccountCache.setLoginState(item.userId, 1) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    AppState.inBackground = true
                    // A user needing a phone number always goes to the captcha screen, with
                    // intentIsFresh 1 when state is 0 and 0 otherwise; state 0 without that need
                    // goes to profile completion; any other state finishes through completeSwitch.
                    if (item.state == 0) {
                        if (item.isNeedMobile) {
                            // 获取验证码登录
                            val intent = Intent(getView(), GetCaptchaActivity::class.java)
                            intent.putExtra("what_intent", 8)
                            intent.putExtra("intentIsFresh", 1)
                            getView()?.startActivity(intent)
                        } else {
                            // 完善用户信息
                            val intent = Intent(getView(), CompleteUserProfileActivity::class.java)
                            getView()?.startActivity(intent)
                        }
                    } else {
                        if (item.isNeedMobile) {
                            // 获取验证码登录
                            val intent = Intent(getView(), GetCaptchaActivity::class.java)
                            intent.putExtra("what_intent", 8)
                            intent.putExtra("intentIsFresh", 0)
                            getView()?.startActivity(intent)
                        } else {
                            // Only this branch finishes the switcher activity; the other branches
                            // start a screen and leave this one open.
                            completeSwitch(item, true)
                        }
                    }
                }, { throwable ->
                    getView()?.showToast("登录失败")
                }))
    }

    /**
     * Each successful load replaces the list contents, creates a new adapter bound to this
     * presenter and hands it to the view; with no view the list is still refreshed but no adapter
     * is made.
     */
    fun loadAccounts() {
        val disposable = AccountCache.getAccountListUsers()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ users ->
                    accountList.clear()
                    accountList.addAll(users)
                    val activity = getView()
                    if (activity != null) {
                        adapter = SwitchAccountAdapter(activity, this@SwitchAccountPresenter)
                        adapter?.setData(accountList)
                        getView()?.setUpView(adapter)
                    }
                }, { throwable ->
                })
        getDisposables()?.add(disposable)
    }

    fun initAccounts() {
        loadAccounts()
        // Each SwitchAccountTokenEvent posted on the bus tells the view its tokens changed, for as
        // long as the presenter's disposables live.
        getDisposables()?.add(RxBus.getDefault().toObservable(SwitchAccountTokenEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ event -> getView()?.onAccountTokenChanged()
                }))
    }

    fun openLogin() {
        val intent = Intent(getView(), LoginActivity::class.java)
        intent.putExtra("from", loginFrom)
        getView()?.startActivity(intent)
    }

    /**
     * The live and call guards apply only when deleting the signed-in account.
     */
    fun deleteAccount(userId: Int, index: Int) {
        if (userId == UserSession.userId) {
            if (CallState.isLiveType()) {
                getView()?.showToast("你要删除的帐号正在直播中，不可删除")
                return
            }
            if (CallState.inCall) {
                getView()?.showToast("你要删除的帐号正在通话中，不可删除")
                return
            }
        }

        // 隐藏当前账号
        if (userId == UserSession.userId) {
            // Deleting the current account goes through a logout; the account is hidden and
            // cleared only after that logout succeeds.
            switchAccount(true)
        } else {
            getDisposables()?.add(AccountCache.hideAccount(userId, true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                    }, { it.printStackTrace() }))
            // The row leaves the list without waiting for hideAccount; removing index 1 from [A,
            // B, C] leaves [A, C].
            accountList.removeAt(index)
            adapter?.setData(accountList)
        }
    }

    /**
     * With deleteCurrent false the original account's session is put back first, so the logout
     * runs with it in place rather than the target's.
     */
    fun switchAccount(deleteCurrent: Boolean) {
        if (!deleteCurrent) {
            UserSession.setUserId(originalUserId)
            UserSession.setAccessToken(PreferenceStore.getString(AppState.context, originalUserId, "accessToken", ""))
        }

        val p = RequestParams.obtain()
        p["switch"] = true
        val body = p.buildBody()
        ApiManager.apiService.logout(body)
                .subscribeOn(SchedulerProvider.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onError(error: PwError) {
                        getView()?.dismissLoading()
                        getView()?.showToast("切换帐号失败")
                    }

                    override fun onSubscribe(d: Disposable) {
                        getView()?.showLoading(false)
                        getDisposables()?.add(d)
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        getView()?.dismissLoading()

                        if (deleteCurrent) {
                            // UserSession.userId is still the account being deleted here, since
                            // the deleteCurrent path never changes the session.
                            getDisposables()?.add(AccountCache.hideAccount(UserSession.userId, true)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({ result ->
                                    }, { it.printStackTrace() }))
                            AccountManager.clearAccount()
                        } else {
                            // Refresh runs before switchUser, which then moves the session to
                            // currentUser.
                            AccountManager.refresh()
                            switchUser()
                        }
                    }
                })
    }

    /**
     * Clears countdown data, installs the user as current, routes home with jumpMaster and
     * finishes the switcher screen; switchUser calls it with jumpMaster true.
     */
    fun completeSwitch(user: PWUser, jumpMaster: Boolean) {
        // 清除本地缓存
        CountdownTimer.LocalDataManager.clear()
        AccountManager.setUpCurrentUser(user)
        // 跳转首页
        AppRouter.getInstance().start(getView(), jumpMaster)
        getView()?.finish()
    }
}
