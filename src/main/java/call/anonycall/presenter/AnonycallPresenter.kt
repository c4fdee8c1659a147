/*
 * Drives the anonymous-call screen by passing the activity's actions to a started and bound
 * AnonycallService and pushing the service's state back into the view. Construction picks the
 * path. A new call first fetches the current user, then starts and binds the service, and the
 * connection callback runs startCall and then beginCall. A restored call binds straight away,
 * reattaches the view and redraws it through restoreView. Until onServiceConnected runs, service
 * is null, so the forwarding methods do nothing. Follow and team requests add their subscriptions
 * to disposables, which releaseService disposes before unbinding.
 */
package call.anonycall.presenter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import androidx.core.app.ActivityCompat

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMGroupAddOpt
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMGroupMemberInfo
import com.tencent.imsdk.TIMValueCallBack

import io.agora.rtc.IRtcEngineEventHandler

import io.reactivex.rxjava3.disposables.Disposable

import app.call.common.AppState
import app.download.PermissionUtils
import app.download.TimeFormatter
import app.im.ImManager
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.profile.ProfileAccessTracker
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.service.ServiceRegistry
import app.service.api.UserService
import app.util.orDefault

import call.R

import me.zennerel.call.activity.AnonycallActivity
import me.zennerel.call.service.AnonycallService
import me.zennerel.model.data.lark.LarkTeam
import me.zennerel.model.data.lark.LarkTeamMember
import me.zennerel.model.data.setting.Reason
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.event.FeedbackReadEvent

import org.json.JSONException
import org.json.JSONObject

import app.log.Logger

/**
 * isNewCall is read only during construction and inside the connection callback, where it decides
 * whether the bound service starts a fresh call or is reattached to this activity.
 */
class AnonycallPresenter(private val activity: AnonycallActivity, isNewCall: Boolean) : BaseCallPresenter<AnonycallActivity>(activity) {
    /**
     * Set by the fetchUser callback for a new call or by onRestoreState; while it is null, the
     * user-id fallbacks below give 0.
     */
    private var currentUser: PWUser? = null
    /**
     * Obtained from the LocalBinder; null before binding completes and again after a disconnect.
     */
    private var service: AnonycallService? = null
    /**
     * Guards unbinding so that unbindService runs at most once per bind; both unbind paths clear
     * it before unbinding.
     */
    private var bound = false

    init {
        // Stored in the base-class field so that binding in startAndBindService and both unbind
        // paths use the same connection object.
        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                Logger.debug("onServiceConnected")

                // The binder is cast to AnonycallService.LocalBinder; a binder of any other type
                // would throw ClassCastException here.
                this@AnonycallPresenter.service = (service as AnonycallService.LocalBinder).getService()
                bound = true
                // A new call hands the activity and the current user to the service, and startCall
                // always runs before beginCall.
                if (isNewCall) {
                    this@AnonycallPresenter.service?.startCall(activity, currentUser)
                    this@AnonycallPresenter.service?.beginCall()
                } else {
                    Logger.debug("restore view after service connected")

                    // The view is attached to the service before restoreView reads the service's
                    // state to redraw it.
                    this@AnonycallPresenter.service?.attachView(activity)
                    restoreView()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                Logger.debug("onServiceDisconnected")

                // No parameter shadows the name here, so this clears the presenter's service
                // field.
                service = null
                bound = false
            }
        }

