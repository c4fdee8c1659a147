/*
 * Runs the caller side of an outgoing voice call as a bound service: the activity binds through
 * LocalBinder, calls attachActivity to load the user and subscribe to bus events, then
 * startOutgoingCall to ring. Server events (start response, call created, stop) and RTC engine
 * callbacks move the call from ringing to joined to connected, each stage guarded by a 40-second
 * RxJava timer. Once connected, a one-second interval drives both the on-screen duration and
 * periodic charges against peerUid. Every path ends in endCall, which optionally saves a record,
 * finishes the activity and stops the service.
 */
package me.zennerel.call.service

import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import app.call.common.CallBusiness
import app.audio.AudioPlayer
import app.rx.RxBus
import app.timer.CountdownTimer
import app.timer.CountdownTimer.LocalDataManager
import app.agora.AgoraEngineHolder
import app.agora.AgoraEventListener
import call.nav.CallEndReason
import call.nav.StringRes
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.call.activity.CallOutActivity
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.UserGender
import me.zennerel.model.event.ChargeEvent
import me.zennerel.model.event.LogoutEvent
import me.zennerel.model.event.call.BaseCallEvent
import me.zennerel.model.event.call.CallBackgroundEvent
import me.zennerel.model.event.call.CallCreatedNotify
import me.zennerel.model.event.call.CallHangUpNotify
import me.zennerel.model.event.call.CallQuitEvent
import me.zennerel.model.event.call.CallStartResponse
import me.zennerel.model.event.call.CallStopNotify
import timber.log.Timber
import java.lang.ref.SoftReference
import java.util.concurrent.TimeUnit

class CallOutService : BaseCallService() {

    private var callStarted = false
    private var callConnected = false
    private var price = 0
    private var chargeTimer: Disposable? = null
    private var callTimeout: Disposable? = null
    private var rejectTimeout: Disposable? = null
    private var startResponse: CallStartResponse? = null
    private var activityRef: SoftReference<CallOutActivity>? = null
    /**
     * While true, the next low-balance check in chargeTick may warn; it flips to false after one
     * warning, and setBalanceWarningEnabled can rearm or block it.
     */
    private var lowBalanceWarned = true

    private val binder = LocalBinder()

    val activity: CallOutActivity?
        get() = activityRef?.get()

    /**
     * Null until a CallStartResponse is accepted, and also null when that response carries no
     * user.
     */
    val avatarUrl: String?
        get() {
            var url: String? = null
            if (startResponse != null) {
                val user = startResponse!!.user
                if (user != null) {
                    url = user.avatar
                }
            }
            return url
        }

    val tagsLabel: String
        get() {
            val tags = if (startResponse == null || startResponse!!.user == null) null else startResponse!!.user!!.tags
            return joinTags(tags)
        }

    val isCallStarted: Boolean
        get() = callStarted

    /**
     * When isRunning is set, neither proximity callback touches the activity.
     */
    override fun onProximityFar() {
        if (isRunning) return
        activity?.setCallingVisible(isActive())
    }

    override fun onProximityNear() {
        if (isRunning) return
        activity?.setCallingVisible(false)
    }

    /**
     * attachActivity calls this, so the reject timeout starts as soon as an activity is attached.
     */
    override fun refreshNotification() {
        super.refreshNotification()
        startRejectTimeout()
    }

    // deducts half the price every 30 seconds and warns once when the balance runs low
    fun chargeTick() {
        val money = (0.5f * price).toInt()
        if (money == 0) {
            return
        }
        peerUid = peerUid - money
        if (lowBalanceWarned && peerUid in 1..(price * 2 - 1)) {
            lowBalanceWarned = false
            if (isRunning) {
                showToastRes(StringRes.balance_not_enough_will_hungup)
            } else activity?.showBalanceNotEnoughDialog()
        }
    }

    fun endCallFromUi() {
        endCall(true)
    }

    fun playRingTone() {
        playMusic("call_music/call_ring.mp3", true)
    }

    /**
     * Both listeners end the call without saving a record, whether playback completes or fails.
     * ringType 2 picks the first file and any other value the second.
     */
    fun playRejectTone() {
        val l = MediaPlayer.OnCompletionListener {
            endCall(false)
        }
        val el = MediaPlayer.OnErrorListener { mediaPlayer, i, i1 ->
            endCall(false)
            true
        }
        if (ringType == 2) {
            playMusic("call_music/reject1.mp3", false, l, el)
        } else {
            playMusic("call_music/reject2.mp3", false, l, el)
        }
    }

