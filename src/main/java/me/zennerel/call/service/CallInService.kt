/*
 * Runs the callee side of a voice call. The call screen binds through Binder, hands over the call
 * in joinCall, then drives it with startCall (ring), resumeCall (answer) or sendRejectReason. Bus
 * events from the subscriptions made in joinCall and engine callbacks from the listener built in
 * onCreate move the call along: CallCreatedNotify leads to joinRtcChannel, and the peer's arrival
 * starts the duration timer. Three timers share the disposables set: the 40 s ring limit, the 40 s
 * wait for the peer and the 1 s duration tick. endCall is the single exit, reporting the end
 * according to answered, closing the screen and stopping the service.
 */
package me.zennerel.call.service

import android.content.Intent
import android.os.IBinder
import app.agora.AgoraEngineHolder
import app.agora.AgoraEventListener
import app.audio.AudioPlayer
import app.call.common.CallBusiness
import app.call.common.CallState
import app.constants.RecordScene
import app.rx.RxBus
import app.timer.CountdownTimer.LocalDataManager
import call.nav.CallEndReason
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.call.activity.CallInActivity
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.event.LogoutEvent
import me.zennerel.model.event.call.BaseCallEvent
import me.zennerel.model.event.call.CallBackgroundEvent
import me.zennerel.model.event.call.CallCreatedNotify
import me.zennerel.model.event.call.CallHangUpNotify
import me.zennerel.model.event.call.CallNotify
import me.zennerel.model.event.call.CallQuitEvent
import me.zennerel.model.event.call.CallStopNotify
import java.lang.ref.SoftReference
import java.util.concurrent.TimeUnit

/**
 * Incoming call engine, the counterpart of CallOutService: rings for the call CoreService
 * received, answers it over the TCP link (the server then hands both sides the voice channel),
 * joins the channel, counts the duration while the peer is in it, and ends the call on a hang-up
 * from either side, a 40 s timeout or a system interrupt.
 *
 * States: ringing (joined, not answered), incoming (answered, connecting) and in call (the peer
 * joined the channel).
 */
class CallInService : BaseCallService() {

    /**
     * Soft so the service does not keep a closed screen alive; the reference may come back empty,
     * which is why every use goes through the nullable activity getter.
     */
    private var activityRef: SoftReference<CallInActivity>? = null
    private var callNotify: CallNotify? = null
    /**
     * Set once by resumeCall and cleared by endCall; decides whether the ring timeout ends the
     * call and whether endCall saves a record or sends a reply.
     */
    private var answered = false
    /**
     * Guards the one-time work in onRemoteJoined, so a peer who drops and rejoins does not mark
     * the call connected twice or start a second duration timer.
     */
    private var callConnected = false
    /**
     * Kept non-null while pending so a repeated startCall does not start a second ring limit;
     * nulled once the call is answered.
     */
    private var ringTimeout: Disposable? = null
    /**
     * Wait for the peer in the channel; started on joining, on the peer dropping with reason 1 and
     * on connection loss, and disposed when the peer joins.
     */
    private var callTimeout: Disposable? = null
    private var durationTimer: Disposable? = null
    /**
     * Returned from onBind; its service property gives in-process clients the running instance.
     */
    private val binder = Binder()

    val activity: CallInActivity?
        get() = activityRef?.get()

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // Built here but handed to the engine only at the end of joinCall, so no engine callback
        // reaches this service before a call is set up.
        agoraEventListener = object : AgoraEventListener() {
            override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                // Connected to the channel: the peer has 40 s to join it.
                startCallTimeout()
            }

            override fun onUserJoined(uid: Int, elapsed: Int) {
                // Only the caller counts; other uids in the channel are ignored.
                if (uid == remoteUid) {
                    onRemoteJoined()
                }
            }

            override fun onUserOffline(uid: Int, reason: Int) {
                if (uid != remoteUid) return
                // Reason 0 ends the call as a normal end and notifies the other side; reason 1
                // keeps the call and starts the 40 s wait for the peer to come back; any other
                // reason does nothing.
                if (reason == 0) {
                    toastOnUi("对方已挂断")
                    connectionState = CallEndReason.CALL_END
                    endCall(true)
                } else if (reason == 1) {
                    startCallTimeout()
                    if (!isRunning) toastOnUi("网络异常，通话重连中...")
                }
            }

