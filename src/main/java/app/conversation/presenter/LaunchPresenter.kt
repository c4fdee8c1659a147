/*
 * Drives the launch screen from permission prompts to the first real screen. Storage, phone and
 * location permissions are checked in that order, each requested with its own code (2305, 2306,
 * 2308), and the system's answer comes back through onRequestPermissionsResult, which resumes the
 * chain. Once the chain finishes, initAfterPermissions starts the SDKs and fires background loads
 * of domains, support contact, text lists and ads. The ad step then either shows a cached ad or
 * calls goToNextPage, which either logs a stored user back in or opens the welcome screen. The
 * permission flags and the saved "current_time" value decide when the location prompt is skipped.
 */
package app.conversation.presenter

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import app.imageurl.BasePresenter
import app.call.common.AppState
import app.call.common.UserSession
import app.network.NetworkUtils
import app.net.api.ApiManager
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.call.common.router.AppRouter
import app.rx.SchedulerProvider
import app.cache.user.AccountCache
import app.cache.user.UserDao
import app.download.PermissionUtils
import app.download.PreferenceStore
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.huawei.android.hms.agent.HMSAgent
import com.huawei.android.hms.agent.common.handler.ConnectHandler
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import me.obvenia.obvenia.ObveniaApp
import me.obvenia.obvenia.main.activity.LaunchActivity
import me.obvenia.obvenia.main.activity.WelcomeActivity
import me.zennerel.core.device.DeviceHelper
import me.zennerel.model.data.main.ADs
import me.zennerel.model.data.setting.DomainSettings
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError
import me.zennerel.user.account.activity.GetCaptchaActivity
import org.json.JSONObject
import timber.log.Timber
import androidx.core.app.ActivityCompat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Presenter bound to LaunchActivity; every step goes through the nullable view, so any call made
 * after the activity is gone does nothing.
 */
class LaunchPresenter(activity: LaunchActivity) : BasePresenter<LaunchActivity>(activity) {

    /**
     * Lets requestStoragePermissionOnce start the chain once; it is set back to true before
     * leaving for the system settings page, so the chain runs again on return.
     */
    private var needPermissionCheck: Boolean = true

    /**
     * Time of the last location check, read from "current_time"; while it is 0 the four-day skip
     * never applies and the location permission is always checked.
     */
    private var lastVisitTime: Long = 0

    private var disposable: Disposable? = null

    /**
     * 从设置页返回后重新检查权限
     */
    fun restoreFromSettings() {
        // Clearing the flag stops requestStoragePermissionOnce from starting a second chain
        // alongside this one.
        needPermissionCheck = false
        // Reloading the stored time lets checkPhonePermission skip the location prompt if it was
        // checked within the last four days.
        lastVisitTime = PreferenceStore.getLong(ObveniaApp.instance, "current_time", 0L)
        checkStoragePermission()
    }

    fun requestStoragePermissionOnce() {
        // Guards against starting the permission chain twice, because the flag is cleared before
        // the check begins.
        if (needPermissionCheck) {
            needPermissionCheck = false
            checkStoragePermission()
        }
    }

    fun startAdCountdown() {
        // After a two-second delay this moves on without an ad, on the main thread; the handle is
        // kept apart from the presenter's disposables so disposeAdTimer can cancel only this
        // timer.
        disposable = Observable.timer(2L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> {
                    goToNextPage(null)
                })
    }

    fun disposeAdTimer() {
        disposable?.dispose()
    }

    fun openAppSettings() {
        // Setting the flag again lets the next requestStoragePermissionOnce call redo the checks
        // after the user returns from settings (request code 1).
        needPermissionCheck = true
        val packageURI = Uri.parse("package:${view?.packageName}")
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
        view?.startActivityForResult(intent, 1)
    }

