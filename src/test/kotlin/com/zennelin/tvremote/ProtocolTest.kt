/*
 * Tests the wire layer apart from the UI: Frames and the PbWriter and PbMsg codec on byte arrays,
 * describe's mapping of exceptions to failure kinds, and one Pairing run against a StandInTv on
 * the loopback ports. The last test computes the TV's check byte itself, so that only the TV's own
 * digest comparison can reject the code.
 */
package com.zennelin.tvremote

import com.zennelin.tvremote.stubs.StandInTv
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import javax.net.ssl.SSLSocket

/** The wire rules under pairing and the remote: framing, the message codec, failure kinds. */
class ProtocolTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun framesCarryTheirLengthAndEndCleanly() {
        val out = ByteArrayOutputStream()
        val big = ByteArray(300) { it.toByte() }
        Frames.write(out, byteArrayOf(7)); Frames.write(out, big)
        val bytes = out.toByteArray()
        // 1 fits in one varint byte. 300 takes two varint bytes, 0xAC 0x02.
        assertEquals(1 + 1 + 2 + 300, bytes.size)
        val input = ByteArrayInputStream(bytes)
        assertArrayEquals(byteArrayOf(7), Frames.read(input))
        assertArrayEquals(big, Frames.read(input))
        // A stream that ends exactly between frames gives null.
        assertNull(Frames.read(input))
        // At offset 2 the length reads as 300, but only 98 bytes follow, so readFully throws.
        assertThrows(EOFException::class.java) { Frames.read(ByteArrayInputStream(bytes, 2, 100)) }
        // 0x80 has the continuation bit set and then the stream ends.
        assertThrows(EOFException::class.java) { Frames.read(ByteArrayInputStream(byteArrayOf(0x80.toByte()))) }
    }

    @Test fun messagesRoundTripAndBadOnesAreRefused() {
        val b = PbWriter().int(1, 300).int(2, -1).msg(3) { str(1, "ع") }.int(1, 5).toBytes()
        val m = PbMsg(b)
        // Field 1 appears twice, and long(1) gives the first value, 300.
        assertEquals(300L, m.long(1)); assertEquals(-1L, m.long(2)); assertEquals("ع", m.msg(3)!!.str(1))
        // A field that is absent gives the default passed in.
        assertEquals(9L, m.long(4, 9))
        // A fixed 64-bit field (wire type 1) is skipped.
        assertEquals(1L, PbMsg(byteArrayOf(0x09, 1, 2, 3, 4, 5, 6, 7, 8, 0x10, 1)).long(2))
        // Field 1 is length-delimited and claims 5 bytes, but only 1 follows.
        assertThrows(IOException::class.java) { PbMsg(byteArrayOf(0x0a, 5, 1)) }
        assertThrows(IOException::class.java) { PbMsg(byteArrayOf(0x08, 0x80.toByte())) }
        // 0x0b is field 1 with wire type 3, a type the codec refuses.
        assertThrows(IOException::class.java) { PbMsg(byteArrayOf(0x0b)) }
    }

    @Test fun failuresAreToldApart() {
        assertEquals("closed", describe(null))
        assertEquals("unreachable", describe(ConnectException()))
        assertEquals("unreachable", describe(SocketTimeoutException()))
        assertEquals("dropped", describe(EOFException()))
        assertEquals("error", describe(IllegalStateException()))
    }

    @Test fun aCodeTheTvRejectsAsksForTheCodeAgain() {
        val tv = StandInTv(tmp.newFolder()).start()
        try {
            val id = Identity.loadOrCreate(tmp.newFolder())
            // A separate handshake is made only to read the TV's public key for the digest below.
            val server = (id.sslContext().socketFactory.createSocket() as SSLSocket).use {
                it.connect(InetSocketAddress("127.0.0.1", 6467)); it.startHandshake()
                (it.session.peerCertificates[0] as X509Certificate).publicKey as RSAPublicKey
            }
            val p = Pairing("127.0.0.1", id)
            p.start()
            // A code whose check byte holds for its own two bytes, but whose bytes are not the TV's.
            val client = id.cert.publicKey as RSAPublicKey
            // Tries the tails 0000, 0001 and so on, skipping the TV's own, and hashes them the way
            // StandInTv does: client modulus and exponent, server modulus and exponent, then the
            // two bytes. The first candidate therefore carries a correct check byte.
            val code = (0 until 65536).map { "%04X".format(it) }.filter { it != tv.code.substring(2) }.firstNotNullOf { n ->
                val d = MessageDigest.getInstance("SHA-256").apply {
                    listOf(client.modulus, client.publicExponent, server.modulus, server.publicExponent)
                        .forEach { update(Pairing.unsigned(it)) }
                    update(Pairing.hex(n))
                }.digest()
                "%02X".format(d[0]) + n
            }
            val e = assertThrows(PairingException::class.java) { p.finish(code) }
            // 402 is the status StandInTv replies with when the secret does not match its digest.
            assertEquals("status 402", e.message); assertTrue(e.badCode)
        } finally { tv.stop() }
    }
}