            override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
                // There is no uid check, so reports for any uid count; the toast shows for any
                // transmit quality of 3 or more.
                if (txQuality >= 3 && !isRunning) {
                    toastOnUi("当前网络质量差")
                }
            }

            override fun onConnectionStateChanged(state: Int, reason: Int) {
                // Only state 4 shows a toast; ending the call is left to the timeouts.
                if (state == 4 && !isRunning) {
                    toastOnUi("网络异常，通话重连中...")
                }
            }

            override fun onConnectionLost() {
                // Starts the same 40 s wait as a dropped peer; if the peer has not joined again by
                // then, the call ends as a timeout.
                startCallTimeout()
                if (!isRunning) toastOnUi("当前无网络连接")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activityRef?.clear()
        // Released here as well as in endCall, so the player is freed even when the service is
        // destroyed without endCall running.
        AudioPlayer.getInstance().release()
    }

    /**
     * Takes the call CoreService received: who calls, which call, and the current user for the
     * channel uid and the own call background. Call events and logout reach the service from
     * here on.
     */
    fun joinCall(activity: CallInActivity, user: PWUser?, notify: CallNotify) {
        activityRef = SoftReference(activity)
        callType = TYPE_INCOMING
        callNotify = notify
        // A missing user leaves selfUid at 0, which onCallCreated later rejects, ending the call
        // without notifying.
        selfUid = user?.userId ?: 0
        selfName = user?.name
        selfBackgroundUrl = user?.callBackground
        // A notify without a user gives remoteUid 0, so onUserJoined and onUserOffline then react
        // only to uid 0.
        remoteUid = notify.user?.userId ?: 0
        remoteName = notify.user?.name
        currentCallId = notify.callId
        // Events arrive on the main thread, the same thread the timer callbacks use, so
        // handleCallEvent and those callbacks never run at the same time.
        disposables?.add(RxBus.getDefault().toObservable(BaseCallEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleCallEvent(it) })
        // A logout ends the call and notifies the other side, just as a user hang-up does.
        disposables?.add(RxBus.getDefault().toObservable(LogoutEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { endCall(true) })
        // From here on engine callbacks reach the listener built in onCreate.
        AgoraEngineHolder.agoraEventListener = agoraEventListener
    }

    /** Rings; an unanswered call stops ringing after 40 s and is turned away without a reply. */
    fun startCall() {
        setCallStatus(true, CallBusiness.CALL)
        playMusic("call_music/call_ring.mp3", true)
        refreshNotification()
        if (ringTimeout == null) {
            ringTimeout = Observable.timer(40L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // resumeCall normally disposes this timer; the check keeps an answered
                        // call alive if the tick still arrives.
                        if (!answered) {
                            showToast("未接听")
                            connectionState = CallEndReason.CALL_TIMEOUT
                            // The call is unanswered here, so endCall takes its branch that sends
                            // no chosen reply instead of saving a record.
                            endCall(true)
                        }
                    }
            disposables?.add(ringTimeout!!)
        }
    }

    /** A recreated call screen takes over the views. */
    fun attachActivity(activity: CallInActivity) {
        activityRef?.clear()
        activityRef = SoftReference(activity)
    }

    /** The user answered (with the microphone permission): the ringing stops and the call is accepted. */
    fun resumeCall() {
        // A second tap is ignored, so acceptCall goes out once per call.
        if (answered) return
        answered = true
        ringTimeout?.dispose()
        ringTimeout = null
        AudioPlayer.getInstance().onCallStart()
        // This only accepts; the channel is joined later, when CallCreatedNotify arrives through
        // handleCallEvent.
        LocalDataManager.acceptCall(currentCallId)
    }

    /** Turns the ringing call away with the chosen reply; the caller is shown [reason]. */
    fun sendRejectReason(reason: String) {
        // This only sends the reply; the call is not ended here.
        LocalDataManager.sendMessage(reason, RecordScene.MANUAL.ordinal)
    }

    fun isInCallState(): Boolean = isActive()

    /**
     * True between resumeCall and the moment isActive() turns true, that is, answered but not yet
     * talking.
     */
    fun isIncomingState(): Boolean = answered && !isActive()

    fun isMuted(): Boolean = muted

    fun getTagText(): String {
        val tags = callNotify?.user?.tags
        // Only the first tag is shown: ["a", "b"] gives "#a"; null or empty gives "".
        return if (tags == null || tags.isEmpty()) "" else "#" + tags[0]
    }

    fun getAvatarUrl(): String? = callNotify?.user?.avatar

    private fun handleCallEvent(event: BaseCallEvent) {
        // Events of other calls (a late stop of an earlier one) are ignored.
        if (event !is CallQuitEvent && event !is CallBackgroundEvent && event.callId != 0L && event.callId != currentCallId) {
            // For example, with currentCallId 42 a stop carrying 41 returns here, while one
            // carrying 42 or 0 goes on.
            return
        }
        // Both stop kinds end the call without notifying back, since the peer already ended it; a
        // quit ends it with notifying.
        when (event) {
            is CallCreatedNotify -> onCallCreated(event)
            is CallHangUpNotify -> onCallStopped(event.content)
            is CallStopNotify -> onCallStopped(event.msg)
            is CallQuitEvent -> endCall(true)
            is CallBackgroundEvent -> {
                onCallBackground(event)
                // The screen is only touched while isRunning is false, the same check the duration
                // ticks use.
                if (!isRunning) activity?.setCallingBg(selfBackgroundUrl)
            }
        }
    }

    private fun onCallCreated(notify: CallCreatedNotify) {
        val channelId = notify.channelId
        // Both are needed by joinRtcChannel: the channel name and the uid the call runs under.
        if (channelId.isNullOrEmpty() || selfUid == 0) {
            showToast("通话异常")
            // false: nothing is sent to the other side for this failure.
            endCall(false)
            return
        }
        // The call counts as ended normally unless a later step changes the reason.
        connectionState = CallEndReason.CALL_END
        joinRtcChannel(channelId, selfUid.toString(), selfUid)
    }

    private fun onRemoteJoined() {
        // The peer is in the channel, so any pending wait from a drop or from joining is
        // cancelled; these three steps repeat on every rejoin, unlike the rest.
        disposeCallTimeout()
        setActive()
        enterBackground()
        if (callConnected) return
        callConnected = true
        LocalDataManager.markCallConnected(currentCallId)
        refreshNotification()
        if (!isRunning) {
            activity?.runOnUiThread { activity?.showSpeakingState(true) }
        }
        // interval emits 0 after the first second and then counts up, so the screen shows 00:00
        // one second after the peer joins.
        durationTimer = Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { seconds ->
                    lastActiveTime = seconds
                    // While isRunning is set only lastActiveTime keeps moving; the screen is not
                    // updated.
                    if (isRunning) return@subscribe
                    // 125 seconds shows as "02:05"; 3725 seconds shows as "01:02:05".
                    if (seconds < 3600) {
                        activity?.setDuration(String.format("%02d:%02d", seconds / 60, seconds % 60))
                    } else {
                        activity?.setDuration(String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60))
                    }
                }
        disposables?.add(durationTimer!!)
    }

    /** The peer hung up or turned the call away; a text it sent is shown instead of the default. */
    private fun onCallStopped(message: String?) {
        when {
            !message.isNullOrEmpty() -> showToast(message)
            else -> showToast("对方已挂断")
        }
        // false, because the other side already ended the call and needs no reply.
        endCall(false)
    }

    private fun startCallTimeout() {
        // A pending wait is left running, so repeated drops do not push the deadline back: it
        // counts from the first one.
        if (callTimeout != null && callTimeout?.isDisposed == false) return
        callTimeout = Observable.timer(40L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Set before endCall so that, for an answered call, the saved record carries
                    // the timeout reason.
                    connectionState = CallEndReason.CALL_TIMEOUT
                    showToast("通话已断开")
                    endCall(true)
                }
        disposables?.add(callTimeout!!)
    }

    private fun disposeCallTimeout() {
        callTimeout?.dispose()
        callTimeout = null
    }

    private fun toastOnUi(text: String) {
        // runOnUiThread returns Unit, so the elvis fallback to the service's own showToast runs
        // only when no screen is attached.
        activity?.runOnUiThread { activity?.showToast(text) } ?: showToast(text)
    }

    /**
     * notifyRemote: an answered call tells the other side and leaves the call record; a call that
     * is still ringing is turned away without a reply. Either way this call id counts as ended, so
     * a late start of the same call shows it as hung up.
     */
    override fun endCall(isHangupAll: Boolean) {
        // Read first, because answered is cleared further down in this method.
        val wasAnswered = answered
        super.endCall(isHangupAll)
        if (isHangupAll) {
            if (wasAnswered) {
                // Only the ordinal of connectionState is stored, for example CALL_END after a
                // normal join or CALL_TIMEOUT after either 40 s timer.
                LocalDataManager.saveCallRecord(currentCallId, connectionState.ordinal)
            } else {
                // The same call sendRejectReason makes, with no text.
                LocalDataManager.sendMessage(null, RecordScene.MANUAL.ordinal)
            }
        }
        CallState.setCurrentCallId(currentCallId)
        AudioPlayer.getInstance().release()
        // Cleared so a later use of this instance starts unanswered and unconnected.
        answered = false
        callConnected = false
        // finish is posted to the UI thread because endCall is also called straight from the
        // engine listener callbacks, not only from main-thread subscriptions.
        activity?.let { act -> act.runOnUiThread { activity?.finish() } }
        stopSelf()
    }

    inner class Binder : android.os.Binder() {

        /** Hands the running service to clients bound in the same process. */
        val service: CallInService
            get() = this@CallInService
    }

    companion object {}
}
