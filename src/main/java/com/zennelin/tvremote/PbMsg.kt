/*
 * Parses all of the input in init and keeps every occurrence of each field number, in order. The
 * accessors return only the first occurrence. Fixed 64-bit and 32-bit fields are skipped without
 * being stored, and other wire types throw. Nested messages are parsed only when msg asks for
 * them.
 */
package com.zennelin.tvremote

import java.io.IOException

/** Minimal proto3 wire parser (varint + length-delimited). */
class PbMsg(private val data: ByteArray) {
    private val fields = HashMap<Int, MutableList<Any>>()   // Long for varint, ByteArray for len
    private var p = 0
    init {
        while (p < data.size) {
            // For example, tag 82 splits into field 10 with wire type 2.
            val tag = readVarint().toInt(); val field = tag ushr 3; val wt = tag and 7
            when (wt) {
                0 -> add(field, readVarint())
                2 -> { val n = readVarint().toInt(); if (n < 0 || p + n > data.size) throw IOException("bad length"); add(field, data.copyOfRange(p, p + n)); p += n }
                1 -> p += 8
                5 -> p += 4
                else -> throw IOException("bad wire type")
            }
        }
    }
    private fun add(f: Int, v: Any) { fields.getOrPut(f) { mutableListOf() }.add(v) }
    private fun readVarint(): Long {
        var r = 0L; var s = 0
        while (true) {
            if (p >= data.size) throw IOException("truncated varint")
            val b = data[p++].toLong()
            // Each byte adds 7 bits, starting with the lowest, so a varint can be at most ten
            // bytes long.
            r = r or ((b and 0x7f) shl s)
            if (b and 0x80L == 0L) return r
            s += 7
            if (s > 63) throw IOException("varint too long")
        }
    }
    fun has(f: Int) = fields.containsKey(f)
    /**
     * An absent field, or one stored as bytes, returns def.
     */
    fun long(f: Int, def: Long = 0L) = (fields[f]?.firstOrNull() as? Long) ?: def
    fun bytes(f: Int): ByteArray? = fields[f]?.firstOrNull() as? ByteArray
    fun str(f: Int) = bytes(f)?.toString(Charsets.UTF_8) ?: ""
    fun msg(f: Int): PbMsg? = bytes(f)?.let { PbMsg(it) }
}
