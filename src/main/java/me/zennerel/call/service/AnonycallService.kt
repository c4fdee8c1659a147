/*
 * Runs one anonymous random-match call from matching to teardown. startCall stores the screen as a
 * SoftReference and subscribes to call and logout events. beginCall asks the server for a partner.
 * handleCallEvent sends each server event to onMatched, showLight or onChanged, or to a full
 * teardown (prepareFinish, endCall, finish, stopSelf). onMatched joins the voice channel and arms
 * a 40 s timeout. The Agora listener's join disarms it and starts the duration timer, and drops
 * re-arm it. callId is the shared marker of a live match: 0 means none, and light, change and
 * hangup notices check it. UI updates from callbacks are skipped while isRunning is true.
 */
package me.zennerel.call.service

import android.content.Intent
import android.os.IBinder
import app.agora.AgoraEngineHolder
import app.agora.AgoraEventListener
import app.call.dialog.EditLabelDialog
import app.call.dialog.FriendDialog
import app.call.dialog.LightDialog
import app.call.common.AppState
import app.call.common.CallBusiness
import app.constants.RecordScene
import app.rx.RxBus
import app.timer.CountdownTimer.LocalDataManager
import call.nav.CallEndReason
import io.agora.rtc.IRtcEngineEventHandler
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.call.activity.AnonycallActivity
import me.zennerel.model.data.setting.Reason
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.event.LogoutEvent
import me.zennerel.model.event.call.AnonycallChangeNotify
import me.zennerel.model.event.call.AnonycallChangeResponse
import me.zennerel.model.event.call.AnonycallContinue
import me.zennerel.model.event.call.AnonycallCreatedNotify
import me.zennerel.model.event.call.AnonycallLightNotify
import me.zennerel.model.event.call.AnonycallLightResponse
import me.zennerel.model.event.call.AnonycallStartResponse
import me.zennerel.model.event.call.AnonycallUser
import me.zennerel.model.event.call.BaseCallEvent
import me.zennerel.model.event.call.CallHangUpNotify
import me.zennerel.model.event.call.CallQuitEvent
import me.zennerel.model.event.call.CallStopNotify
import java.lang.ref.SoftReference
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Anonymous random-match call engine ("wildcall"). beginCall asks the TCP server for a partner;
 * when two users wait, the server pairs them (5123) with a voice channel, which both join. The
 * partner stays anonymous (a nickname, no avatar) until the two become friends: a like also lights
 * the partner (5128), and lights both ways make friends. Either side hanging up, the partner
 * leaving the channel, a 40 s reconnect timeout or a system interrupt ends the call; a change of
 * partner (5125) ends only this match and, after the label prompt the server asks for, matching
 * goes on.
 */
class AnonycallService : BaseCallService() {

    /**
     * A SoftReference does not keep the screen alive, so activity may read null at any time; every
     * use is null-safe.
     */
    private var activityRef: SoftReference<AnonycallActivity>? = null
    private var selfUser: PWUser? = null
    private var peer: AnonycallUser? = null
    private var callId = 0L
    /**
     * Taken from the server on a match and raised to FRIEND only by showLight.
     */
    private var relationship = UserRelationship.STRANGE.value
    /**
     * Copied from the match notice; onChanged reads it to show the label dialog instead of
     * matching again.
     */
    private var editTagAlert = false
    /**
     * Non-null from the partner's first join until prepareFinish; onPeerJoined uses it as a
     * once-only guard.
     */
    private var durationTimer: Disposable? = null
    /**
     * Non-null while a 40 s timeout may be pending; cleared on the partner's join and in
     * prepareFinish.
     */
    private var callTimeout: Disposable? = null
    private val binder = LocalBinder()

    val activity: AnonycallActivity?
        get() = activityRef?.get()

    override fun onBind(intent: Intent): IBinder? = binder

