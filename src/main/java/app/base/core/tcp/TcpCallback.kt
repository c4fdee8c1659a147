package app.base.core.tcp

import org.json.JSONObject

/**
 * What a [TcpConnection] reports to its owner (the core service): each packet read from the
 * server, and the loss of a connection that was not closed on purpose. Both are called on the
 * connection's reader thread.
 */
interface TcpCallback {

    /** A packet the server sent (or [TcpClient] made up for a request that got no answer). */
    fun sendPacket(messageBody: JSONObject)

    /** The server closed the connection or reading from it failed. */
    fun onDisconnected()
}
