/*
 * Drives the outgoing-call screen through a bound CallOutService. The init block creates the
 * ServiceConnection first. It then binds either after fetching the current user (initial true) or
 * at once (initial false). onServiceConnected starts the call or restores the view, depending on
 * that same flag. Until the service connects, the service field is null, so button handlers and
 * view refreshes do nothing. The serviceBound flag ties together onPause, release, endCall and the
 * connection callbacks, so the service is unbound at most once. Only endCall stops the service.
 */
package me.zennerel.call.presenter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import app.profile.ProfileAccessTracker
import call.anonycall.presenter.BaseCallPresenter
import me.zennerel.call.activity.CallOutActivity
import me.zennerel.call.service.CallOutService
import me.zennerel.model.data.user.PWUser
import timber.log.Timber

/**
 * Presenter of the outgoing call screen. It starts and binds CallOutService, which runs the call;
 * the screen only forwards its buttons here. initial true starts the call to the callee in the
 * intent (extras calleeId, calleeName); false reattaches to the call the running service holds
 * (a background call brought back, or a recreated screen).
 */
class AnonyCallPresenter(private val activity: CallOutActivity, initial: Boolean) :
        BaseCallPresenter<CallOutActivity>(activity) {

    /**
     * Filled by fetchSelfUser on an initial launch and by restoreState on a recreated screen;
     * otherwise null.
     */
    private var selfUser: PWUser? = null
    private var service: CallOutService? = null
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected or unbindService;
     * unbindService checks it.
     */
    private var serviceBound = false
    /**
     * 0 when the intent carries no calleeId; restoreState can replace it.
     */
    private var calleeId: Int = activity.intent.getIntExtra("calleeId", 0)
    private var calleeName: String? = activity.intent.getStringExtra("calleeName")

    init {
        // The connection is set before startAndBindService, which binds only when it exists.
        connection = object : ServiceConnection {

            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // The cast expects CallOutService.LocalBinder; any other binder would throw a
                // ClassCastException here.
                val callService = (binder as CallOutService.LocalBinder).service
                service = callService
                serviceBound = true
                if (initial) {
                    Timber.d("start the call after service connected")
                    // selfUser was read before binding started (see below).
                    callService.attachActivity(activity, selfUser, calleeId, calleeName)
                    callService.startOutgoingCall()
                    // Reads name, tag and avatar from the service, falling back to the intent's
                    // calleeName for the name.
                    updateCallInfo()
                } else {
                    Timber.d("restore view after service connected")
                    callService.setActivity(activity)
                    restoreCallView()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // Android calls this only when the service connection is lost unexpectedly, not
                // after unbindService, which clears the flag itself.
                service = null
                serviceBound = false
            }
        }

        if (initial) {
            // Binding waits for the user fetch, so the initial branch of onServiceConnected sees
            // selfUser filled.
            fetchSelfUser {
                selfUser = it
                startAndBindService()
            }
        } else {
            startAndBindService()
        }
    }

    override fun startMatch() {
        // A started-service command: action 1 is delivered to CallOutService via startService, not
        // through the binding.
        val intent = Intent(view, CallOutService::class.java)
        intent.putExtra("action", 1)
        view?.startService(intent)
    }

    override fun cancelMatch() {
        val intent = Intent(view, CallOutService::class.java)
        intent.putExtra("action", 2)
        // A SecurityException from startService is ignored, so cancelling never throws.
        try {
            view?.startService(intent)
        } catch (ex: SecurityException) {
            Timber.e(ex)
        }
    }

    /** Back on screen: the float ball goes and a connected call shows its draggable view again. */
    fun onResume() {
        onCancel()
        // Only a call the service reports as active gets its draggable view back; while still
        // calling, nothing is re-shown.
        if (service?.isActive() == true) {
            view?.setCallingVisible(true)
            view?.resetDragLayout()
        }
    }

    /** A closing screen lets the service go at once; the call itself keeps running. */
    fun onPause() {
        // Unbinding on pause only when finishing frees the service early. The later release finds
        // serviceBound false and does not unbind again.
        if (view?.isFinishing == true) {
            unbindService()
        }
    }

    fun onNewIntent() {
        restoreCallView()
    }

    fun saveState(outState: Bundle) {
        // Saved so a recreated presenter (initial false) still knows the user and the callee.
        outState.putParcelable("selfUser", selfUser)
        outState.putInt("calleeId", calleeId)
        outState.putString("calleeName", calleeName)
    }

    fun restoreState(savedInstanceState: Bundle) {
        selfUser = savedInstanceState.getParcelable("selfUser")
        // A missing key keeps the value taken from the intent.
        calleeId = savedInstanceState.getInt("calleeId", calleeId)
        calleeName = savedInstanceState.getString("calleeName", calleeName)
    }

    /** The screen is destroyed: its subscriptions end and the service is unbound but keeps running. */
    fun release() {
        dispose()
        unbindService()
    }

    /** The call is connected: the own call background replaces the default one. */
    fun onSpeakingStarted() {
        // Called once the call is connected; a null selfBackgroundUrl is passed through to the
        // screen as is.
        view?.setCallingBg(service?.selfBackgroundUrl)
    }

    /** Opens the callee's profile; the call goes on in the background (float ball). */
    fun showUserInfo() {
        // Without overlay permission the request page opens and the profile does not, so the user
        // must tap again after granting.
        if (!hasOverlayPermission(view)) {
            requestOverlayPermission(view)
            return
        }
        exitCall(false, true)
        val tracker = ProfileAccessTracker.withActivity(activity)
        // For example, before the service connects, remoteUid is unavailable and calleeId from the
        // intent is used.
        tracker.setTuid(service?.remoteUid ?: calleeId)
        tracker.setFrom("call")
        tracker.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        tracker.launch()
    }

    /** Speaker (foreground) or earpiece ("voice mode"); the button is selected in voice mode. */
    fun switchVoiceMode() {
        // While on speaker the button becomes selected and the call goes to the earpiece;
        // otherwise the reverse.
        if (service?.isForeground() == true) {
            view?.setVoiceModeSelected(true)
            service?.enterBackground()
        } else {
            view?.setVoiceModeSelected(false)
            service?.enterForeground()
        }
    }

    fun toggleMute() {
        // The button state is set before the service call, so the button always shows the state
        // being entered.
        if (service?.muted == true) {
            view?.setMuteSelected(false)
            service?.unmuteMic()
        } else {
            view?.setMuteSelected(true)
            service?.muteMic()
        }
    }

    fun hangup() {
        endCall()
    }

    /** The service ends the call (and keeps its record) before it is unbound and stopped. */
    fun endCall() {
        // The call is ended first, then the service is unbound and stopped, and only then does the
        // screen close.
        service?.endCallFromUi()
        unbindAndStopService()
        view?.finish()
    }

    /** "充值" in the low-balance dialog keeps the warning on for the next low balance; "取消" turns it off. */
    fun setRechargeChoice(recharge: Boolean) {
        service?.setBalanceWarningEnabled(recharge)
    }

    /** Results come back from the overlay permission page (request 2309). */
    fun handleActivityResult(tag: String, requestCode: Int) {
        requestPermission(tag, requestCode)
    }

    private fun updateCallInfo() {
        // For example, with no remoteName from the service and no calleeName, the nickname is set
        // to "".
        val name = service?.remoteName ?: calleeName
        view?.setNickname(if (TextUtils.isEmpty(name)) "" else name)
        val tag = service?.tagsLabel
        // An empty or missing tag label hides the tag instead of showing blank text.
        if (TextUtils.isEmpty(tag)) view?.hideTag() else view?.showTag(tag)
        view?.loadAvatar(service?.avatarUrl)
    }

    private fun restoreCallView() {
        // Does nothing until the service is connected.
        val callService = service ?: return
        if (callService.isActive()) {
            view?.showSpeakingUi(false)
            view?.setMuteSelected(callService.muted)
            // The voice-mode button is selected when the service is not in the foreground, which
            // matches switchVoiceMode.
            view?.setVoiceModeSelected(!callService.isForeground())
        } else {
            view?.showCallingUi()
        }
        updateCallInfo()
    }

    /** The service is started before binding so it keeps running after unbindService. */
    private fun startAndBindService() {
        val intent = Intent(view, CallOutService::class.java)
        view?.startService(intent)
        // With no connection object, the service is only started, not bound.
        connection?.let { conn ->
            view?.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        }
    }

    /** Unbinds without stopping; the flag keeps a second call from unbinding twice. */
    private fun unbindService() {
        connection?.let {
            if (serviceBound) {
                // The flag is cleared before the unbind call, so a re-entrant call cannot unbind
                // twice.
                serviceBound = false
                view?.unbindService(it)
            }
        }
    }

    private fun unbindAndStopService() {
        unbindService()
        // Stopped after unbinding; the service was also started explicitly, so unbinding alone
        // would not end it.
        view?.stopService(Intent(view, CallOutService::class.java))
    }
}
