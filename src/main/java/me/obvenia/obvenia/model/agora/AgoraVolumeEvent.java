/*
 * Wraps the per-speaker volume array reported by the Agora RTC engine as a call event.
 */
package me.obvenia.obvenia.model.agora;

import io.agora.rtc.IRtcEngineEventHandler;

public class AgoraVolumeEvent extends AgoraCallEvent {
    public IRtcEngineEventHandler.AudioVolumeInfo[] speakers;
    public AgoraVolumeEvent(IRtcEngineEventHandler.AudioVolumeInfo[] speakers) {
        super();
        this.speakers = speakers;
    }
}
