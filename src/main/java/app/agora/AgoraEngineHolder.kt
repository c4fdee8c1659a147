/*
 * Owns one RtcEngine for the whole process, created on first access, plus a single listener slot.
 * Every engine callback is forwarded to whichever listener sits in the slot at that moment. A
 * screen takes over the channel events by assigning itself, and stops them with
 * clearAgoraEventListener. Events that arrive while the slot is empty are dropped.
 */
package app.agora

import app.call.common.AppState
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine

/**
 * Holds the app's single Agora engine, created on first use, and hands its callbacks to the
 * listener of the screen that owns the voice channel now.
 */
class AgoraEngineHolder {

    companion object {
        /** Kotlin callers reach the holder as AgoraEngineHolder.instance too. */
        val instance: Companion
            get() = this

        /**
         * Volatile because screens set it while it is read on the thread the engine delivers its
         * callbacks on.
         */
        @Volatile
        var agoraEventListener: AgoraEventListener? = null

        /**
         * lazy is synchronized by default, so concurrent first calls still create only one engine;
         * if create throws, the next access tries again.
         */
        val engine: RtcEngine? by lazy {
            RtcEngine.create(AppState.context, "YOUR_AGORA_APP_ID", object : IRtcEngineEventHandler() {
                override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                    agoraEventListener?.onJoinChannelSuccess(channel, uid, elapsed)
                }

                override fun onRejoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                    agoraEventListener?.onRejoinChannelSuccess(channel, uid, elapsed)
                }

                override fun onUserJoined(uid: Int, elapsed: Int) {
                    agoraEventListener?.onUserJoined(uid, elapsed)
                }

                override fun onUserOffline(uid: Int, reason: Int) {
                    agoraEventListener?.onUserOffline(uid, reason)
                }

                override fun onUserMuteAudio(uid: Int, muted: Boolean) {
                    agoraEventListener?.onUserMuteAudio(uid, muted)
                }

                override fun onAudioVolumeIndication(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?, totalVolume: Int) {
                    agoraEventListener?.onAudioVolumeIndication(speakers, totalVolume)
                }

                override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
                    agoraEventListener?.onNetworkQuality(uid, txQuality, rxQuality)
                }

                override fun onConnectionStateChanged(state: Int, reason: Int) {
                    agoraEventListener?.onConnectionStateChanged(state, reason)
                }

                override fun onConnectionLost() {
                    agoraEventListener?.onConnectionLost()
                }
            })
        }

        /**
         * Returns the same engine as the property, for callers that want a function.
         */
        fun rtcEngine(): RtcEngine? = engine

        fun clearAgoraEventListener() {
            agoraEventListener = null
        }

        /** Silences the other speakers, e.g. while the user records a voice message. */
        @JvmStatic
        fun muteRemoteAudio() {
            // Reading engine creates it on first use, so this also sets up the engine if no screen
            // has done so yet.
            engine?.muteAllRemoteAudioStreams(true)
        }

        @JvmStatic
        fun unmuteRemoteAudio() {
            engine?.muteAllRemoteAudioStreams(false)
        }

        /** Back in a voice room: the others are heard again, through the speaker. */
        fun resumeEngine() {
            // Unlike unmuteRemoteAudio, this also switches output to the speakerphone.
            engine?.muteAllRemoteAudioStreams(false)
            engine?.setEnableSpeakerphone(true)
        }
    }
}
