/*
 * Backs the main settings screen. initView tracks the user id, shows version state from
 * preferences, fetches the feedback unread count, and re-runs the version check each time an
 * UpdateInfo is posted on RxBus. Version state lives in preferences: fetchUpdateInfo stores
 * minVersion, targetVersion and showBadgeVersion, and checkAppVersion compares them with 300104 to
 * pick the badge and whether checking is enabled. Logout goes through a confirmation dialog, is
 * refused during a call, and clears the account whether the request succeeds or fails. Feedback
 * needs CAMERA; the permission request uses code 2310, and onPermissionResult routes it back into
 * openFeedback.
 */
package app.setting.presenter

import android.content.Intent
import android.content.DialogInterface
import app.call.common.CallState
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.download.PermissionUtils
import app.download.PreferenceStore
import app.download.TimeFormatter
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.sign.RequestParams
import account.login.auth.AccountManager
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback
import me.obvenia.obvenia.setting.activity.AboutUsActivity
import me.obvenia.obvenia.setting.activity.AccountInfoActivity
import me.obvenia.obvenia.setting.activity.CallSettingActivity
import me.obvenia.obvenia.setting.activity.MessageSettingActivity
import me.obvenia.obvenia.setting.activity.SettingActivity
import me.obvenia.obvenia.setting.activity.UpdateAppActivity
import me.zennerel.model.data.setting.UpdateInfo
import me.zennerel.model.event.FeedbackReadEvent
import me.zennerel.model.event.VersionEvent
import me.zennerel.user.account.activity.SwitchAccountActivity
import org.json.JSONException
import org.json.JSONObject
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

class SettingPresenter(activity: SettingActivity) : BasePresenter<SettingActivity>(activity) {
    /**
     * Stays 0 until observeUserId emits; it is sent as "userid" in the feedback extra info.
     */
    var userId: Int = 0

    /**
     * Example: targetVersion 300200 and showBadgeVersion 300104 show the badge, the text "300200"
     * and an enabled check. Once fetchUpdateInfo has stored showBadgeVersion as 300200, the badge
     * no longer appears. A stored target of 0 takes the else branch.
     */
    fun checkAppVersion() {
        val targetVersion = PreferenceStore.getInt(view, "targetVersion", 0)
        view?.apply {
            showVersionName("")
            if (300104 < targetVersion) {
                val showVersion = PreferenceStore.getInt(view, "showBadgeVersion", 0)
                if (showVersion < targetVersion) {
                    showNewVersion()
                }
                showVersionInfo("${targetVersion}")
                enableCheckVersion()
            } else {
                showVersionInfo("已是最新版本")
                disableCheckVersion()
            }
        }
    }

    /**
     * View updates are posted through runOnUiThread, so they run on the UI thread whichever thread
     * delivers the callback. A count of 0 or less hides the badge.
     */
    fun loadFeedbackUnreadCount() {
        FeedbackAPI.getFeedbackUnreadCount(object : IUnreadCountCallback {
            override fun onSuccess(count: Int) {
                Timber.i("get feedback unread success : %d", count)
                if (count > 0) {
                    view?.runOnUiThread {
                        view?.showFeedbackUnread(count)
                    }
                } else {
                    view?.runOnUiThread {
                        view?.hideFeedbackUnread()
                    }
                }
            }

            // A failed query also hides the badge rather than leaving an old count.
            override fun onError(i: Int, s: String) {
                Timber.e("get feedback unread error : %d", i)
                view?.runOnUiThread {
                    view?.hideFeedbackUnread()
                }
            }
        })
    }