        // For a new call, binding happens only inside the fetchUser callback, so currentUser is
        // assigned before onServiceConnected passes it to startCall.
        if (isNewCall) {
            fetchUser { userModel ->
                currentUser = userModel
                startAndBindService()
            }
        } else {
            startAndBindService()
        }
    }

    /**
     * startService lets the service outlive the binding, and bindService with BIND_AUTO_CREATE
     * then delivers the binder to the connection. Nothing is bound when connection is null.
     */
    fun startAndBindService() {
        val intent = Intent(view, AnonycallService::class.java)
        view?.startService(intent)
        val connection = connection
        if (connection != null) {
            view?.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Unbinds only while bound and then stops the service. A service that is both started and
     * bound keeps running until it is unbound and also stopped, so both steps are needed.
     */
    fun stopAndUnbindService() {
        val connection = connection
        if (connection != null && bound) {
            bound = false
            view?.unbindService(connection)
        }

        val intent = Intent(view, AnonycallService::class.java)
        view?.stopService(intent)
    }

    fun showUserProfile() {
        // Returns only when a user is loaded and its id is 0; a null user still goes on, with the
        // id falling back through orDefault.
        if (currentUser != null && currentUser?.userId == 0) return
        view?.let {
            ServiceRegistry.callService?.callUser(it, currentUser?.userId.orDefault())
        }
    }

    fun openFeedback() {
        view?.let {
            // Feedback needs both the overlay and the camera permission. A missing one starts its
            // request and leaves, so the user has to tap again after granting it.
            if (!hasOverlayPermission(view)) {
                requestOverlayPermission(view)
            } else {
                if (!PermissionUtils.checkPermissions(it, android.Manifest.permission.CAMERA)) {
                    // 2310: camera permission request
                    ActivityCompat.requestPermissions(it, arrayOf(android.Manifest.permission.CAMERA), 2310)
                    return
                }

                // A JSONException while filling the extra info is swallowed, and the partly filled
                // object is still sent.
                val json = JSONObject()
                try {
                    json.put("userid", currentUser?.userId)
                    json.put("loginTime", TimeFormatter.currentTime())
                    json.put("visitPath", "系统消息->反馈")
                } catch (e: JSONException) {
                }

                FeedbackAPI.setAppExtInfo(json)
                FeedbackAPI.openFeedbackActivity()
                RxBus.getDefault().post(FeedbackReadEvent())
            }
        }
    }

    /**
     * Commands reach the running service as an intent extra through startService rather than
     * through the binder: action 1 here and action 2 in cancelMatch.
     */
    override fun startMatch() {
        val intent = Intent(view, AnonycallService::class.java)
        intent.putExtra("action", 1)
        view?.startService(intent)
        view?.showMatching()
    }

    override fun cancelMatch() {
        val intent = Intent(view, AnonycallService::class.java)
        intent.putExtra("action", 2)
        view?.startService(intent)
    }

    fun endSession() {
        service?.hangUp()
    }

    fun changePartner() {
        service?.change()
    }

    fun continueMatching() {
        service?.beginCall()
    }

    fun getReasons(): ArrayList<Reason>? {
        return service?.reasonList()
    }

    fun startMatching() {
        if (!hasOverlayPermission(view)) {
            requestOverlayPermission(view)
        } else {
            // The overlay permission was checked just above, so exitCallIfAllowed goes straight to
            // dismissCall.
            exitCallIfAllowed(true, true)
            val tracker = ProfileAccessTracker.withActivity(activity)
            // With no service, `?: return` leaves after the call has been dismissed but before the
            // tracker launches.
            tracker.setTuid(service?.remoteUid ?: return)
            tracker.setGreetingSource("匹配")
            tracker.setFrom("wildcall")
            tracker.launch()
        }
    }

    fun startChat(uid: Int, isHandup: Boolean) {
        if (!hasOverlayPermission(view)) {
            requestOverlayPermission(view)
        } else {
            exitCallIfAllowed(true, true)
            view?.let {
                // isHandup selects source 1; otherwise the source is 0.
                ServiceRegistry.userService?.openUserProfileWithSource(it, uid, if (isHandup) {
                    1
                } else {
                    0
                })
            }
        }
    }

    fun toggleMute() {
        // A null service reads as not muted, so muteMic is reached but is called on null and does
        // nothing.
        if (service?.muted == true) {
            service?.unmuteMic()
        } else {
            service?.muteMic()
        }
    }

    fun switchVoiceMode() {
        // Toggles between foreground and background based on the service's current state.
        if (service?.isForeground() == true) {
            service?.enterBackground()
        } else {
            service?.enterForeground()
        }
    }

    fun refreshCallState() {
        service?.refreshState()
    }

    fun requestFriendRelation() {
        // Nothing is sent without a service or when the remote uid is 0.
        val remoteUid = service?.remoteUid ?: return
        if (remoteUid == 0) return
        val params = RequestParams.create()
        params.put("source", "匹配")
        val body = params.buildBody()
        ApiManager.apiService
            .followUser(remoteUid, body)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<RelationshipResult>() {
                override fun errorMessage(): String {
                    return "网络请求失败"
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                // The returned relationship is stored on the service and shown. FRIEND also shows
                // the friend's name and avatar, notifies ImManager and tracks dealHelloRequest.
                // FOLLOWEE shows a toast and tracks sayHello. Any other value only updates the
                // service and the view.
                override fun onSuccess(relationshipResult: RelationshipResult) {
                    service?.setRelationship(relationshipResult.relationship)
                    service?.light()
                    view?.showRelationship(relationshipResult.relationship)
                    if (relationshipResult.relationship == UserRelationship.FRIEND.value) {
                        view?.let {
                            it.showRemoteInfo(service?.friendNickname(), service?.peerAvatarUrl())
                        }
                        ImManager.onFriendAdded(remoteUid, currentUser?.userId ?: 0, currentUser?.name)
                        trackDealHello(remoteUid)
                    } else if (relationshipResult.relationship == UserRelationship.FOLLOWEE.value) {
                        view?.showToast(R.string.toast_send_focus)
                        trackSayHello(remoteUid)
                    }
                }
            })
    }

    /**
     * The team is created on the server first, and createLarkGroup then builds the IM group from
     * the returned team.
     */
    fun startChatWith() {
        ApiManager.apiService
            .createLarkTeam()
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<LarkTeam>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(t: LarkTeam) {
                    createLarkGroup(t)
                }
            })
    }

    /**
     * Disposes pending requests and unbinds without stopping the service, unlike
     * stopAndUnbindService, so the started service keeps running.
     */
    fun releaseService() {
        dispose()
        val connection = connection
        if (connection != null && bound) {
            bound = false
            view?.unbindService(connection)
        }
    }

    fun finishCall() {
        // The service is told to finish and end the call before it is unbound and stopped. Then,
        // if UserService.activities is not empty, its head is polled and finished, and the rest
        // are cleared without being finished.
        service?.prepareFinish()
        service?.endCall(true)
        stopAndUnbindService()
        if (UserService.activities.size > 0) {
            UserService.activities.poll().finish()
            UserService.activities.clear()
        }
        view?.finish()
    }

    fun restoreView() {
        val boundService = service
        if (boundService == null) {
            Logger.debug("service is null")
        } else {
            Logger.debug("restore view")

            // An idle service shows only the peer's name and idle avatar and skips updateViewInfo.
            // Otherwise the full call state is shown, and then the name, subtitle, interests and
            // foreground state are refreshed.
            if (boundService.isIdle()) {
                view?.showRemoteInfo(boundService.peerNickname(), boundService.idleAvatarUrl())
                return
            }

            view?.showCallState(boundService.peerName(),
                    boundService.peerAvatar(),
                    boundService.peerCity(),
                    boundService.peerAvatarUrl(),
                    boundService.lastActiveTime + 1L)
            updateViewInfo()
        }
    }

    fun updateViewInfo() {
        view?.let {
            it.setRemoteName(service?.remoteName)
            // With no service, the template prints null for both the age and the location; the
            // foreground state defaults to true.
            it.setSubtitle("${service?.peerAge()}岁   ${service?.peerLocation()}")
            it.showInterests(service?.interests())
            it.setForegroundState(service?.isForeground() ?: true)
        }
    }

    fun onSaveState(outState: Bundle) {
        // Only the current user is saved, because the call state stays in the service and is
        // reached again by binding.
        outState.putParcelable("selfUser", currentUser)
    }

    fun onRestoreState(savedInstanceState: Bundle) {
        currentUser = savedInstanceState.getParcelable("selfUser")
    }

    override fun onDestroy() {
        super.onDestroy()
        service?.isIdle()
    }

    fun onAudioVolume(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>) {
        // Walks the speakers in order. The loop stops at the first entry whose uid is 0 or the
        // current user's id, and showSpeaking runs once for each entry before it; for example,
        // uids [7, 9, 0] give two calls.
        for (speakerInfo in speakers) {
            if (speakerInfo.uid == 0) {
                break
            }
            if (speakerInfo.uid == currentUser?.userId) {
                break
            }

            view?.showSpeaking()
        }
    }

    fun rejectCall(reason: Int, showToast: Boolean, customReason: String) {
        service?.rejectCall(reason, showToast, customReason)
    }

    /**
     * Builds a group named Public whose id is the team id, open for anyone to join, with member
     * "5" at role 300. On success, ownership moves to the same "5". Only when that also succeeds
     * is the call finished and the team page opened.
     */
    fun createLarkGroup(team: LarkTeam) {
        val groupName = "Public"
        val cgp = TIMGroupManager.CreateGroupParam(groupName, team.teamId.orDefault())
        cgp.setGroupId(team.teamId)
        cgp.setAddOption(TIMGroupAddOpt.TIM_GROUP_ADD_ANY)
        val members = ArrayList<TIMGroupMemberInfo>()
        val owner = TIMGroupMemberInfo("5")
        owner.setRole(300)
        members.add(owner)
        cgp.setMembers(members)
        TIMGroupManager.getInstance().createGroup(cgp, object : TIMValueCallBack<String> {
            override fun onSuccess(s: String) {
                TIMGroupManager.getInstance().modifyGroupOwner(team.teamId.orDefault(), "5", object : TIMCallBack {
                    override fun onSuccess() {
                        finishCall()
                        // The team page opens with the current user as its only member, at role 1
                        // and game status 1, with auto_start set.
                        val b = Bundle()
                        b.putString("team_id", team.teamId)
                        b.putParcelable("audio_store", team.songLabel)
                        val member = LarkTeamMember()
                        member.userId = currentUser?.userId ?: 0
                        member.name = currentUser?.name.orDefault()
                        member.avatar = currentUser?.avatar
                        member.role = 1
                        member.gameStatus = 1
                        val teamMembers = ArrayList<LarkTeamMember>()
                        teamMembers.add(member)
                        b.putSerializable("members", teamMembers)
                        b.putBoolean("auto_start", true)
                        ServiceRegistry.larkService?.openLarkPage(activity, b)
                    }

                    override fun onError(code: Int, s: String?) {
                        Logger.error("lark createGroup code = $code  s = $s")
                        view?.showToast("进入失败")
                    }
                })
            }

            // Both failure paths show the same toast and leave the call running.
            override fun onError(i: Int, s: String) {
                view?.showToast("进入失败")
            }
        })
    }

    /**
     * Sends the sayHello analytics event for a follow; the fixed fields describe a greeting with
     * no text, duration or recognition.
     */
    fun trackSayHello(userId: Int) {
        val prop = JSONObject()
        prop.put("clickee_id", userId)
        prop.put("source", "wildcall")
        prop.put("position_order_num", -1)
        prop.put("greeting_type", "62b")
        prop.put("greeting_text", "")
        prop.put("is_default_greeting", false)
        prop.put("greeting_duration", 0)
        prop.put("has_recognition", false)
        prop.put("recognition_type", "")
        prop.put("recognition_text", "")

        SensorsDataAPI.sharedInstance(AppState.context).track("sayHello", prop)
    }

    /**
     * Sends dealHelloRequest with operation like when the follow made the two users friends.
     */
    fun trackDealHello(userId: Int) {
        val prop = JSONObject()
        prop.put("clickee_id", userId)
        prop.put("source", "wildcall")
        prop.put("operation", "like")

        SensorsDataAPI.sharedInstance(AppState.context).track("dealHelloRequest", prop)
    }
}
