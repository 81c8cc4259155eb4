/*
 * Keeps one TLS link to a TV remote service, with a daemon reader thread that connects,
 * handshakes, and passes each incoming frame to handle. Replies and commands are built with
 * PbWriter and queued on a single writer thread, so writes keep their order and stay off the
 * reader thread. Handle answers set-up messages, learns the IME counters that text needs, and
 * reports readiness and volume through Callback. Any failure, or the end of the read loop, goes
 * through closeOnce, which shuts everything down and notifies the callback unless close was
 * already called.
 */
package com.zennelin.tvremote

import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import javax.net.ssl.SSLSocket

class RemoteConn(
    private val host: String,
    private val id: Identity,
    private val cb: Callback,
    private val port: Int = 6466,
) {
    interface Callback {
        fun onReady(model: String)
        fun onVolume(level: Int, max: Int, muted: Boolean)
        fun onClosed(everReady: Boolean, error: Throwable?)
    }

    companion object {
        // Feature bits this client supports.
        const val OURS = 615L
    }

    /**
     * Holds the advertised bits masked with OURS and is echoed back in the replies to messages 1
     * and 2.
     */
    @Volatile private var features = 0L

    @Volatile private var sock: SSLSocket? = null
    @Volatile private var closed = false
    @Volatile private var ready = false
    /**
     * Zero means not learned yet; both counters are filled from IME messages and sent with every
     * text edit.
     */
    @Volatile private var fieldCounter = 0L
    @Volatile private var imeCounter = 0L
    @Volatile private var modelName = ""

    /**
     * After close shuts this executor down, send drops frames silently through
     * RejectedExecutionException.
     */
    private val writer: ExecutorService = Executors.newSingleThreadExecutor()

    fun start() {
        Thread({ run() }, "tv-remote-read").apply { isDaemon = true }.start()
    }

    private fun send(b: ByteArray) {
        val s = sock ?: return
        try {
            writer.execute {
                try {
                    Frames.write(s.outputStream, b)
                } catch (_: Exception) {
                    // Closing the socket makes the blocked read in run throw, so a write failure
                    // ends in closeOnce with that error.
                    try { s.close() } catch (_: Exception) {}
                }
            }
        } catch (_: RejectedExecutionException) {}
    }

    private fun run() {
        try {
            val s = id.sslContext().socketFactory.createSocket() as SSLSocket
            // Set before connect so that close can abort a connect still in progress.
            sock = s
            s.connect(InetSocketAddress(host, port), 6000)
            // A read that waits longer than this throws SocketTimeoutException, which describe
            // reports as unreachable.
            s.soTimeout = 25000
            s.tcpNoDelay = true
            s.startHandshake()
            while (!closed) {
                // A null frame ends the loop, and the link closes with no error.
                val frame = Frames.read(s.inputStream) ?: break
                handle(PbMsg(frame))
            }
        } catch (t: Throwable) {
            closeOnce(t)
            return
        }
        closeOnce(null)
    }

    private fun handle(m: PbMsg) {
        // Only the first matching field is handled for each message.
        when {
            m.has(1) -> {
                val cfg = m.msg(1)!!
                // Keep only the advertised feature bits that this client supports.
                features = cfg.long(1) and OURS
                val di = cfg.msg(2)
                // Trimming removes the joining space when one part is empty.
                modelName = di?.let { "${it.str(2)} ${it.str(1)}".trim() } ?: ""
                send(PbWriter().msg(1) { int(1, features); msg(2) {
                    int(3, 1); str(4, "1"); str(5, "atvremote"); str(6, "1.0.0")
                } }.toBytes())
            }
            m.has(2) -> send(PbWriter().msg(2) { int(1, features) }.toBytes())
            // Echoes the number from message 8 back in message 9.
            m.has(8) -> send(PbWriter().msg(9) { int(1, m.msg(8)!!.long(1)) }.toBytes())
            // Latched so onReady fires at most once per connection.
            m.has(40) -> if (!ready) {
                ready = true
                cb.onReady(modelName)
            }
            m.has(20) -> {   // ime batch edit — learn field + counter for text
                val e = m.msg(20)!!
                e.msg(1)?.let { imeCounter = it.long(1) }
                // A zero value never overwrites a field counter that is already known.
                e.msg(2)?.let { if (it.long(1) != 0L) fieldCounter = it.long(1) }
            }
            m.has(22) -> m.msg(22)!!.msg(2)?.let { fieldCounter = it.long(1) }
            m.has(21) -> {   // ime show request — first one seeds both
                val r = m.msg(21)!!
                if (imeCounter == 0L) imeCounter = r.long(1)
                if (fieldCounter == 0L) fieldCounter = r.long(2)
            }
            m.has(50) -> {   // volume level
                val v = m.msg(50)!!
                // Level comes from field 7, max from field 6, and muted is true when field 8 is
                // non-zero.
                cb.onVolume(v.long(7).toInt(), v.long(6).toInt(), v.long(8) != 0L)
            }
        }
    }

    /** One key press, keyed by Android KEYCODE. */
    fun key(code: Int, direction: Long = 3) {
        send(PbWriter().msg(10) {
            int(1, code.toLong())  // keycode = the Android KEYCODE_* number
            int(2, direction)
        }.toBytes())
    }

    /** Type into the focused text field. */
    fun text(s: String) {
        if (s.isEmpty()) return
        // Length in UTF-16 units, used for both positions; for example, "abc" sends 3 and 3.
        val len = s.length.toLong()
        send(PbWriter().msg(21) {
            int(1, imeCounter)
            int(2, fieldCounter)
            msg(3) {
                int(1, 1)
                msg(2) { int(1, len); int(2, len); str(3, s) }
            }
        }.toBytes())
    }

    fun launch(link: String) {
        if (link.isBlank()) return
        send(PbWriter().msg(90) { str(1, link.trim()) }.toBytes())
    }

    fun close() {
        // Set first so the reader loop stops and closeOnce skips the callback.
        closed = true
        try { sock?.close() } catch (_: Exception) {}
        writer.shutdown()
    }

    // Closes the link and reports it unless it was closed on purpose.
    private fun closeOnce(e: Throwable?) {
        // Read before close() because close sets closed to true.
        val wasReady = ready
        val wasClosed = closed
        close()
        if (!wasClosed) cb.onClosed(wasReady, e)
    }
}