    override fun onCreate() {
        super.onCreate()
        callType = TYPE_ANONYMOUS
        agoraEventListener = object : AgoraEventListener() {
            override fun onUserJoined(uid: Int, elapsed: Int) {
                // Joins of any uid other than the matched partner are ignored.
                if (uid == remoteUid) {
                    disposeCallTimeout()
                    onPeerJoined()
                }
            }

            override fun onUserOffline(uid: Int, reason: Int) {
                if (uid != remoteUid) return
                // Reason 0 is treated as the partner hanging up and ends the call at once. Any
                // other reason arms the reconnect timeout instead.
                if (reason == 0) {
                    toastOnUi("对方已挂断")
                    connectionState = CallEndReason.CALL_END
                    hangUp()
                } else {
                    startCallTimeout()
                    if (!isRunning) toastOnUi("网络异常，通话重连中...")
                }
            }

            override fun onAudioVolumeIndication(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?, totalVolume: Int) {
                speakers ?: return
                // Posted to the UI thread because the engine listener delivers this callback
                // outside the UI thread.
                if (!isRunning) activity?.runOnUiThread { activity?.onAudioVolume(speakers) }
            }

            override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
                // Only the upload quality is checked; any value of 3 or more shows the warning.
                if (txQuality >= 3 && !isRunning) toastOnUi("当前网络质量差")
            }

            override fun onConnectionLost() {
                // Repeated losses do not extend the deadline, because startCallTimeout keeps a
                // pending timer.
                startCallTimeout()
                if (!isRunning) toastOnUi("当前无网络连接")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activityRef?.clear()
    }

    /** Takes the screen and the current user; call events and logout reach the service from here on. */
    fun startCall(activity: AnonycallActivity, user: PWUser?) {
        activityRef = SoftReference(activity)
        selfUser = user
        // Without a user, selfUid stays 0, and onMatched then rejects every match.
        selfUid = user?.userId ?: 0
        selfName = user?.name
        selfBackgroundUrl = user?.callBackground
        // Events are observed on the main thread, so handleCallEvent may touch the screen
        // directly.
        disposables?.add(RxBus.getDefault().toObservable(BaseCallEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleCallEvent(it) })
        disposables?.add(RxBus.getDefault().toObservable(LogoutEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { endCall(true) })
        AgoraEngineHolder.agoraEventListener = agoraEventListener
    }

    /** Starts matching: the call counts as busy from here, and the screen shows the match state. */
    fun beginCall() {
        setIdle()
        setCallStatus(true, CallBusiness.CALL)
        refreshNotification()
        // Matching is requested only after the busy status and notification are set.
        LocalDataManager.startAnonycall()
    }

    /** A recreated screen takes over the views. */
    fun attachView(activity: AnonycallActivity) {
        // The old reference is cleared before the new screen replaces it.
        activityRef?.clear()
        activityRef = SoftReference(activity)
    }

    /** Redraws the screen from the current state (the presenter asks after the screen came back). */
    fun refreshState() {
        val act = activity ?: return
        if (isIdle()) {
            act.showMatching()
        } else {
            act.showRemoteInfo(peerName(), peerAvatarUrl())
            act.showRelationship(relationship)
        }
    }

    /** The user ends the call: the server and the partner are told, and the call ends here. */
    fun hangUp() {
        // Timers stop before endCall, so neither a tick nor the timeout can fire during teardown.
        prepareFinish()
        endCall(true)
        // hangUp is also reached from engine callbacks, so finish is posted to the UI thread.
        activity?.runOnUiThread { activity?.finish() }
        stopSelf()
    }

    /** Stops the timers before the call ends, so no tick or timeout runs during the teardown. */
    fun prepareFinish() {
        durationTimer?.dispose()
        durationTimer = null
        disposeCallTimeout()
        // Only UNCONNECTED is rewritten. A CALL_TIMEOUT set by the timeout survives, so endCall
        // records it.
        if (connectionState == CallEndReason.UNCONNECTED) {
            connectionState = CallEndReason.CALL_END
        }
    }

    /**
     * Ends the call turning the partner away with a reason: [reason] is the textId of one of the
     * report reasons, [customReason] replaces its text when not empty; [showToast] (a report)
     * confirms it to the user.
     */
    fun rejectCall(reason: Int, showToast: Boolean, customReason: String) {
        val reasons = reasonList()
        // For example, reason 5 with an empty customReason sends the desc of the reason whose
        // textId is 5, or null if none matches; "abc" as customReason sends "abc".
        val text = if (customReason.isNotEmpty()) customReason else reasons.firstOrNull { it.textId == reason }?.desc
        LocalDataManager.sendMessage(text, RecordScene.CALL.ordinal)
        if (showToast) showToast("已举报")
        prepareFinish()
        // isHangupAll false skips both the call record and the server message in endCall.
        endCall(false)
        activity?.runOnUiThread { activity?.finish() }
        stopSelf()
    }

    /** The reasons a partner can be reported for. */
    fun reasonList(): ArrayList<Reason> = AppState.reportReasons

    /** Reveals oneself to the partner (after a like). */
    fun light() {
        // Ignored while no match exists.
        if (callId != 0L) LocalDataManager.sendAnonycall(LocalDataManager.MSG_ANONYCALL_LIGHT, callId)
    }

    /** Leaves this partner for another. */
    fun change() {
        // Ignored while no match exists; the result comes back as AnonycallChangeResponse.
        if (callId != 0L) LocalDataManager.sendAnonycall(LocalDataManager.MSG_ANONYCALL_CHANGE, callId)
    }

    fun setRelationship(relationship: Int) {
        this.relationship = relationship
    }

    private fun isFriend() = relationship == UserRelationship.FRIEND.value

    /** The partner's real name once the two are friends, else the anonymous nickname. */
    fun friendNickname(): String? = if (isFriend()) peer?.name else peer?.nickname

    fun peerNickname(): String? = peer?.nickname

    fun peerName(): String? = friendNickname()

    /** The partner's avatar shows only once the two are friends. */
    fun peerAvatarUrl(): String? = if (isFriend()) peer?.avatar else null

    fun peerAvatar(): String? = peer?.avatar

    /** While matching, the screen shows the user's own avatar. */
    fun idleAvatarUrl(): String? = selfUser?.avatar

    fun peerCity(): String? = peer?.city

    fun peerLocation(): String = peer?.city.orEmpty()

    /** Age in whole years from the partner's birthday ("yyyy-MM-dd"); 0 when unknown. */
    fun peerAge(): Int {
        // A missing birthday or an unreadable year gives 0; a missing or unreadable month or day
        // counts as 1.
        val parts = peer?.birthday?.split('-') ?: return 0
        val year = parts.getOrNull(0)?.toIntOrNull() ?: return 0
        val month = parts.getOrNull(1)?.toIntOrNull() ?: 1
        val day = parts.getOrNull(2)?.toIntOrNull() ?: 1
        val now = Calendar.getInstance()
        var age = now.get(Calendar.YEAR) - year
        // Calendar.MONTH counts from 0, hence the +1. A birthday whose month and day are still
        // ahead this year takes one off the year difference: 20 becomes 19.
        val beforeBirthday = now.get(Calendar.MONTH) + 1 < month ||
                (now.get(Calendar.MONTH) + 1 == month && now.get(Calendar.DAY_OF_MONTH) < day)
        if (beforeBirthday) age--
        return if (age < 0) 0 else age
    }

    /** The partner's labels; the matched ones are what the two share. */
    fun interests(): List<AnonycallUser.AnonycallLabel>? = peer?.labels

    private fun handleCallEvent(event: BaseCallEvent) {
        when (event) {
            is AnonycallStartResponse -> if (event.code != 0) {
                // A non-zero code ends the whole session; an empty msg falls back to "匹配失败".
                showToast(if (event.msg.isNullOrEmpty()) "匹配失败" else event.msg)
                prepareFinish()
                endCall(false)
                activity?.finish()
                stopSelf()
            }
            is AnonycallCreatedNotify -> onMatched(event)
            is CallHangUpNotify, is CallStopNotify -> if (event.callId == callId && callId != 0L) {
                showToast("对方已挂断")
                prepareFinish()
                endCall(false)
                activity?.finish()
                stopSelf()
            }
            is CallQuitEvent -> hangUp()
            is AnonycallLightResponse -> if (event.code == 0 && event.callId == callId) showLight(true)
            is AnonycallLightNotify -> if (event.callId == callId) showLight(false)
            is AnonycallChangeResponse -> if (event.code == 0 && event.callId == callId) onChanged(null)
            is AnonycallChangeNotify -> if (event.callId == callId) onChanged(event.hint?.firstOrNull() ?: "对方已离开")
            is AnonycallContinue -> if (callId == 0L) beginCall()
        }
    }

    /**
     * A light shows who revealed themselves: the partner lighting one who likes them makes the two
     * friends, who see each other's avatars.
     */
    private fun showLight(self: Boolean) {
        // Only the partner's light can make friends, and only after this user likes them
        // (FOLLOWEE). For example, FOLLOWEE plus a partner light gives FRIEND; a self light never
        // changes relationship.
        if (!self && relationship == UserRelationship.FOLLOWEE.value) relationship = UserRelationship.FRIEND.value
        // relationship is updated even when no screen is attached.
        val act = activity ?: return
        if (isFriend()) {
            act.showRemoteInfo(peerName(), peerAvatarUrl())
            act.showRelationship(relationship)
            act.showDialog(FriendDialog.newInstance(selfUser?.avatar, peer?.avatar), "friend")
        } else {
            // The light dialog shows the avatar of whoever lit: this user's for a self light, the
            // partner's otherwise.
            act.showDialog(LightDialog.newInstance(if (self) selfUser?.avatar else peer?.avatar, self), "light")
        }
    }

    /** This match ended by a change of partner: the screen matches again, first offering the labels. */
    private fun onChanged(hint: String?) {
        hint?.let { showToast(it) }
        // Unlike a hangup, endCall is not called: the service and busy status stay, and only this
        // match's channel, ids and partner are dropped.
        prepareFinish()
        leaveChannel()
        callId = 0L
        peer = null
        setIdle()
        activity?.showMatching()
        // With the alert flag set, matching waits for the label dialog; otherwise it restarts at
        // once.
        if (editTagAlert) activity?.showDialog(EditLabelDialog.newInstance(), "edit_label") else beginCall()
    }

    private fun onMatched(notify: AnonycallCreatedNotify) {
        val user = notify.user
        val channelId = notify.channelId
        // A bad match notice only shows a toast; the current state and callId stay unchanged.
        if (user == null || channelId.isNullOrEmpty() || selfUid == 0) {
            showToast("匹配失败")
            return
        }
        peer = user
        callId = notify.callId
        currentCallId = notify.callId
        remoteUid = user.userId
        // Falls back to name when no nickname is given.
        remoteName = user.nickname ?: user.name
        relationship = user.relationship
        editTagAlert = notify.isShowEditTagAlert
        // Setting CALL_END at the match means prepareFinish's UNCONNECTED rewrite no longer
        // applies; a later timeout still replaces it.
        connectionState = CallEndReason.CALL_END
        // selfUid is passed both as the account string and as the numeric uid.
        joinRtcChannel(channelId, selfUid.toString(), selfUid)
        setActive()
        enterBackground()
        refreshNotification()
        if (!isRunning) {
            activity?.showRemoteInfo(peerName(), peerAvatarUrl())
            activity?.showInterests(interests())
            activity?.showRelationship(relationship)
            // For example, age 25 in city X gives "25岁   X"; an unknown birthday and city give "0岁
            // ".
            activity?.setSubtitle("${peerAge()}岁   ${peerLocation()}")
            activity?.setDuration(0)
        }
        // The partner has 40 s to join the channel.
        startCallTimeout()
    }

    private fun onPeerJoined() {
        // A rejoin after a reconnect keeps the running counter instead of restarting it.
        if (durationTimer != null) return
        LocalDataManager.markCallConnected(callId)
        // interval emits 0 after the first second, then 1, 2 and so on, so the shown time is the
        // tick count.
        durationTimer = Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { seconds ->
                    lastActiveTime = seconds
                    if (!isRunning) activity?.setDuration(seconds)
                }
        // Added to disposables so disposing them also ends the timer; prepareFinish disposes it
        // directly.
        disposables?.add(durationTimer!!)
    }

    private fun startCallTimeout() {
        // A pending timeout is kept, not restarted. For example, losses at 0 s and 10 s still end
        // the call at 40 s.
        if (callTimeout != null && callTimeout?.isDisposed == false) return
        callTimeout = Observable.timer(40L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The reason is set before hangUp; prepareFinish keeps it because it is not
                    // UNCONNECTED.
                    connectionState = CallEndReason.CALL_TIMEOUT
                    showToast("通话已断开")
                    hangUp()
                }
        disposables?.add(callTimeout!!)
    }

    private fun disposeCallTimeout() {
        callTimeout?.dispose()
        callTimeout = null
    }

    private fun toastOnUi(text: String) {
        // runOnUiThread returns Unit, so the plain showToast runs only when no screen is attached.
        activity?.runOnUiThread { activity?.showToast(text) } ?: showToast(text)
    }

    /**
     * isHangupAll: a matched call is stopped on the server (the partner is told and the record
     * kept); while still matching, the wait is turned away.
     */
    override fun endCall(isHangupAll: Boolean) {
        // The base teardown runs first; the record or message follows.
        super.endCall(isHangupAll)
        if (isHangupAll) {
            // A matched call saves its record with the ordinal of connectionState. An unmatched
            // wait sends a message with null text instead.
            if (callId != 0L) {
                LocalDataManager.saveCallRecord(callId, connectionState.ordinal)
            } else {
                LocalDataManager.sendMessage(null, RecordScene.CALL.ordinal)
            }
        }
        // Cleared on every path, so later notices for the old callId are ignored.
        callId = 0L
        peer = null
    }

    inner class LocalBinder : android.os.Binder() {
        fun getService(): AnonycallService = this@AnonycallService
    }

    companion object {}
}
