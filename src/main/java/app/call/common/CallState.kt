/*
 * Tracks the one active call or live session in a singleton and decides whether a new call,
 * incoming call, playback or recording may go ahead. Refusals show a toast through
 * AppState.context. Most checks test inCall first and then branch on callBusiness, treating an
 * unlinked live guest as free. canStartCall and canStartAnonyCall look only at callBusiness.
 */
package app.call.common

import app.ui.recording.ToastUtils
import call.nav.StringRes
import me.zennerel.model.event.call.CallNotify

object CallState {
    var inCall = false
    var liveAudioActive = false
    var liveGuestLinked = false
    var roomId: String? = null
    var pendingCallNotify: CallNotify? = null
    private var currentCallId = 0L
    var callBusiness = CallBusiness.IDLE

    /**
     * The order is live, then call, then lark. For example, LARK_ROOM fails only the third test
     * and toasts call_busy_lark, while IDLE returns true.
     */
    fun canStartCall(): Boolean {
        if (isLiveType()) {
            showMessage(StringRes.call_busy_live)
            return false
        }
        if (isCallType()) {
            showMessage(StringRes.call_busy_call)
            return false
        }
        if (isLarkType()) {
            showMessage(StringRes.call_busy_lark)
            return false
        }
        return true
    }

    /**
     * While inCall, only an unlinked LIVE_GUEST may still display an incoming call, and any other
     * kind, IDLE included, gives false. Outside a call this always gives true, and it shows no
     * toast.
     */
    fun canDisplayCall(): Boolean {
        if (inCall) {
            when (callBusiness) {
                CallBusiness.LIVE_GUEST -> {
                    if (liveGuestLinked) {
                        return false
                    }
                }
                else -> {
                    return false
                }
            }
        }
        return true
    }

    fun isNotInCall(): Boolean {
        return !inCall
    }

    fun isInCall(): Boolean {
        return inCall
    }

    /**
     * In a call, a live owner may play only while liveAudioActive, and a linked guest likewise. An
     * unlinked guest always may. Every other kind is refused with the calling toast.
     */
    fun canPlayAudio(): Boolean {
        var ret = true
        if (inCall) {
            when (callBusiness) {
                CallBusiness.LIVE_OWNER -> {
                    if (!liveAudioActive) {
                        ret = false
                        showMessage(StringRes.audio_play_is_live_owner)
                    }
                }
                CallBusiness.LIVE_GUEST -> {
                    if (liveGuestLinked && !liveAudioActive) {
                        ret = false
                        showMessage(StringRes.audio_play_is_live_guest_link)
                    }
                }
                else -> {
                    ret = false
                    showMessage(StringRes.audio_play_is_calling)
                }
            }
        }
        return ret
    }

    /**
     * Unlike canPlayAudio, a live owner is refused whatever liveAudioActive is.
     */
    fun canRecordAudio(): Boolean {
        var ret = true
        if (inCall){
            when (callBusiness) {
                CallBusiness.LIVE_OWNER -> {
                    ret = false
                    showMessage(StringRes.audio_record_is_live)
                }
                CallBusiness.LIVE_GUEST -> {
                    if (liveGuestLinked) {
                        ret = false
                        showMessage(StringRes.audio_record_is_live)
                    }
                }
                else -> {
                    ret = false
                    showMessage(StringRes.audio_record_is_calling)
                }
            }
        }
        return ret
    }

    fun isLiveGuest(): Boolean {
        return callBusiness == CallBusiness.LIVE_GUEST
    }

    fun isLiveOwner(): Boolean {
        return callBusiness == CallBusiness.LIVE_OWNER
    }

    /**
     * Same rule as canDisplayCall, and it also shows no toast.
     */
    fun canAnswerCall(): Boolean {
        if (inCall) {
            when (callBusiness) {
                CallBusiness.LIVE_GUEST -> if (liveGuestLinked) return false
                else -> return false
            }
        }
        return true
    }

    fun isCurrentCall(callId: Long): Boolean {
        return callId == currentCallId
    }

    /**
     * A null or empty id on either side never matches, so two null ids give false.
     */
    fun isRoomId(roomId: String?): Boolean {
        return !roomId.isNullOrEmpty()
                && !this.roomId.isNullOrEmpty()
                && this.roomId == roomId
    }

    /**
     * Switching to a new call id drops any notification saved as pending.
     */
    fun setCurrentCallId(callId: Long) {
        pendingCallNotify = null
        currentCallId = callId
    }

    fun canStartAnonyCall(): Boolean {
        if (isLiveType()) {
            showMessage(StringRes.anonycall_busy_live)
            return false
        }
        if (isCallType()) {
            showMessage(StringRes.anonycall_busy_call)
            return false
        }
        if (isLarkType()) {
            showMessage(StringRes.anonycall_busy_lark)
            return false
        }
        return true
    }

    fun isCallType(): Boolean {
        return callBusiness == CallBusiness.CALL || callBusiness == CallBusiness.ANONYCALL
    }

    fun isLarkType(): Boolean {
        return callBusiness == CallBusiness.LARK_TEAM || callBusiness == CallBusiness.LARK_ROOM
    }

    fun isLiveType(): Boolean {
        return callBusiness == CallBusiness.LIVE_OWNER || callBusiness == CallBusiness.LIVE_GUEST
    }

    /**
     * Both live sub-flags are cleared here, so callers must set liveGuestLinked or liveAudioActive
     * after this call, not before.
     */
    fun setCallState(inCall: Boolean, callBusines: CallBusiness, roomId: String?) {
        this.inCall = inCall
        this.callBusiness = callBusines
        this.roomId = roomId
        this.liveGuestLinked = false
        this.liveAudioActive = false
    }

    fun showMessage(msgId: Int) {
        ToastUtils.show(AppState.context, msgId, 0)
    }
}