    /**
     * Unlike the reject tone, completion or error here ends the call with a saved record.
     */
    fun playTimeoutTone() {

        val completionListener = MediaPlayer.OnCompletionListener {
            endCall(true)
        }
        val errorListener = MediaPlayer.OnErrorListener { mediaPlayer, i, i1 ->
            endCall(true)
            true
        }
        if (ringType == 2)
            playMusic("call_music/timeout1.mp3", false, completionListener, errorListener)
        else
            playMusic("call_music/timeout2.mp3", false, completionListener, errorListener)
    }

    private fun onChannelJoined() {
        disposeRejectTimeout()
    }

    /**
     * The call timeout is cancelled before the callStarted guard, so a repeated onUserJoined still
     * cancels it without restarting the charge timer.
     */
    fun startCall() {
        setActive()
        setCallStatus(true, CallBusiness.CALL)
        LocalDataManager.markCallConnected(currentCallId)
        disposeCallTimeout()
        enterBackground()
        if (callStarted) return
        callStarted = true
        callConnected = true
        startChargeTimer()
        AudioPlayer.getInstance().onCallStart()
        if (!isRunning) {
            activity?.runOnUiThread { activity?.showSpeakingUi(true) }
        }
    }

    /**
     * Ticks count 0, 1, 2... from the first emission one second after subscribing. Tick 0
     * satisfies aLong % 30 == 0, so a charge is taken at once, then at ticks 30, 60 and so on. A
     * price of 0 turns charging off.
     */
    fun startChargeTimer() {
        disposeChargeTimer()
        chargeTimer = Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ aLong ->
                    lastActiveTime = aLong
                    if (price > 0 && aLong % 30L == 0L) {
                        chargeTick()
                    }
                    if (isRunning) {
                        return@subscribe
                    }
                    // Example: 125 shows "02:05"; 3725 shows "01:02:05".
                    if (aLong < 3600) {
                        activity?.setDuration(String.format("%02d:%02d", aLong / 60, aLong % 60))
                    } else {
                        activity?.setDuration(String.format("%02d:%02d:%02d", aLong / 3600, aLong % 3600 / 60, aLong % 60))
                    }
                }, NoOpErrorConsumer)
        // With no composite, the timer is tracked only by chargeTimer and stops only through
        // disposeChargeTimer.
        if (disposables != null) {
            disposables!!.add(chargeTimer!!)
        }
    }

    /**
     * A new timer is created only when none is pending, so repeated reconnect reports do not push
     * the 40-second deadline back.
     */
    private fun startCallTimeout() {
        if (callTimeout == null || callTimeout!!.isDisposed()) {
            disposeCallTimeout()
            callTimeout = Observable.timer(40L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe({
                connectionState = CallEndReason.CALL_TIMEOUT
                playTimeoutTone()
            })
            if (disposables != null) {
                disposables!!.add(callTimeout!!)
            }
        }
    }

    fun startOutgoingCall() {
        setCallStatus(true, CallBusiness.CALL)
        LocalDataManager.markCallStarted(remoteUid)
        CountdownTimer.start(10L)
        playRingTone()
    }

    /**
     * Started on attach and on connection loss; cleared when the channel is joined or this user
     * rejoins. If it fires, a connected call ends with a saved record; otherwise the timeout tone
     * plays and ends it.
     */
    private fun startRejectTimeout() {
        if (rejectTimeout == null || rejectTimeout!!.isDisposed()) {
            disposeRejectTimeout()
            rejectTimeout = Observable.timer(40L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe({
                connectionState = CallEndReason.CALL_TIMEOUT
                if (callConnected) {
                    endCall(true)
                } else {
                    playTimeoutTone()
                }
            })
            if (disposables != null) {
                disposables!!.add(rejectTimeout!!)
            }
        }
    }

    /**
     * Sets the field to null even when the timer was already disposed, so the next start begins
     * from a clean state.
     */
    fun disposeChargeTimer() {
        if (chargeTimer != null && !chargeTimer!!.isDisposed()) {
            if (chargeTimer != null) {
                chargeTimer!!.dispose()
            }
        }
        chargeTimer = null
    }

    fun disposeCallTimeout() {
        if (callTimeout != null) {
            callTimeout!!.dispose()
        }
        callTimeout = null
    }

    fun disposeRejectTimeout() {
        if (rejectTimeout != null) {
            rejectTimeout!!.dispose()
        }
        rejectTimeout = null
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * The listener is only built here; attachActivity registers it with AgoraEngineHolder, so
     * attachActivity must come after onCreate or its !! fails.
     */
    override fun onCreate() {
        super.onCreate()
        agoraEventListener = object : AgoraEventListener() {
            override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                onChannelJoined()
            }

            override fun onRejoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                onCallTerminated(uid)
            }

            override fun onUserJoined(uid: Int, elapsed: Int) {
                startCall()
            }

            override fun onUserOffline(uid: Int, reason: Int) {
                onRemoteStateChanged(uid, reason)
            }

            override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
                // Only the outgoing quality value is checked; a value of 3 or more shows a toast.
                if (txQuality >= 3) {
                    if (isRunning) return
                    activity?.runOnUiThread { activity?.showToast("当前网络质量差") }
                }
            }

            override fun onConnectionStateChanged(state: Int, reason: Int) {
                if (state == 4) {
                    if (isRunning) return
                    activity?.runOnUiThread { activity?.showToast("网络异常，通话重连中...") }
                }
            }

            // Also starts the reject timeout, so a connection that never comes back ends the call
            // after 40 seconds.
            override fun onConnectionLost() {
                startRejectTimeout()
                if (isRunning) return
                activity?.runOnUiThread { activity?.showToast("当前无网络连接") }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if (activityRef != null) activityRef!!.clear()
        AudioPlayer.getInstance().release()
    }

    fun setActivity(act: CallOutActivity) {
        if (activityRef != null)
            activityRef!!.clear()
        this.activityRef = SoftReference(act)
    }

    fun setBalanceWarningEnabled(enabled: Boolean) {
        lowBalanceWarned = enabled
    }

    /**
     * A null user leaves selfUid and peerUid at 0 and ringType at UserGender.MALE.value; selfUid 0
     * later makes handleCallCreated abort the call.
     */
    fun attachActivity(activity: CallOutActivity, user: PWUser?, remoteUid: Int, remoteName: String?) {
        activityRef = SoftReference(activity)
        ringType = if (user != null) user.gender else UserGender.MALE.value
        selfUid = if (user != null) user.userId else 0
        selfName = user?.name
        peerUid = if (user != null) user.balance else 0
        selfBackgroundUrl = user?.callBackground
        this.remoteUid = remoteUid
        this.remoteName = remoteName
        // Events are observed on the main thread and held in disposables, which lets the base
        // class cancel them with the rest; a LogoutEvent ends the call with a saved record.
        var disposable: Disposable? = RxBus.getDefault().toObservable(BaseCallEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe({ event ->
            handleCallEvent(event)
        })
        if (disposables != null) {
            disposables!!.add(disposable!!)
        }
        disposable = RxBus.getDefault().toObservable(ChargeEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe({ event ->
            onCharge(event)
        })
        if (disposables != null) {
            disposables!!.add(disposable!!)
        }
        disposable = RxBus.getDefault().toObservable(LogoutEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe({
            endCall(true)
        })
        if (disposables != null) {
            disposables!!.add(disposable!!)
        }
        AgoraEngineHolder.agoraEventListener = agoraEventListener!!
        refreshNotification()
    }

    /**
     * CallStopNotify and CallHangUpNotify both route to onCallStopped, reading msg and content
     * respectively; any other event type is ignored.
     */
    fun handleCallEvent(event: BaseCallEvent) {
        if (event is CallStartResponse) {
            handleStartResponse(event)
        } else if (event is CallCreatedNotify) {
            handleCallCreated(event)
        } else if (event is CallStopNotify) {
            onCallStopped(event.msg)
        } else if (event is CallHangUpNotify) {
            onCallStopped(event.content)
        } else if (event is CallQuitEvent) {
            endCall(true)
        } else if (event is CallBackgroundEvent) {
            onCallBackground(event)
        }
    }

    /**
     * The base cleanup runs first, then the record is saved with connectionState's ordinal as set
     * by whichever path ended the call. The activity reference is checked again on the UI thread,
     * since the soft reference may clear in between.
     */
    override fun endCall(save: Boolean) {
        super.endCall(save)
        if (save) {
            LocalDataManager.saveCallRecord(currentCallId, connectionState.ordinal)
        }
        if (activity != null) {
            activity!!.runOnUiThread { if (activity != null) activity!!.finish() }
        }
        stopSelf()
    }

    /**
     * Code 0 accepts the call: it stores the response, takes the call id and balance, and takes
     * the price from the callee, defaulting to 0, which disables charging. Any other code shows
     * the server message, or a default one when it is empty, and plays the reject tone.
     */
    private fun handleStartResponse(response: CallStartResponse) {
        if (response.code == 0) {
            startResponse = response
            currentCallId = response.callId
            peerUid = response.balance
            price = if (response.user != null) response.user!!.price else 0
            // The callee's avatar and first tag arrive with the answer.
            if (!isRunning) {
                activity?.runOnUiThread {
                    activity?.loadAvatar(avatarUrl)
                    if (tagsLabel.isEmpty()) activity?.hideTag() else activity?.showTag(tagsLabel)
                }
            }
        } else {
            if (response.msg == null || response.msg!!.isEmpty()) {
                showToast("对方不方便接听电话")
            } else {
                showToast(response.msg!!)
            }
            playRejectTone()
        }
    }

    private fun handleCallCreated(notify: CallCreatedNotify) {
        Timber.d("receive call ready event")
        val channelId = notify.channelId
        // currentCallId is taken from the notify even when the checks below fail.
        currentCallId = notify.callId
        // An empty channel or an unset selfUid ends the call without saving; otherwise
        // connectionState becomes CALL_END before joining, so a later saved record reports a
        // normal end.
        if (channelId == null || channelId.isEmpty() || selfUid == 0) {
            showToast("通话异常")
            endCall(false)
        } else {
            connectionState = CallEndReason.CALL_END
            joinRtcChannel(channelId, selfUid.toString(), selfUid)
        }
    }

    // stops the reject timeout once this user has rejoined the channel
    private fun onCallTerminated(uid: Int) {
        if (selfUid == uid) {
            disposeRejectTimeout()
        }
    }

    /**
     * Events for any other uid are ignored. Reason 0 ends the call with a saved record; reason 1
     * starts the 40-second call timeout and shows a reconnect toast; any other reason does
     * nothing.
     */
    private fun onRemoteStateChanged(uid: Int, state: Int) {
        if (uid != remoteUid) return
        if (0 == state) {
            activity?.runOnUiThread {
                activity?.showToast("对方已挂断")
            }
            connectionState = CallEndReason.CALL_END
            endCall(true)
        } else if (1 == state) {
            startCallTimeout()
            if (isRunning) return
            activity?.runOnUiThread {
                activity?.showToast("网络异常，通话重连中...")
            }
        }
    }

    /**
     * Replaces peerUid with the amount carried by the event rather than adding to it.
     */
    fun onCharge(event: ChargeEvent) {
        peerUid = event.money
    }

    override fun onCallBackground(event: CallBackgroundEvent) {
        super.onCallBackground(event)
        if (isRunning) return
        activity?.runOnUiThread { activity?.setCallingBg(selfBackgroundUrl) }
    }

    /**
     * The toast prefers the server message; otherwise it depends on whether the call ever
     * connected. A connected call ends at once without saving; an unconnected one plays the reject
     * tone, which ends the call when playback finishes.
     */
    fun onCallStopped(message: String?) {
        Timber.d("receive call stop call event")
        if (message != null && message.isNotEmpty()) {
            showToast(message)
        } else if (callConnected) {
            showToast("对方已挂断")
        } else {
            showToast("对方未接听")
        }
        if (callConnected) {
            endCall(false)
        } else {
            playRejectTone()
        }
    }

    /**
     * Only the first tag is used: ["a", "b"] gives "#a", and null or empty gives "".
     */
    private fun joinTags(tags: Array<String>?): String {
        return if (tags == null || tags.isEmpty()) "" else "#" + tags[0]
    }

    /**
     * Returned from onBind so a bound client can reach this service directly through service.
     */
    inner class LocalBinder : Binder() {

        val service: CallOutService
            get() = this@CallOutService
    }

    // errors of the charge timer are ignored
    private object NoOpErrorConsumer : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {

        }
    }

    companion object
}
