/*
 * Stand-in TV: a stub, not part of the app. A real Android TV can't be had here, so this plays
 * the part of its remote service on 127.0.0.1, as the app's Pairing and RemoteConn expect it:
 * pairing on port 6467 and the remote on 6466, both TLS, asking for the client's certificate.
 * What it prints is the TV's screen: the pairing code, and each key, text and link it gets.
 * Its state lives in memory, so what paired is forgotten when it stops.
 */
package com.zennelin.tvremote.stubs

import com.zennelin.tvremote.Frames
import com.zennelin.tvremote.Identity
import com.zennelin.tvremote.Pairing
import com.zennelin.tvremote.PbMsg
import com.zennelin.tvremote.PbWriter
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class StandInTv(dir: File, private val model: String = "Stand-in TV", private val vendor: String = "Zennelin",
                private val pingMs: Long = 5000) {
    private val id = Identity.loadOrCreate(dir)
    private val random = SecureRandom()
    private val servers = CopyOnWriteArrayList<SSLServerSocket>()
    private val clients = CopyOnWriteArrayList<Socket>()
    /** The encoded certificates of the clients that paired. */
    private val paired = CopyOnWriteArrayList<String>()
    /** Every line the TV printed, for tests to read. */
    val screen = CopyOnWriteArrayList<String>()
    @Volatile var code = ""
    /**
     * The volume starts at a fixed 10 of 30 and changes only on keys 24, 25 and 164, where a real
     * TV reports its own current volume.
     */
    @Volatile var level = 10
    @Volatile var muted = false
    val max = 30

    fun start(): StandInTv {
        listen(6467, ::pairing); listen(6466, ::remote)
        print("listening on 127.0.0.1: pairing 6467, remote 6466")
        return this
    }

    fun stop() {
        servers.forEach { it.close() }; servers.clear()
        clients.forEach { try { it.close() } catch (_: Exception) {} }; clients.clear()
    }

    private fun print(line: String) { screen.add(line); println("[TV] $line") }

    private fun listen(port: Int, serve: (SSLSocket) -> Unit) {
        val ss = id.sslContext().serverSocketFactory.createServerSocket() as SSLServerSocket
        ss.reuseAddress = true; ss.needClientAuth = true
        ss.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        servers.add(ss)
        thread(isDaemon = true, name = "tv-$port") {
            while (!ss.isClosed) {
                val s = try { ss.accept() as SSLSocket } catch (_: Exception) { break }
                clients.add(s)
                thread(isDaemon = true) {
                    try { s.startHandshake(); serve(s) } catch (_: Exception) {} finally { s.close(); clients.remove(s) }
                }
            }
        }
    }

    private fun clientCert(s: SSLSocket) = s.session.peerCertificates[0] as X509Certificate

    private fun reply(s: SSLSocket, status: Int, b: PbWriter.() -> Unit = {}) =
        Frames.write(s.outputStream, PbWriter().int(1, 2).int(2, status.toLong()).apply(b).toBytes())

    private fun pairing(s: SSLSocket) {
        val client = clientCert(s).publicKey as RSAPublicKey
        val server = id.cert.publicKey as RSAPublicKey
        val nonce = ByteArray(2)
        var digest = ByteArray(0)
        while (true) {
            val m = PbMsg(Frames.read(s.inputStream) ?: return)
            when {
                m.has(10) -> reply(s, 200) { msg(11) {} }
                m.has(20) -> reply(s, 200) { msg(20) { msg(1) { int(1, 3); int(2, 6) }; int(3, 1) } }
                m.has(30) -> {
                    reply(s, 200) { msg(31) { msg(1) { int(1, 3); int(2, 6) }; int(2, 1) } }
                    random.nextBytes(nonce)
                    digest = MessageDigest.getInstance("SHA-256").apply {
                        update(Pairing.unsigned(client.modulus)); update(Pairing.unsigned(client.publicExponent))
                        update(Pairing.unsigned(server.modulus)); update(Pairing.unsigned(server.publicExponent))
                        update(nonce)
                    }.digest()
                    code = "%02X%02X%02X".format(digest[0], nonce[0], nonce[1])
                    print("pairing code: $code")
                }
                m.has(40) -> if (m.msg(40)!!.bytes(1)?.contentEquals(digest) == true) {
                    paired.add(clientCert(s).encoded.contentToString())
                    print("paired")
                    reply(s, 200) { msg(41) {} }
                } else {
                    print("wrong code")
                    reply(s, 402)
                }
            }
        }
    }

    private fun remote(s: SSLSocket) {
        if (clientCert(s).encoded.contentToString() !in paired) { print("refused a client that did not pair"); return }
        val out = s.outputStream
        val send = { b: ByteArray -> synchronized(out) { Frames.write(out, b) } }
        val volume = { send(PbWriter().msg(50) { int(6, max.toLong()); int(7, level.toLong()); int(8, if (muted) 1 else 0) }.toBytes()) }
        val imeCounter = 1L + random.nextInt(1000); val fieldCounter = 1L + random.nextInt(1000)
        send(PbWriter().msg(1) { int(1, 615); msg(2) { str(1, model); str(2, vendor) } }.toBytes())
        send(PbWriter().msg(2) { int(1, 615) }.toBytes())
        // A ping still unanswered when the next one is due ends the connection, as on a TV.
        val pending = AtomicLong()
        thread(isDaemon = true) {
            var n = 0L
            try {
                while (!s.isClosed) {
                    Thread.sleep(pingMs)
                    if (pending.get() != 0L) { print("ping not answered"); s.close() }
                    pending.set(++n); send(PbWriter().msg(8) { int(1, n) }.toBytes())
                }
            } catch (_: Exception) {}
        }
        val answered = HashSet<Int>()
        var ready = false
        while (true) {
            val m = PbMsg(Frames.read(s.inputStream) ?: break)
            when {
                m.has(9) -> pending.compareAndSet(m.msg(9)!!.long(1), 0L)
                m.has(1) || m.has(2) -> {
                    answered.add(if (m.has(1)) 1 else 2)
                    if (answered.size == 2 && !ready) {
                        ready = true
                        // A text field has focus, so the IME show request comes before the go-ahead.
                        send(PbWriter().msg(21) { int(1, imeCounter); int(2, fieldCounter) }.toBytes())
                        send(PbWriter().msg(40) {}.toBytes()); volume()
                        print("connected")
                    }
                }
                m.has(10) -> {
                    val code = m.msg(10)!!.long(1).toInt()
                    print("key $code")
                    when (code) {
                        24 -> { level = minOf(max, level + 1); volume() }
                        25 -> { level = maxOf(0, level - 1); volume() }
                        164 -> { muted = !muted; volume() }
                    }
                }
                m.has(21) -> {
                    val t = m.msg(21)!!
                    val ok = t.long(1) == imeCounter && t.long(2) == fieldCounter
                    print("text \"${t.msg(3)?.msg(2)?.str(3)}\" counters ${if (ok) "match" else "differ"}")
                }
                m.has(90) -> print("link ${m.msg(90)!!.str(1)}")
            }
        }
        print("disconnected")
    }
}

/** Runs the stand-in TV until the process is stopped. */
fun main() {
    StandInTv(File(System.getProperty("java.io.tmpdir"), "stand-in-tv")).start()
    Thread.currentThread().join()
}