    fun fetchUpdateInfo() {
        ApiManager.apiService.getVersionInfo()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<UpdateInfo> {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onError(e: Throwable) {
                        view?.showToast("获取版本信息失败")
                    }

                    override fun onComplete() {
                    }

                    // Storing showBadgeVersion equal to targetVersion marks the badge as seen, so
                    // the next checkAppVersion will not show it again.
                    override fun onNext(updateInfo: UpdateInfo) {
                        PreferenceStore.putInt(view, "minVersion", updateInfo.minVersion)
                        PreferenceStore.putInt(view, "targetVersion", updateInfo.targetVersion)
                        PreferenceStore.putInt(view, "showBadgeVersion", updateInfo.targetVersion)
                        view?.hideNewVersion()
                        // The same 300104 threshold as checkAppVersion decides whether the update
                        // screen opens or a toast says the app is current.
                        if (300104 < updateInfo.targetVersion) {
                            val intent = Intent(view, UpdateAppActivity::class.java)
                            intent.putExtra("updateInfo", updateInfo)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)    // 关闭activity切换动画
                            view?.startActivity(intent)
                        } else {
                            view?.showToast("你已经是最新版本了")
                        }
                    }
                })
    }

    /**
     * Posts switch=false. Both onNext and onError clear the account and close the screen, so the
     * local logout happens even when the server call fails.
     */
    fun logout() {
        val body = RequestParams.create().run {
            put("switch", false)
            buildBody()
        }
        ApiManager.apiService.logout(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<JSONObject> {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onComplete() {
                    }

                    override fun onError(e: Throwable) {
                        view?.dismissLoading()
                        AccountManager.clearAccount()
                        view?.finish()
                    }

                    override fun onNext(json: JSONObject) {
                        view?.dismissLoading()
                        AccountManager.clearAccount()
                        view?.finish()
                    }
                })
    }

    fun showLogoutDialog() {
        // Checked before the dialog is built, so during a call no dialog appears at all.
        if (CallState.isInCall()) {
            view?.showToast("正在通话中，不可退出登录")
            return
        }
        view?.apply {
            // alert dialog builder
            AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("退出后你将无法收到别人的信息，别人也无法找到你，是否继续")
                    .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // Only the positive button logs out; the negative button has a null
                            // listener and just closes the dialog.
                            logout()
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create()
                    .show()
        }
    }

    fun initView() {
        observeUserId {
            userId = it
        }
        checkAppVersion()
        loadFeedbackUnreadCount()
        // Added to disposables so it is disposed together with the other subscriptions; it is
        // subscribed before VersionEvent is posted, so an UpdateInfo posted after the event can
        // still reach it.
        disposables.add(RxBus.getDefault().toObservable(UpdateInfo::class.java)
                .observeOn(SchedulerProvider.mainThread())
                .subscribe { checkAppVersion() })
        RxBus.getDefault().post(VersionEvent())
    }

    fun openAboutUs() {
        val intent = Intent(view, AboutUsActivity::class.java)
        view?.startActivity(intent)
    }

    fun openAccountInfo() {
        val intent = Intent(view, AccountInfoActivity::class.java)
        view?.startActivity(intent)
    }

    fun openCallSettings() {
        val intent = Intent(view, CallSettingActivity::class.java)
        view?.startActivity(intent)
    }

    fun openFeedback() {
        // Without CAMERA it requests the permission and returns. Once the result comes back with
        // code 2310, onPermissionResult calls this method again, which repeats the check.
        if (!PermissionUtils.checkPermissions(view, android.Manifest.permission.CAMERA)) {
            view?.let {
                // permission request, answered through onPermissionResult
                ActivityCompat.requestPermissions(it, arrayOf(android.Manifest.permission.CAMERA), 2310)
            }
            return
        }

        val extInfo = JSONObject()
        // A JSONException is only printed; the feedback screen still opens with whatever fields
        // were put.
        try {
            extInfo.put("userid", userId)
            extInfo.put("loginTime", TimeFormatter.currentTime())
            extInfo.put("visitPath", "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        FeedbackAPI.setAppExtInfo(extInfo)
        FeedbackAPI.openFeedbackActivity()
        // Opening feedback counts as reading it: the event is posted and the local badge is hidden
        // without querying the count again.
        RxBus.getDefault().post(FeedbackReadEvent())
        view?.hideFeedbackUnread()
    }

    fun openMessageSettings() {
        val intent = Intent(view, MessageSettingActivity::class.java)
        view?.startActivity(intent)
    }

    fun openSwitchAccount() {
        val intent = Intent(view, SwitchAccountActivity::class.java)
        view?.startActivity(intent)
    }

    /**
     * Only request code 2310 is handled; other codes are ignored.
     */
    override fun onPermissionResult(requestCode: Int) {
        when (requestCode) {
            2310 -> {
                openFeedback()
            }
        }
    }
}
