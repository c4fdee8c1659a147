/*
 * start and stop change the core service's heartbeat pace. LocalDataManager builds small JSON
 * packets, each with a msgType plus call fields, and hands them to the core service's TCP client.
 * Everything goes through CoreService.instance, so each call does nothing when the service is not
 * running or its tcpClient is null, and nothing reports that a packet was dropped. Packets with a
 * csn are the ones resent until answered; the others go out once.
 */
package app.timer

import android.content.Intent
import app.call.common.AppState
import me.zennerel.core.service.CoreService
import org.json.JSONObject

/**
 * The pace of the core service's TCP heartbeat, as screens set it: [start] with a quicker beat
 * while a screen needs one (lark room 3 s, lark match 10 s), [stop] to go back to the pace of the
 * current call business (see CoreService.startHeartbeat). Nothing happens while the link is not
 * signed in; the heartbeat starts with the sign-in.
 */
object CountdownTimer {

    @JvmStatic
    fun start(seconds: Long) {
        // seconds is passed straight through. For example, start(3) while signed in makes the
        // service beat every 3 seconds, while start(3) before sign-in has no effect and is not
        // remembered.
        CoreService.instance?.takeIf { it.isAuthed() }?.scheduleHeartbeat(seconds)
    }

    @JvmStatic
    fun stop() {
        // Also gated on sign-in, so stop before sign-in changes nothing.
        CoreService.instance?.takeIf { it.isAuthed() }?.startHeartbeat()
    }

    /**
     * The core service's TCP link as the rest of the app sees it.
     */
    object LocalDataManager {

        /** Hang-up / turn-away request; the server tells the caller with 5119. */
        const val MSG_HANG_UP = 5118

        /** True while the link is connected and signed in. */
        @JvmStatic
        fun isConnected(): Boolean = CoreService.instance?.isAuthed() == true

        /** Connects the link again, starting the core service when it is not running. */
        @JvmStatic
        fun connect() {
            val service = CoreService.instance
            // A running service reconnects directly; otherwise the service is started from the
            // application context held by AppState.
            if (service != null) {
                service.connectAsync()
            } else {
                val context = AppState.context
                context.startService(Intent(context, CoreService::class.java))
            }
        }

        /**
         * Turns away the call that is ringing here: the server hangs it up and hands [msg] to the
         * caller (null: no text). [scene] is a RecordScene ordinal telling why.
         */
        @JvmStatic
        fun sendMessage(msg: String?, scene: Int) {
            val packet = JSONObject()
            packet.put("msgType", MSG_HANG_UP)
            // A null msg is sent as an empty string, so the content key is always present.
            packet.put("content", msg ?: "")
            packet.put("scene", scene)
            CoreService.instance?.tcpClient?.send(packet)
        }

        /** Call request; the server answers 4866 (CallStartResponse) and rings the callee (4867). */
        const val MSG_CALL_START = 4865

        /** Anonymous match request; the server answers 5122 and pairs two waiting users (5123). */
        const val MSG_ANONYCALL_START = 5121

        /** Asks the server for an anonymous partner. */
        @JvmStatic
        fun startAnonycall() {
            val packet = JSONObject()
            packet.put("msgType", MSG_ANONYCALL_START)
            // The csn is the prefix plus the current time in milliseconds; its presence is what
            // marks the packet for resending until the start answer arrives.
            packet.put("csn", "anonycall-${System.currentTimeMillis()}")
            CoreService.instance?.tcpClient?.send(packet)
        }

        /** Anonymous call: change the partner (the call ends; 5126, the partner gets 5127). */
        const val MSG_ANONYCALL_CHANGE = 5125

        /** Anonymous call: reveal oneself to the partner (5129, the partner gets 5130). */
        const val MSG_ANONYCALL_LIGHT = 5128

        /**
         * Sends [msgType] (change or light) for the anonymous call [callId], once: with no csn it
         * is not sent again (the core service clears csns only of the start answers).
         */
        @JvmStatic
        fun sendAnonycall(msgType: Int, callId: Long) {
            val packet = JSONObject()
            packet.put("msgType", msgType)
            // No csn here, so a lost change or light request is not sent again.
            packet.put("callId", callId)
            CoreService.instance?.tcpClient?.send(packet)
        }

        /** The callee answers; the server sends both sides the voice channel (4869). */
        const val MSG_CALL_ACCEPT = 4868

        /** Answers call [callId], which is ringing here. */
        @JvmStatic
        fun acceptCall(callId: Long) {
            val packet = JSONObject()
            packet.put("msgType", MSG_CALL_ACCEPT)
            // Also sent without a csn, so only one attempt is made.
            packet.put("callId", callId)
            CoreService.instance?.tcpClient?.send(packet)
        }

        /** The call's audio is connected; the server counts the call's time from here. */
        const val MSG_CALL_CONNECTED = 4870

        /** The call ended here; the server tells the other side (4872) and keeps the call record. */
        const val MSG_CALL_STOP = 4871

        /** Calls user [calleeId]. The request is sent again until its answer arrives. */
        @JvmStatic
        fun markCallStarted(calleeId: Int) {
            val packet = JSONObject()
            packet.put("msgType", MSG_CALL_START)
            packet.put("calleeId", calleeId)
            // Example: calleeId 42 gives a csn of "call-42-" followed by the current milliseconds,
            // so repeated calls to the same user get different csns.
            packet.put("csn", "call-$calleeId-${System.currentTimeMillis()}")
            CoreService.instance?.tcpClient?.send(packet)
        }

        /** Call [callId] is connected (the other side joined the voice channel). */
        @JvmStatic
        fun markCallConnected(callId: Long) {
            val packet = JSONObject()
            packet.put("msgType", MSG_CALL_CONNECTED)
            packet.put("callId", callId)
            CoreService.instance?.tcpClient?.send(packet)
        }

        /** Call [callId] ended for [finishType] (a CallEndReason ordinal); the server records it. */
        @JvmStatic
        fun saveCallRecord(callId: Long, finishType: Int) {
            val packet = JSONObject()
            packet.put("msgType", MSG_CALL_STOP)
            packet.put("callId", callId)
            // finishType goes in as the raw ordinal, so reordering CallEndReason would change what
            // the server records.
            packet.put("finishType", finishType)
            CoreService.instance?.tcpClient?.send(packet)
        }

        /**
         * Ends the link's session (its sign-in belongs to the account that was signed in) and
         * connects again, which signs in again when an account is signed in now.
         */
        @JvmStatic
        fun clear() {
            // With no running service there is no session to end, and nothing is started.
            val service = CoreService.instance ?: return
            // Disconnect comes first so the reconnect opens a fresh session instead of keeping the
            // old sign-in.
            service.disconnect()
            service.connectAsync()
        }
    }
}
