/*
 * Converts between header name/value lists and HPACK header blocks, using only the fixed 61-entry
 * table below. decode walks the block with one offset shared by its nested readInt and readString
 * helpers; each helper reports how many bytes it used, and the caller advances the offset. encode
 * writes integers and raw strings through writeInteger and writeString. No table state survives
 * between calls, so every decode or encode stands alone.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.SSL.HTTP2HpackHuffman
import java.io.ByteArrayOutputStream

/// 最小化的 HPACK 解码器，仅覆盖 RFC 7541 Appendix A 静态表 + 字面头字段；
/// 跳过动态表更新；不支持动态表索引（>= 62）。
object KLTailscaleHpack {

    /**
     * Position i holds HPACK index i + 1, so index 2 maps to the pair ":method"/"GET".
     */
    private val staticTable: List<kotlin.Pair<String, String>> = listOf(
        ":authority" to "",
        ":method" to "GET",
        ":method" to "POST",
        ":path" to "/",
        ":path" to "/index.html",
        ":scheme" to "http",
        ":scheme" to "https",
        ":status" to "200",
        ":status" to "204",
        ":status" to "206",
        ":status" to "304",
        ":status" to "400",
        ":status" to "404",
        ":status" to "500",
        "accept-charset" to "",
        "accept-encoding" to "gzip, deflate",
        "accept-language" to "",
        "accept-ranges" to "",
        "accept" to "",
        "access-control-allow-origin" to "",
        "age" to "",
        "allow" to "",
        "authorization" to "",
        "cache-control" to "",
        "content-disposition" to "",
        "content-encoding" to "",
        "content-language" to "",
        "content-length" to "",
        "content-location" to "",
        "content-range" to "",
        "content-type" to "",
        "cookie" to "",
        "date" to "",
        "etag" to "",
        "expect" to "",
        "expires" to "",
        "from" to "",
        "host" to "",
        "if-match" to "",
        "if-modified-since" to "",
        "if-none-match" to "",
        "if-range" to "",
        "if-unmodified-since" to "",
        "last-modified" to "",
        "link" to "",
        "location" to "",
        "max-forwards" to "",
        "proxy-authenticate" to "",
        "proxy-authorization" to "",
        "range" to "",
        "referer" to "",
        "refresh" to "",
        "retry-after" to "",
        "server" to "",
        "set-cookie" to "",
        "strict-transport-security" to "",
        "transfer-encoding" to "",
        "user-agent" to "",
        "vary" to "",
        "via" to "",
        "www-authenticate" to "",
    )

    fun decode(block: ByteArray): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        var offset = 0
        // Reads a prefixed integer at the current offset without moving it, and returns the value
        // with the byte count. For example, with a 5-bit prefix, the bytes 0x1f 0x9a 0x0a decode
        // as 31 + 26 + 10·128 = 1337, consuming 3 bytes.
        fun readInt(prefixBits: Int): Pair<Int, Int> {
            var consumed = 1
            val maxValue = (1 shl prefixBits) - 1
            var value = block[offset].toInt() and maxValue
            // A prefix below its all-ones value is the whole integer and takes one byte.
            if (value < maxValue) return value to consumed
            var m = 0
            var total = value.toLong()
            while (offset + consumed < block.size) {
                val b = block[offset + consumed].toInt() and 0xff
                val part = (b and 0x7f).toLong()
                // After the total passes Int.MAX_VALUE or the shift exceeds 31, continuation bytes
                // are still consumed, but the value is capped. If the block ends mid-sequence, the
                // partial total is returned.
                if (part != 0L && total <= Int.MAX_VALUE) {
                    total = if (m > 31) Int.MAX_VALUE.toLong() + 1 else total + (part shl m)
                }
                consumed += 1
                if (b and 0x80 == 0) break
                m += 7
            }
            value = total.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            return value to consumed
        }

        // Returns an empty string with 0 bytes used at the end of the block.
        fun readString(): Pair<String, Int> {
            if (offset >= block.size) return "" to 0
            val huffman = (block[offset].toInt() and 0x80) != 0
            val (len, lenBytes) = readInt(prefixBits = 7)
            val start = offset + lenBytes
            // A length running past the block returns an empty string and consumes the rest, which
            // ends the main loop.
            if (len < 0 || len > block.size - start) return "" to block.size - offset
            val end = start + len
            val raw = block.copyOfRange(start, end)
            val text = if (huffman) {
                // If Huffman decoding returns null, the raw bytes are read as UTF-8 instead.
                HTTP2HpackHuffman.decode(raw) ?: String(raw, Charsets.UTF_8)
            } else {
                String(raw, Charsets.UTF_8)
            }
            return text to lenBytes + len
        }

        // Each pass consumes one header representation.
        while (offset < block.size) {
            val first = block[offset].toInt() and 0xff
            if (first and 0x80 != 0) {
                // indexed header field
                val (idx, n) = readInt(prefixBits = 7)
                offset += n
                // Index 0 or any index above 61 finds no entry, so the field is dropped silently.
                staticTable.getOrNull(idx - 1)?.let { (name, value) -> out[name] = value }
                continue
            }
            if (first and 0xe0 == 0x20) {
                // dynamic table size update
                offset += readInt(prefixBits = 5).second
                continue
            }
            if (first and 0xc0 != 0x40 && first and 0xf0 != 0x00 && first and 0xf0 != 0x10) {
                // 不支持的表示形式：停止解码
                offset = block.size
                continue
            }
            // A 01xxxxxx byte (incremental indexing) uses a 6-bit name index; 0000 and 0001 forms
            // use 4 bits. No entry is ever added to a table.
            val prefixBits = if (first and 0xc0 == 0x40) 6 else 4
            val (nameIdx, nLen) = readInt(prefixBits)
            offset += nLen
            val name: String
            // Name index 0 means a literal name string follows.
            if (nameIdx == 0) {
                val (s, sLen) = readString()
                name = s
                offset += sLen
            } else {
                // An out-of-range name index yields an empty name.
                name = staticTable.getOrNull(nameIdx - 1)?.first ?: ""
            }
            val (value, vLen) = readString()
            offset += vLen
            // A repeated name overwrites the earlier value but keeps its first insertion position,
            // so two set-cookie fields leave only the last one.
            out[name.lowercase()] = value
        }
        return out
    }

    /**
     * Writes value under a prefix of prefixBits bits; prefixByte supplies the high flag bits. For
     * value 31 with a 4-bit prefix, it writes 0x0f and then 0x10 (31 − 15).
     */
    private fun writeInteger(stream: ByteArrayOutputStream, prefixByte: Int, prefixBits: Int, value: Int) {
        val maxValue = (1 shl prefixBits) - 1
        if (value < maxValue) {
            stream.write(prefixByte or value)
            return
        }
        stream.write(prefixByte or maxValue)
        var v = value - maxValue
        while (v >= 0x80) {
            stream.write((v and 0x7f) or 0x80)
            v = v shr 7
        }
        stream.write(v)
    }

    private fun writeString(stream: ByteArrayOutputStream, text: String) {
        val data = text.toByteArray(Charsets.UTF_8)
        // Prefix byte 0 clears the Huffman bit, and the length counts UTF-8 bytes, not characters.
        writeInteger(stream, prefixByte = 0, prefixBits = 7, value = data.size)
        stream.write(data)
    }

    /// 简化编码：字符串不使用 Huffman，也不使用动态表。
    fun encode(headers: List<kotlin.Pair<String, String>>): ByteArray {
        val stream = ByteArrayOutputStream()
        for ((name, value) in headers) {
            // 命中静态表的"name+value 完整匹配"直接走 indexed 字段
            val exactIdx = staticTable.indexOfFirst { it.first == name && it.second == value }
            if (exactIdx >= 0) {
                writeInteger(stream, prefixByte = 0x80, prefixBits = 7, value = exactIdx + 1)
                continue
            }
            val nameIdx = staticTable.indexOfFirst { it.first == name }
            if (nameIdx >= 0) {
                // literal without indexing + name 命中静态表
                writeInteger(stream, prefixByte = 0x00, prefixBits = 4, value = nameIdx + 1)
                writeString(stream, value)
            } else {
                // 完全字面
                stream.write(0x00)
                writeString(stream, name)
                writeString(stream, value)
            }
        }
        return stream.toByteArray()
    }
}
