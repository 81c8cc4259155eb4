/*
 * Encodes protobuf fields by appending them to one buffer, and each method returns the writer so
 * calls can be chained. A nested message is built in its own writer and then written as a
 * length-delimited field.
 */
package com.zennelin.tvremote

import java.io.ByteArrayOutputStream

/** Minimal proto3 wire encoder (varint, ints, bytes, strings, nested messages). */
class PbWriter {
    private val o = ByteArrayOutputStream()
    fun varint(value: Long): PbWriter {
        var v = value
        // Writes the low 7 bits with a continuation bit until the rest fits in one byte, so 200
        // becomes 0xC8 0x01.
        while (v and 0x7fL.inv() != 0L) { o.write(((v and 0x7f) or 0x80).toInt()); v = v ushr 7 }
        o.write(v.toInt()); return this
    }
    fun int(f: Int, v: Long) = varint((f shl 3).toLong()).varint(v)
    fun bytes(f: Int, b: ByteArray): PbWriter { varint(((f shl 3) or 2).toLong()).varint(b.size.toLong()); o.write(b); return this }
    fun str(f: Int, s: String) = bytes(f, s.toByteArray(Charsets.UTF_8))
    fun msg(f: Int, b: PbWriter.() -> Unit): PbWriter { val w = PbWriter(); w.b(); return bytes(f, w.toBytes()) }
    fun toBytes(): ByteArray = o.toByteArray()
}
