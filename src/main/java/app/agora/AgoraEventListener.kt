package app.agora

import io.agora.rtc.IRtcEngineEventHandler

/**
 * The engine callbacks a screen wants while it owns the voice channel (call, live room, lark
 * room). Set it as AgoraEngineHolder.agoraEventListener; the holder forwards every callback of the
 * one engine to it.
 */
open class AgoraEventListener : IRtcEngineEventHandler()
