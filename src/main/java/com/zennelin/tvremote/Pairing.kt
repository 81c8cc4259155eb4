/*
 * Runs a pairing exchange with a TV host over one TLS socket kept in sock. start opens the socket
 * from the identity's SSL context and sends three protobuf requests, each wrapped by outer and
 * checked by read before the next is sent. finish must come after start on that same socket: it
 * checks a six-hex-digit code against a SHA-256 digest of both sides' RSA keys, sends the digest
 * and closes. Failures throw PairingException, with badCode set for status 402 or a rejected code.
 */
package com.zennelin.tvremote

import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import javax.net.ssl.SSLSocket

class Pairing(private val host: String, private val id: Identity, private val port: Int = 6467,
              private val clientName: String = "Demo Remote") {
    private var sock: SSLSocket? = null

    /**
     * Writes field 1 = 2 and field 2 = 200 first, then appends the caller's fields at top level;
     * field 2 is the same status field that read checks.
     */
    private fun outer(b: PbWriter.() -> Unit): ByteArray {
        val w = PbWriter().int(1, 2).int(2, 200)
        w.b(); return w.toBytes()
    }
    private fun send(b: ByteArray) = Frames.write(sock!!.outputStream, b)
    /**
     * A frame of null means the stream ended; a missing status field counts as 200.
     */
    private fun read(expect: Int): PbMsg {
        val b = Frames.read(sock!!.inputStream) ?: throw PairingException("closed")
        val m = PbMsg(b)
        val st = m.long(2, 200)
        if (st != 200L) throw PairingException("status $st", badCode = st == 402L)
        if (!m.has(expect)) throw PairingException("unexpected reply")
        return m
    }

    fun start() {
        // Drops any earlier socket, so calling start again begins a fresh exchange.
        close()
        val s = id.sslContext().socketFactory.createSocket() as SSLSocket
        sock = s
        s.connect(InetSocketAddress(host, port), 6000)
        s.soTimeout = 15_000
        // The handshake must finish here because finish reads the server key from the session's
        // peer certificates.
        s.startHandshake()
        send(outer {
            msg(10) { str(1, "atvremote"); str(2, clientName) }
        })
        // Each request waits for its reply before the next is sent: 10 gets 11, 20 gets 20, 30
        // gets 31.
        read(11)
        send(outer {
            msg(20) { msg(1) { int(1,3); int(2,6) }; int(3, 0x01) }
        })
        read(20)
        send(outer {
            msg(30) { msg(1) { int(1,3); int(2,6) }; int(2, 0x01) }
        })
        read(31)
        s.soTimeout = 15_000
    }

    fun finish(codeIn: String) {
        // Lowercase input and spaces are accepted, so " a1b2c3 " becomes "A1B2C3".
        val code = codeIn.trim().uppercase()
        val s = sock ?: throw PairingException("not started")
        if (code.length != 6 || !code.all { it in "0123456789ABCDEF" })
            throw PairingException("bad format", badCode = true)
        val client = id.cert.publicKey as RSAPublicKey
        val server = (s.session.peerCertificates[0] as X509Certificate).publicKey as RSAPublicKey
        // The digest covers the client modulus and exponent, then the server's, then the code
        // bytes, and changing this order changes the digest.
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(unsigned(client.modulus)); update(unsigned(client.publicExponent))
            update(unsigned(server.modulus)); update(unsigned(server.publicExponent))
            update(hex(code.substring(2)))   // skip the one-byte checksum prefix
        }.digest()
        // For "A1B2C3", bytes 0xB2 and 0xC3 are hashed, and the code passes only if digest[0]
        // masked to 0..255 equals 0xA1 (161).
        if ((digest[0].toInt() and 0xFF) != code.substring(0, 2).toInt(16))
            throw PairingException("code mismatch", badCode = true)
        send(outer { msg(40) { bytes(1, digest) } })
        read(41)
        // After this, sock is null, so a second finish throws "not started".
        close()   // pairing done
    }

    fun close() { try { sock?.close() } catch (_: Exception) {} ; sock = null }

    companion object {
        // Drops the leading sign byte BigInteger adds to positive values
        fun unsigned(n: BigInteger): ByteArray {
            // For example, 255 gives [0x00, 0xFF], which becomes [0xFF].
            val a = n.toByteArray(); return if (a.size > 1 && a[0].toInt() == 0) a.copyOfRange(1, a.size) else a
        }
        /**
         * Two characters make each byte, so "B2C3" gives [0xB2, 0xC3].
         */
        fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it*2, it*2+2).toInt(16).toByte() }
    }
}
