/*
 * Passes every packet to the service's Handler as a message with what 0 and the packet as obj.
 * Requests that carry a csn are also kept in pending, in insertion order and under its own lock,
 * since both callers and the check running on the Handler touch it. A single Runnable,
 * resendCheck, re-sends or fails the entries that are due and reschedules itself while any remain.
 */
package app.base.core.tcp

import android.os.Binder
import android.os.Handler
import android.os.SystemClock
import org.json.JSONObject

/**
 * The sending side of the core service's TCP link, and the binder the service hands to bound
 * components. Packets go to [handler] (the service's sending Handler, which writes them to the
 * connection).
 *
 * A packet that carries a "csn" (a request number) is a request that waits for its answer: it is
 * kept and sent again every [RESEND_INTERVAL_MS] until [removeResendCsn] is called for it (the
 * service does so when the answer arrives). After [MAX_ATTEMPTS] sends it is given up, and
 * [callback] receives a failed answer (msgType of the request + 1, the same csn, code -1), as
 * requests and answers are numbered in pairs (login 4353/4354, heartbeat 4609/4610, ...).
 */
class TcpClient(private val callback: TcpCallback, private val handler: Handler) : Binder() {

    private class Pending(val packet: JSONObject, var sentAt: Long, var attempts: Int)

    private val pending = LinkedHashMap<String, Pending>()

    private val resendCheck = Runnable { resendDue() }

    /** Signs the connection in with the access token ("<type> <token>", as the API uses it). */
    fun sendLogin(token: String?) {
        val packet = JSONObject()
        packet.put("msgType", MSG_LOGIN)
        // A null token is sent as an empty string, and the login packet has no csn, so it is never
        // resent.
        packet.put("token", token ?: "")
        send(packet)
    }

    /** Sends [packet] on the current connection (dropped when there is none). */
    fun send(packet: JSONObject) {
        val csn = packet.optString("csn")
        if (csn.isNotEmpty()) {
            synchronized(pending) {
                // Sending a csn that is already pending replaces its entry and starts its count
                // again at one send.
                pending[csn] = Pending(packet, SystemClock.elapsedRealtime(), 1)
            }
            // Only one check is ever queued, and each new request moves it to five seconds after
            // this send.
            handler.removeCallbacks(resendCheck)
            handler.postDelayed(resendCheck, RESEND_INTERVAL_MS)
        }
        handler.obtainMessage(0, packet).sendToTarget()
    }

    /** The answer to request [csn] arrived: it is not sent again. */
    fun removeResendCsn(csn: String) {
        synchronized(pending) {
            pending.remove(csn)
        }
    }

    private fun resendDue() {
        val now = SystemClock.elapsedRealtime()
        val again = ArrayList<JSONObject>()
        val failed = ArrayList<JSONObject>()
        var left: Boolean
        synchronized(pending) {
            val it = pending.entries.iterator()
            while (it.hasNext()) {
                val entry = it.next()
                val request = entry.value
                // A request sent at 0 ms is resent at 5000 and 10000 (attempts 2 and 3); at 15000
                // attempts is 3, so it fails, and a request with msgType 4609 is answered as 4610
                // with code -1.
                if (now - request.sentAt < RESEND_INTERVAL_MS) continue
                if (request.attempts >= MAX_ATTEMPTS) {
                    it.remove()
                    failed.add(JSONObject().apply {
                        put("msgType", request.packet.optInt("msgType") + 1)
                        put("csn", entry.key)
                        put("code", -1)
                        put("msg", "网络连接超时")
                    })
                } else {
                    request.attempts++
                    request.sentAt = now
                    again.add(request.packet)
                }
            }
            left = pending.isNotEmpty()
        }
        // Resends and failures run after the lock is released, so neither holds it while the
        // Handler or the callback works.
        again.forEach { handler.obtainMessage(0, it).sendToTarget() }
        failed.forEach { callback.sendPacket(it) }
        // With nothing left pending the check stops, and the next request queues it again.
        if (left) {
            handler.postDelayed(resendCheck, RESEND_INTERVAL_MS)
        }
    }

    companion object {
        const val MSG_LOGIN = 4353
        const val RESEND_INTERVAL_MS = 5000L
        const val MAX_ATTEMPTS = 3
    }
}
