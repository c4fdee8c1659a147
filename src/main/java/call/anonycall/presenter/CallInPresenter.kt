/*
 * Presenter for an incoming-call screen that drives CallInActivity from a bound CallInService.
 * When constructed it sets up a ServiceConnection, then starts and binds the service, first
 * fetching the current user if initial is true, and checks the audio-record permission. Once
 * connected, the initial path reads a CallNotify from the intent's "bd" bundle, joins and starts
 * the call, and the restore path reattaches the activity and redraws the view from the service's
 * state. Mute, voice mode, hang-up and reject forward to the service and mirror its state into
 * view toggles. Ending a call unbinds and stops the service and then finishes the activity, and
 * serviceBound prevents a second unbind.
 */
package call.anonycall.presenter

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import app.call.common.CallState
import app.download.PermissionUtils
import app.profile.ProfileAccessTracker
import me.zennerel.call.activity.CallInActivity
import me.zennerel.call.service.CallInService
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.event.call.CallNotify
import timber.log.Timber

/**
 * initial selects between joining a new call from the intent and restoring the view of a call the
 * service already holds.
 */
class CallInPresenter(private val activity: CallInActivity, initial: Boolean) :
        BaseCallPresenter<CallInActivity>(activity) {

    private var selfUser: PWUser? = null
    private var serviceBound: Boolean = false
    private var service: CallInService? = null
    /**
     * Stays true until checkRecordPermission runs, and gates resumeCall in onPermissionChecked.
     */
    private var hasAudioPermission: Boolean = true

    init {
        // The connection must be assigned before startAndBindService runs, because that method
        // binds only when connection is non-null.
        connection = object : ServiceConnection {

            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                service = (binder as CallInService.Binder).service
                serviceBound = true
                if (initial) {
                    Timber.d("initial view after service connected")
                    var callData = view?.intent?.getBundleExtra("bd")?.getParcelable<CallNotify>(CallNotify.KEY_CALL_EVENT)
                    if (callData == null) { //防止意外发生，无数据时不处理
                        view?.showToast("通话异常")
                        view?.finish()
                        return
                    }
                    // If the notified call id matches the current call in CallState, the screen
                    // finishes instead of joining.
                    if (CallState.isCurrentCall(callData.callId)) {
                        view?.showToast("对方已挂断")
                        view?.finish()
                        return
                    }
                    // On this path selfUser is already set, because startAndBindService runs only
                    // inside the fetchSelfUser callback.
                    service?.joinCall(activity, selfUser, callData)
                    service?.startCall()
                    updateCallInfo()
                } else {
                    Timber.d("restore view after service connected")
                    service?.attachActivity(activity)
                    restoreCallView()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                Timber.d("onServiceDisconnected")
                service = null
                serviceBound = false
            }
        }

        if (initial) {
            fetchSelfUser {
                selfUser = it
                startAndBindService()
            }
        } else {
            startAndBindService()
        }
        // Runs right after binding is requested, without waiting for the connection.
        checkRecordPermission()
    }

    /**
     * Without overlay permission it requests the permission and returns without exiting the call.
     * The profile is opened only while a service is bound, using the remote user id.
     */
    fun startMatching() {
        if (!hasOverlayPermission(view)) {
            requestOverlayPermission(view)
            return
        }
        exitCall(false, true)
        val tracker = ProfileAccessTracker.withActivity(activity)
        tracker.setGreetingSource("匹配")
        service?.let {
            tracker.setTuid(it.remoteUid)
            tracker.setFrom("call")
            tracker.setFlags(65536)
            tracker.launch()
        }
    }

    override fun onCancel() {
        super.onCancel()
        // Does nothing more when no service is bound. An active call brings the calling view back
        // and resets its drag position.
        service ?: return
        if (service?.isActive() == true) {
            view?.setCallingVisible(true)
            view?.resetDragPosition()
        }
    }

    override fun startMatch() {
        // startMatch and cancelMatch both use startService with an "action" extra, 1 here and 2 in
        // cancelMatch, rather than the bound service object.
        val intent = Intent(view, CallInService::class.java)
        intent.putExtra("action", 1)
        view?.startService(intent)
    }

    override fun cancelMatch() {
        val intent = Intent(view, CallInService::class.java)
        intent.putExtra("action", 2)
        try {
            view?.startService(intent)
        } catch (ex: SecurityException) {

        }
    }

    fun onPermissionChecked() {
        // Checks the permission again. If it is still missing, this requests it once more and
        // returns without resuming.
        checkRecordPermission()
        if (!hasAudioPermission) return
        service?.resumeCall()
        view?.showConnecting()
    }

    fun checkRecordPermission() {
        // If there is no view, hasAudioPermission keeps its previous value.
        view?.let {
            if (!PermissionUtils.checkPermissions(it,
                            Manifest.permission.RECORD_AUDIO)) {
                hasAudioPermission = false
                // The grant arrives asynchronously under request code 2307. hasAudioPermission
                // stays false until a later check finds the permission.
                ActivityCompat.requestPermissions(it,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        2307)
            } else {
                hasAudioPermission = true
            }
        }
    }

    fun switchVoiceMode() {
        // While the service is in the foreground, voice mode is shown as selected and the service
        // moves to the background. Otherwise the reverse happens.
        if (service?.isForeground() == true) {
            view?.setVoiceModeSelected(true)
            service?.enterBackground()
        } else {
            view?.setVoiceModeSelected(false)
            service?.enterForeground()
        }
    }

    fun toggleMute() {
        if (service?.isMuted() == true) {
            view?.setMuteSelected(false)
            service?.unmuteMic()
        } else {
            view?.setMuteSelected(true)
            service?.muteMic()
        }
    }

    fun hangUp() {
        var callService = service
        // An active call ends and notifies the remote side. Otherwise the reject options are
        // shown, which can lead to rejectCall.
        if (callService?.isActive() == true) {
            endCall(true)
        } else {
            view?.showRejectOptions()
        }
    }

    /**
     * Unlike unbindAndStopService, this leaves the service running, so a later screen can bind and
     * restore.
     */
    fun unbindService() {
        cancelCallNotification()
        connection?.let {
            if (serviceBound) {
                serviceBound = false
                view?.unbindService(it)
            }
        }
    }

    /**
     * Picks one view in this order: in-call, then incoming, then waiting. Nickname and tag are
     * applied in all three cases.
     */
    fun restoreCallView() {
        val callService = service
        callService ?: let {
            Timber.d("service is null")
            return
        }
        Timber.d("restore view")
        if (callService.isInCallState()) {
            view?.showSpeakingState(false)
            view?.setAvatar(service?.getAvatarUrl())

            if (service?.isMuted() == true) {
                view?.setMuteSelected(true)
            } else {
                view?.setMuteSelected(false)
            }
            if (service?.isForeground() == true) {
                view?.setVoiceModeSelected(false)
            } else {
                view?.setVoiceModeSelected(true)
            }
        } else if (callService.isIncomingState()) {
                view?.showIncomingCallView()
        } else {
            view?.showWaitingResponse()
        }
        // A null or empty remote name is shown as an empty string.
        if (TextUtils.isEmpty(callService.remoteName)) {
            view?.setNickname("")
        } else {
            view?.setNickname(callService.remoteName)
        }
        val tagText = callService.getTagText()
        if (TextUtils.isEmpty(tagText)) {
            view?.hideTag()
        } else {
            view?.setTagText(tagText)
        }
    }

    /** Removes the notification CoreService posted for this incoming call while in the background. */
    private fun cancelCallNotification() {
        // The notification id is callId.hashCode(), so it must equal the id used when the
        // notification was posted.
        val callData = view?.intent?.getBundleExtra("bd")?.getParcelable<CallNotify>(CallNotify.KEY_CALL_EVENT) ?: return
        view?.let { NotificationManagerCompat.from(it).cancel(callData.callId.hashCode()) }
    }

    fun updateCallingBackground() {
        view?.setCallingBg(service?.selfBackgroundUrl)
    }

    private fun updateCallInfo() {
        val name = service?.remoteName
        if (TextUtils.isEmpty(name)) {
            view?.setNickname("")
        } else {
            view?.setNickname(name)
        }

        val tagText = service?.getTagText()
        if (TextUtils.isEmpty(tagText)) {
            view?.hideTag()
        } else {
            view?.setTagText(tagText)
        }
        view?.setAvatar(service?.getAvatarUrl())
    }

    fun startAndBindService() {
        // The service is started before it is bound, so it keeps running after unbinding.
        // BIND_AUTO_CREATE creates it if needed.
        val intent = Intent(view, CallInService::class.java)
        view?.startService(intent)
        connection?.let { conn ->
            view?.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        }
    }

    fun unbindAndStopService() {
        connection?.let { conn ->
            if (serviceBound) {
                serviceBound = false
                view?.unbindService(conn)
            }
        }
        // Stopped after unbinding, whether or not a binding existed.
        val intent = Intent(view, CallInService::class.java)
        view?.stopService(intent)
    }

    fun saveState(outState: Bundle) {
        // Only selfUser is saved; the call itself is restored from the service after rebinding.
        outState.putParcelable("selfUser", selfUser)
    }

    fun restoreState(savedInstanceState: Bundle) {
        selfUser = savedInstanceState.getParcelable<PWUser>("selfUser")
    }

    fun endCall(notifyRemote: Boolean) {
        // The service ends the call before unbinding, and the activity finishes last.
        service?.endCall(notifyRemote)
        unbindAndStopService()
        view?.finish()
    }

    fun rejectCall(reason: String) {
        // The reason is sent first, then the call ends without notifyRemote.
        service?.sendRejectReason(reason)
        endCall(false)
    }
}
