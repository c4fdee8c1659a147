/*
 * Stand-in for Agora RTC's io.agora.rtc.IRtcEngineEventHandler (the native SDK is not served):
 * only the callbacks the app overrides. The stand-in RtcEngine calls them on its worker thread.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /** One speaker's volume in a volume indication; uid 0 is the local user. */
    public static class AudioVolumeInfo {
        public int uid;
        public int volume;

        public AudioVolumeInfo() {
        }

        public AudioVolumeInfo(int uid, int volume) {
            this.uid = uid;
            this.volume = volume;
        }
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onConnectionLost() {
    }
}
