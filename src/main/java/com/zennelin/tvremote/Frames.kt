package com.zennelin.tvremote

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Message framing on the TLS stream: each message follows its length as a varint. */
object Frames {
    fun write(out: OutputStream, b: ByteArray) {
        out.write(PbWriter().varint(b.size.toLong()).toBytes() + b); out.flush()
    }

    /** Returns null when the stream ends before a new frame starts. */
    fun read(input: InputStream): ByteArray? {
        var n = 0; var s = 0
        while (true) {
            val c = input.read()
            if (c < 0) { if (s == 0) return null else throw EOFException("truncated length") }
            n = n or ((c and 0x7f) shl s)
            if (c and 0x80 == 0) break
            // Four bytes give 28 bits, far more than any message needs.
            s += 7; if (s > 21) throw IOException("frame too long")
        }
        return ByteArray(n).also { DataInputStream(input).readFully(it) }
    }
}
