/*
 * Keeps one socket at a time. connect closes any old socket, opens a new one and starts a daemon
 * reader thread bound to it. send encodes on the caller's thread and writes on one daemon writer
 * thread that outlives reconnects. socket and output are volatile because the caller, reader and
 * writer threads all read them. close clears both before closing, which is how the reader tells a
 * deliberate close from a lost link.
 */
package app.base.core.tcp

import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One TCP connection to the signalling server.
 *
 * Framing: every packet, both ways, is a 4-byte big-endian length followed by that many bytes of
 * UTF-8 JSON (one object with at least "msgType").
 *
 * [connect] blocks until the socket is open; packets are then read on a reader thread and handed to
 * [callback]. [send] queues the packet on a writer thread, so it may be called from the main thread.
 * The object can be connected again after [close].
 */
class TcpConnection(private val callback: TcpCallback) {

    @Volatile
    private var socket: Socket? = null
    @Volatile
    private var output: DataOutputStream? = null
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "tcpWriter").apply { isDaemon = true }
    }

    /** Opens a connection to [host]:[port]; false when it could not be opened. */
    fun connect(host: String, port: Int): Boolean {
        close()
        val s = Socket()
        return try {
            s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            s.tcpNoDelay = true
            s.keepAlive = true
            output = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
            // socket is set before the reader starts, so even an immediate read failure matches
            // socket === s and is reported.
            socket = s
            Thread({ readLoop(s) }, "tcpReader").apply {
                isDaemon = true
                start()
            }
            true
        } catch (e: IOException) {
            Timber.w("TCP : connect $host:$port failed: ${e.message}")
            try {
                // The failed socket is closed here, and the fields stay cleared by the close() at
                // the start of connect.
                s.close()
            } catch (ignored: IOException) {
            }
            false
        }
    }

    private fun readLoop(s: Socket) {
        try {
            val input = DataInputStream(BufferedInputStream(s.getInputStream()))
            while (true) {
                // For example, {"msgType":1} is 13 bytes and is sent after the header 00 00 00 0D;
                // when the server closes, readInt ends with EOFException, which is an IOException.
                val length = input.readInt()
                // A negative length, or one above 1 shl 20 = 1048576 bytes, means the stream is
                // out of step, so the connection ends instead of allocating that buffer.
                if (length < 0 || length > MAX_PACKET_BYTES) {
                    throw IOException("bad packet length $length")
                }
                val body = ByteArray(length)
                input.readFully(body)
                val packet = try {
                    JSONObject(String(body, StandardCharsets.UTF_8))
                } catch (e: JSONException) {
                    // A packet that is not a JSON object is skipped; the stream stays in step.
                    Timber.w("TCP : dropped a packet that is not JSON")
                    continue
                }
                callback.sendPacket(packet)
            }
        } catch (e: IOException) {
            Timber.i("TCP : read ended: ${e.message}")
        }
        // Only a connection that is still the current one was lost; close() clears it first, so a
        // connection closed on purpose is not reported.
        if (socket === s) {
            close()
            callback.onDisconnected()
        }
    }

    /** Queues [packet] for sending; it is dropped when no connection is open. */
    fun send(packet: JSONObject) {
        val bytes = packet.toString().toByteArray(StandardCharsets.UTF_8)
        writer.execute {
            // output is read when the task runs, so a packet queued before close() or before any
            // connection exists is dropped.
            val out = output ?: return@execute
            try {
                synchronized(out) {
                    // The length and body go into the buffer and are flushed together as one
                    // frame.
                    out.writeInt(bytes.size)
                    out.write(bytes)
                    out.flush()
                }
            } catch (e: IOException) {
                // The reader sees the broken connection too and reports it.
                Timber.w("TCP : send failed: ${e.message}")
            }
        }
    }

    /** Closes the current connection, if any. */
    fun close() {
        val s = socket
        socket = null
        output = null
        try {
            s?.close()
        } catch (ignored: IOException) {
        }
    }

    /**
     * No connection yet, or a closed one, reads as false.
     */
    fun isConnected(): Boolean = socket?.let { it.isConnected && !it.isClosed } ?: false

    companion object {
        /**
         * Applies only to opening the socket; no read timeout is set, so the reader blocks until
         * data arrives, the socket closes or an error occurs.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val MAX_PACKET_BYTES = 1 shl 20
    }
}