    private fun loadAds() {
        // Null when the view or its resources are gone; the defaults below cover that case.
        val size = view?.resources?.run { Point(displayMetrics.widthPixels, displayMetrics.heightPixels) }

        // The resolution is sent as height x width; for example, a 1080x2340 portrait screen gives
        // "2340x1080", and with no view it gives "1920x1080".
        val params = hashMapOf(
                "resolution" to "${size?.y ?: 1920}x${size?.x ?: 1080}",
                "type" to "1")
        // The fresh response is only written to the "ads" cache here; onNext ignores it, so it
        // affects the next launch, not this one.
        ApiManager.getApiService().getAds(params)
                .flatMap(Function<ADs, Observable<ADs>> { ads ->
                    PreferenceStore.putString(view, "ads", Gson().toJson(ads))
                    Observable.just(ads)
                })
                .observeOn(SchedulerProvider.mainThread())
                .subscribe(object : ResultObserver<ADs>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(ad: ADs) {

                    }

                    override fun onError(error: PwError) {
                    }
                })

        // 使用上次缓存的广告展示
        val adStr = PreferenceStore.getString(view, "ads", "")
        // The decision uses the cache from a previous launch, since the request above is still
        // running; an empty cache means there is no ad, so navigation happens at once.
        if (adStr.isEmpty()) {
            goToNextPage(null)
        } else {
            try {
                val ads = Gson().fromJson(adStr, ADs::class.java)
                // Only the first ad is looked at; a list that is null or empty, or a first ad with
                // no image, leads to navigation instead of the ad.
                val url = if (ads?.ads?.isNotEmpty() == true) ads.ads?.firstOrNull()?.image else null
                if (url.isNullOrEmpty()) {
                    goToNextPage(null)
                } else {
                    view?.showAd(ads?.ads?.firstOrNull())
                }
            } catch (e: JsonParseException) {
                // A cache that no longer parses is treated like no ad.
                goToNextPage(null)
            }
        }

    }

    /**
     * 加载域名配置
     */
    private fun loadDomainSettings() {
        // Runs on the io scheduler; success appends server lists into AppState, and failure
        // rotates to another host and calls itself again.
        ApiManager.getApiService()
                .getDomains()
                .subscribeOn(SchedulerProvider.io())
                .subscribe(object : Observer<JSONObject> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onComplete() {

                    }

                    override fun onNext(t: JSONObject) {
                        // The raw JSON is saved before parsing so onError can later rebuild the
                        // host list from it.
                        PreferenceStore.putString(ObveniaApp.instance, "backupHosts", t.toString())
                        try {
                            val domainSettings = Gson().fromJson(t.toString(), DomainSettings::class.java)
                            // Each list is appended only when present and non-empty; nothing is
                            // deduplicated, so repeated successes add entries again.
                            domainSettings.httpServers?.takeIf { it.isNotEmpty() }?.also {
                                AppState.httpHosts.addAll(domainSettings.httpServers!!)
                            }
                            domainSettings.tcpServers?.takeIf { it.isNotEmpty() }?.also {
                                AppState.tokens.addAll(domainSettings.tcpServers!!)
                            }
                            domainSettings.webBaseUrl?.takeIf { it.isNotEmpty() }?.also {
                                AppState.keys.addAll(domainSettings.webBaseUrl!!)
                            }
                            domainSettings.officialWebsiteURL?.takeIf { it.isNotEmpty() }?.also {
                                AppState.officialWebsiteURL = domainSettings.officialWebsiteURL!!
                            }
                        } catch (e: JsonParseException) {
                        }
                    }

                    override fun onError(e: Throwable) {
                        // This is the shared AppState list itself, so the fallback and removal
                        // below change global state.
                        val httpHosts = AppState.httpHosts
                        // When the list is empty, it is seeded from the last saved "backupHosts"
                        // JSON before rotating.
                        if (httpHosts.isEmpty()) {
                            val settings = PreferenceStore.getString(ObveniaApp.instance, "backupHosts", "")
                            if (settings.isNotEmpty()) {
                                try {
                                    val domainSettings = Gson().fromJson(settings, DomainSettings::class.java)
                                    domainSettings?.httpServers?.takeIf { it.isNotEmpty() }?.also {
                                        httpHosts.addAll(domainSettings.httpServers!!)
                                    }
                                } catch (e: JsonParseException) {
                                }
                            }
                        }
                        // 去掉当前不可用的域名，换用剩余域名重试
                        httpHosts.remove(ApiManager.currentHost)
                        // Example: with hosts [a, b] and a failing, a is removed and the request
                        // retries on b; if b also fails, the list becomes empty and retrying
                        // stops.
                        if (!httpHosts.isEmpty()) {
                            ApiManager.refreshHosts()
                            loadDomainSettings()
                        }
                    }
                })
    }

    /**
     * 加载客服信息
     */
    private fun loadServiceContact() {
        // Caches the raw response under "serviceContact" for later reading; failures are ignored
        // and the old cached value stays.
        ApiManager.getApiService()
                .getSysService()
                .subscribeOn(SchedulerProvider.io())
                .subscribe(object : Observer<JSONObject> {

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onComplete() {
                    }

                    override fun onNext(t: JSONObject) {
                        PreferenceStore.putString(ObveniaApp.instance, "serviceContact", t.toString())
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    /**
     * 加载文字配置: the reason lists (report, friend removal, moment diss) the screens read from
     * AppState
     */
    private fun loadTextSettings() {
        // Runs on the io scheduler; each list is replaced with a copy only when the response
        // contains it, so missing lists keep their earlier values, and errors are dropped by the
        // empty handler.
        ApiManager.getApiService().getTextSettings()
                .subscribeOn(SchedulerProvider.io())
                .subscribe({ texts ->
                    texts.report?.let { AppState.reportReasons = ArrayList(it) }
                    texts.friendDel?.let { AppState.friendDelReasons = ArrayList(it) }
                    texts.momentDiss?.let { AppState.momentDissReasons = ArrayList(it) }
                }, {})
    }

    @SuppressLint("NewApi")
    private fun initAfterPermissions() {
        // End of the permission chain; on Huawei devices it also connects the HMS agent and asks
        // for an update check once connected, and loadAds last decides where the user goes next.
        ObveniaApp.instance.initSdk()
        //初始化华为SDK
        if (DeviceHelper.isHuawei()) {
            HMSAgent.connect(view, object : ConnectHandler() {
                override fun onConnect(resultCode: Int) {
                    Timber.d("huawei connect rest : " + resultCode)
                    HMSAgent.checkUpdate(view, null)
                }
            })
        }
        loadDomainSettings()
        loadServiceContact()
        loadTextSettings()
        loadAds()
    }

    fun checkStoragePermission() {
        // Storage is first in the chain; if it is already granted, the phone check follows at
        // once, otherwise the answer arrives as code 2305.
        if (PermissionUtils.checkPermissions(view, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            checkPhonePermission()
        } else {
            view?.also {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2305)
            }
        }
    }

    fun checkPhonePermission() {
        if (PermissionUtils.checkPermissions(view, Manifest.permission.READ_PHONE_STATE)) {
            // 距上次检查定位权限不超过4天时跳过定位权限检查
            if (lastVisitTime != 0L && (System.currentTimeMillis() - lastVisitTime) / (1000 * 60 * 60 * 24) <= 4) {
                // Integer division rounds down to whole days; for example, a check 4 days and 23
                // hours ago gives 4 and skips the location prompt, while 5 days gives 5 and asks
                // again.
                initAfterPermissions()
            } else {
                checkLocationPermission()
            }
        } else {
            view?.also {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.READ_PHONE_STATE), 2306)
            }
        }
    }

    private fun checkLocationPermission() {
        // The time is saved before the result is known, so a refused prompt also counts as checked
        // for the four-day window.
        PreferenceStore.putLong(ObveniaApp.instance, "current_time", System.currentTimeMillis())
        if (PermissionUtils.checkPermissions(view, Manifest.permission.ACCESS_FINE_LOCATION)) {
            initAfterPermissions()
        } else {
            view?.also {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 2308)
            }
        }
    }

    override fun onPermissionAllowed(requestCode: Int) {
        // Only the location code leads to initialization; other codes are ignored here.
        when (requestCode) {
            2308 -> {
                initAfterPermissions()
            }
        }
    }

    override fun onPermissionGranted(requestCode: Int) {
        // onLocationPermissionResult routes here for both granted and refused-but-still-held
        // outcomes.
        when (requestCode) {
            2308 -> {
                initAfterPermissions()
            }
        }
    }

    override fun onRequestPermissionsResult(activity: Activity?, tag: String?, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Dispatches the system's answer for each chain step to its handler; codes this presenter
        // does not know are ignored.
        when (requestCode) {

            2305 -> {

                onStoragePermissionResult(grantResults)

            }
            2306 -> {

                onPhonePermissionResult(grantResults)

            }
            2308 -> {

                onLocationPermissionResult(grantResults)

            }
        }
    }

    private fun onLocationPermissionResult(grantResults: IntArray?) {
        // A null or empty result array does nothing, so the chain stops until it is started again.
        if (grantResults != null && !grantResults.isEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(2308)
            } else if (!PermissionUtils.checkPermissions(view, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // When the permission is still not held, the rationale is shown through the base
                // presenter with those two resource IDs, and initialization waits.
                showPermissionRationale(view, 2308, 2131820923, 2131820922)
            } else {
                onPermissionGranted(2308)
            }
        }

    }

    private fun onPhonePermissionResult(grantResults: IntArray?) {
        if (grantResults != null && !grantResults.isEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Same four-day rule as checkPhonePermission, so granting here follows the same
                // path as an already granted permission.
                if (lastVisitTime != 0L && (System.currentTimeMillis() - lastVisitTime) / (1000 * 60 * 60 * 24) <= 4) {
                    initAfterPermissions()
                } else {
                    checkLocationPermission()
                }
                reportPermissionResult("", 2306, true)
            } else if (!PermissionUtils.checkPermissions(view, Manifest.permission.READ_PHONE_STATE)) {
                view?.showDeviceInfoDialog()
                reportPermissionResult("", 2306, false)
            } else {
                view?.showPhonePermissionDialog()
                reportPermissionResult("", 2306, false)
            }
        } else {
            if (!PermissionUtils.checkPermissions(view, Manifest.permission.READ_PHONE_STATE)) {
                view?.showDeviceInfoDialog()
                reportPermissionResult("", 2306, false)
            } else {
                view?.showPhonePermissionDialog()
                reportPermissionResult("", 2306, false)
            }
        }
    }

    private fun onStoragePermissionResult(grantResults: IntArray?) {
        if (grantResults != null && !grantResults.isEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The phone check runs before the result is reported.
                checkPhonePermission()
                reportPermissionResult("", 2305, true)
            } else if (!PermissionUtils.checkPermissions(view, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                view?.showStorageRationaleDialog()
                reportPermissionResult("", 2305, false)
            } else {
                view?.showStoragePermissionDialog()
                reportPermissionResult("", 2305, false)
            }
        } else {
            if (!PermissionUtils.checkPermissions(view, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                view?.showStorageRationaleDialog()
                reportPermissionResult("", 2305, false)
            } else {
                view?.showStoragePermissionDialog()
                reportPermissionResult("", 2305, false)
            }
        }
    }

    /**
     * Builds a semicolon-separated key=value device string such as
     * "platform=1;appVersion=300104;osVersion=33;...;isp=X"; the geo entry is added only when a
     * latitude is stored, and the isp entry ends the string without a trailing semicolon.
     */
    private fun login(ad: ADs.AD?) {
        val getDeviceInfoStringBuilder = StringBuilder()
        getDeviceInfoStringBuilder.append("platform=1;")
        getDeviceInfoStringBuilder.append("appVersion=300104;")
        getDeviceInfoStringBuilder.append("osVersion=${Build.VERSION.SDK_INT};")
        getDeviceInfoStringBuilder.append("deviceId=${DeviceHelper.deviceId};")
        getDeviceInfoStringBuilder.append("deviceType=${Build.MODEL},${Build.VERSION.SDK_INT};")
        getDeviceInfoStringBuilder.append("approach=${NetworkUtils.getNetworkType(view)};")

        val geoLat = PreferenceStore.getString(view, "geo_lat", "")
        val geoLon = PreferenceStore.getString(view, "geo_lon", "")

        if (!TextUtils.isEmpty(geoLat)) {
            val geo = String.format(Locale.getDefault(), "%s,%s", geoLat, geoLon)
            getDeviceInfoStringBuilder.append("geo=$geo;")
        }
        getDeviceInfoStringBuilder.append("isp=${DeviceHelper.getIsp(view)}")

        val params = RequestParams.create().also {
            it["client_id"] = "YOUR_CLIENT_ID"
        }.buildBody()
        // The touch call runs first; its response is ignored by LoginFunction, which then fetches
        // the profile, after which the user is stored and marked as logged in.
        ApiManager.getApiService()
                .postOauthTouch(params)
                .flatMap(LoginFunction(getDeviceInfoStringBuilder))
                .flatMap(Function<PWUser, Observable<PWUser>> { user ->

                    PreferenceStore.putUserBoolean(ObveniaApp.instance, user.userId, "isSetedPWD", user.isSetedPwd)
                    UserSession.setUserId(user.userId)
                    user.userId.apply {
                        // The login-state write has its own subscription; its result is ignored
                        // and its error is only printed.
                        disposables.add(AccountCache.setLoginState(this, 1).subscribe(NoOpBooleanConsumer, ErrorPrintConsumer))
                    }

                    // The observable returned by saveUser becomes the user that reaches onNext.
                    UserDao.saveUser(user)
                })
                .observeOn(SchedulerProvider.mainThread())
                .subscribe(object : ResultObserver<PWUser>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(user: PWUser) {
                        // A user who needs a mobile number is sent to the captcha screen, and this
                        // activity is not finished.
                        if (user.isNeedMobile) {
                            val getCaptchaIntent = Intent(view, GetCaptchaActivity::class.java)
                            getCaptchaIntent.putExtra("what_intent", 8)
                            getCaptchaIntent.putExtra("intentIsFresh", 0)
                            view?.startActivity(getCaptchaIntent)
                        } else {
                            openAdAndFinish(ad)
                        }
                    }

                    override fun onError(error: PwError) {
                        // For error code 40101 there is no toast and no navigation; every other
                        // error shows the expiry toast and still continues to the main screen.
                        if (error.code == 40101) {
                            return
                        }
                        view?.showToast("登录信息已失效，请重新登录")
                        openAdAndFinish(ad)
                    }
                })
    }

    /**
     * Sends the device string as the first argument of the profile request.
     */
    internal class LoginFunction(private val builder: StringBuilder) : Function<JSONObject, Observable<PWUser>> {

        override fun apply(jsonObject: JSONObject): Observable<PWUser> {
            return ApiManager.getApiService().getOauthMe(builder.toString(), 0)
        }
    }

    private fun openAdAndFinish(ad: ADs.AD?) {
        // Passes the launch intent's bundle and the optional ad to the router, starts the next
        // screen, then closes the launch screen.
        val router = AppRouter.getInstance()
        router.setBundle(AppRouter.getMainBundle(view?.intent))
        router.setAd(ad)
        router.start(view, false)
        view?.finish()
    }

    fun goToNextPage(ad: ADs.AD?) {
        // A stored user goes through login, which passes the ad along; otherwise the welcome
        // screen receives the ad as the "ad" extra, but only when it is non-null.
        if (UserDao.isUserLoggedIn()) {
            login(ad)
        } else {
            val intent = Intent(view, WelcomeActivity::class.java)
            ad?.also {
                intent.putExtra("ad", it)
            }
            view?.startActivity(intent)
            view?.finish()
        }
    }

    /**
     * Used as the success consumer for the login-state write, where the Boolean result is not
     * needed.
     */
    private object NoOpBooleanConsumer : Consumer<Boolean> {
        override fun accept(aBoolean: Boolean) {
        }
    }

    private object ErrorPrintConsumer : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            // Errors from the login-state write are only printed and do not affect the login flow.
            throwable.printStackTrace()
        }
    }
}
