/*
 * Drives the index screen's live section: builds the tabs, offers to restore a running live
 * session, routes push payloads to a lark invite dialog or a live room, and starts live creation
 * when no call is active. Followed live rooms are fetched every 120 seconds into followList, while
 * a separate 5-second timer redraws the follow display from that cached list without a network
 * call. The poll timer, the in-flight poll request and the refresh timer sit in their own fields
 * so each can be restarted or stopped alone; one-shot requests go through addDisposable instead.
 */
package app.conversation.presenter

import android.content.Intent
import app.call.common.CallBusiness
import app.call.common.CallState
import app.download.PreferenceStore
import app.imageurl.BaseActivity
import app.imageurl.BasePresenter
import app.index.fragment.IndexFragment
import app.conversation.adapter.TabFragmentAdapter
import app.lark.invite.LarkInviteManager
import app.live.core.ClientPlatform
import app.live.room.LiveRoomManager
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.rx.SchedulerProvider
import app.util.orDefault
import com.google.gson.Gson
import com.google.gson.JsonParseException
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import java.util.Random
import java.util.concurrent.TimeUnit
import me.zennerel.live.activity.LiveCreateActivity
import me.zennerel.model.data.lark.LarkPlayer
import me.zennerel.model.data.live.LiveFollowBriefList
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.live.LiveSettings
import me.zennerel.model.data.main.MainBundle
import me.zennerel.model.exception.PwError
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class LiveListPresenter(fragment: IndexFragment): BasePresenter<IndexFragment>(fragment) {
    private var pollTimer: Disposable? = null
    private var reloadTimer: Disposable? = null
    private var liveRequest: Disposable? = null
    /**
     * Latest result of liveFollowRoomsBrief; it survives cancelPolling, so the refresh timer keeps
     * showing the last list.
     */
    private var followList: LiveFollowBriefList? = null

    override fun destroy() {
        super.destroy()
        pollTimer?.dispose()
        reloadTimer?.dispose()
        liveRequest?.dispose()
    }

    /**
     * 检测正在直播
     */
    fun checkRunningLive() {
        val disposable = ApiManager.apiService
                .getLiveSettings()
                .compose(SchedulerProvider.ioToMain())
                .subscribe({ liveSettingsModel ->
                    if (liveSettingsModel.liveId.isNullOrEmpty()) {
                        return@subscribe
                    }
                    if (liveSettingsModel.platform == ClientPlatform.APP.value) {
                        if(liveSettingsModel.state < 2) {
                            view?.showRestoreDialog(liveSettingsModel.liveId.orDefault())
                        }
                    } else if (liveSettingsModel.platform == ClientPlatform.WEB.value) {
                        view?.showWebPhoneDialog(liveSettingsModel.liveId.orDefault())
                    }
                }, SilentErrorConsumer)
        addDisposable(disposable)
    }

    /**
     * 处理推送信息
     *
     */
    fun handlePushMessage() {
        view?.arguments?.getParcelable<MainBundle>("mb")?.let {
            val extra: JSONObject
            // The bundle extra holds JSON whose "pushMsg" field is itself a JSON string, so it is
            // parsed twice; either parse failure logs and returns before the arguments are
            // cleared.
            try {
                extra = JSONObject(it.extra)
            } catch (e: JSONException) {
                Timber.e(e.message)
                return
            }
            val pushJsonMsg = extra.optString("pushMsg")
            if (!pushJsonMsg.isNullOrEmpty()) {
                val jsonObject = try { JSONObject(pushJsonMsg) } catch (e: JSONException) { Timber.e(e.message); return }
                if(it.pushType == MainBundle.PUSH_TYPE_LARK_INVITE) {
                    val teamId = jsonObject.optString("teamId")
                    val title = jsonObject.optString("content")
                    try {
                        if(!teamId.isNullOrEmpty()) {
                            // The "inviter" field is read as a string and mapped to LarkPlayer by
                            // Gson; the invite dialog is added only when the activity is a
                            // BaseActivity.
                            val player = Gson().fromJson<LarkPlayer>(jsonObject.optString("inviter"), LarkPlayer::class.java)
                            val activity = view?.activity
                            (activity as? BaseActivity)?.addFragment(LarkInviteManager.showInviteDialog(teamId, title, player))
                        }
                    } catch (ex: JsonParseException) {
                        Timber.e(ex.message)
                    }
                } else if(it.pushType == MainBundle.PUSH_TYPE_LIVE) {
                    val liveId = jsonObject.optString("liveId")
                    if(!liveId.isNullOrEmpty()) {
                        // "sys_msg" is passed on as the live position of the room entry.
                        joinLive(liveId, "sys_msg")
                    }
                }
            }
            // Reached whenever both parses succeed, including an empty pushMsg or an unhandled
            // push type, so the same push is not handled twice.
            view?.arguments?.clear()
        }
    }

    fun setupView() {
        view?.let {
            // The "lark_show" preference defaults to true, giving 4 tabs; setting it false gives
            // 3.
            val tabCount = if(PreferenceStore.getBoolean(view?.context, "lark_show", true)) 4 else 3
            val adapter = TabFragmentAdapter(tabCount, it.childFragmentManager)
            view?.setUpView(adapter)
            checkRunningLive()
        }
    }

    /**
     * 更新关注直播间
     */
    fun updateFollowInfo() {
        // A null list, null lives or an empty lives list all hide the display.
        if (followList?.lives.isNullOrEmpty()) {
            view?.hideLikers()
        } else {
            // The count comes from the server's count field, not from the list size.
            val count = followList?.count ?: 0
            val size = followList?.lives?.size ?: 0
            // A random entry is picked on every call, e.g. with 3 lives nextInt(3) returns 0 to 2,
            // so each 5-second refresh can show a different owner's avatar.
            val follow: LiveFollowBriefList.LiveFollowBrief? = followList?.lives?.get(Random().nextInt(size))
            val owner = follow?.owner
            view?.showLikersOnline(count, owner?.avatar)
        }
    }

    /**
     * 每隔2分钟拉取一次在线直播间
     */
    fun startLivePolling() {
        pollTimer?.dispose()
        // A first delay of 0 fetches at once; disposing the old timer first keeps restarts from
        // stacking timers.
        pollTimer = Observable.interval(0, 120, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Dropping the previous request keeps at most one fetch in flight, so a slow
                    // response cannot overwrite a newer one.
                    liveRequest?.dispose()
                    liveRequest = ApiManager.apiService
                            .liveFollowRoomsBrief()
                            .compose(SchedulerProvider.ioToMain())
                            .subscribe({ liveFollowBriefList ->
                                followList = liveFollowBriefList
                                updateFollowInfo()
                            }, { error -> Timber.e(error) })
                })
    }

    fun startRefreshTimer() {
        reloadTimer?.dispose()
        // Only re-reads followList, so it changes the shown avatar without new data.
        reloadTimer = Observable.interval(0, 5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updateFollowInfo()
                })
    }

    /**
     * 取消直播间拉取
     */
    fun cancelPolling() {
        pollTimer?.dispose()
        liveRequest?.dispose()
    }

    fun stopRefreshTimer() {
        reloadTimer?.dispose()
    }

    /**
     * 创建直播间
     */
    fun createLive() {
        // While a call is active, creation is refused with a toast matched to the call business,
        // and no request is sent.
        if (CallState.inCall) {
            when (CallState.callBusiness) {
                CallBusiness.LIVE_OWNER -> view?.showToast("电台互动中，无法创建电台")
                CallBusiness.LIVE_GUEST -> view?.showToast("正在收听电台，无法创建电台")
                else -> {
                    view?.showToast("通话中, 无法创建电台")
                }
            }
            return
        }
        ApiManager.apiService.getLiveSettings()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveSettings>() {

                    override fun onSubscribe(d: Disposable) {
                        // The loading indicator appears at subscription and is dismissed on both
                        // success and error.
                        view?.showLoading()
                        addDisposable(d)
                    }

                    override fun onSuccess(liveOptionModel: LiveSettings) {
                        view?.dismissLoading()
                        val intent = Intent(view?.context, LiveCreateActivity::class.java)
                        // The fetched settings are passed to LiveCreateActivity under the
                        // "liveSettings" extra.
                        intent.putExtra("liveSettings", liveOptionModel)
                        view?.startActivity(intent)
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                        // Error code 40302 opens the real-name dialog; any other code shows the
                        // error message as a toast.
                        if (error.code == 40302) {
                            view?.showRealNameDialog()
                        } else {
                            view?.showToast(error.msg)
                        }
                    }

                    override fun errorMessage(): String {
                        return "创建直播失败"
                    }
                })
    }

    /**
     * 获取直播间信息后加入房间
     */
    fun joinLive(liveId: String, from: String?) {
        ApiManager.apiService.getLiveInfo(liveId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(liveInfoModel: LiveInfo) {
                        val activity = view?.activity
                        if (activity != null) {
                            // Entry happens only while the fragment still has an activity; from
                            // records where the user came from, such as "sys_msg" for a push.
                            LiveRoomManager
                                    .withLiveInfo(liveInfoModel)
                                    .withLivePosition(from)
                                    .enterRoom(activity)
                        }
                    }

                    override fun errorMessage(): String {
                        return "加入直播间失败"
                    }
                })
    }

    fun reportLiveEvent(liveId: String) {
        val disposable = ApiManager.apiService
                .deleteLive(liveId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(NoOpJsonConsumer, { error -> Timber.e(error) })
        addDisposable(disposable)
    }

    /**
     * Stateless singleton that ignores the reply.
     */
    private object NoOpJsonConsumer : Consumer<JSONObject> {

        @Throws(Exception::class)
        override fun accept(jsonObject: JSONObject) {}
    }

    /**
     * Ignores every error, so a failed settings check shows nothing.
     */
    private object SilentErrorConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {

        }
    }
}
