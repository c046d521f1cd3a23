/*
 * Frames datagrams for UDP-over-TCP and parses them back. `encodeDatagram` writes one frame per
 * datagram and adds a UoT-format address prefix only for version 1. `address` is the shared
 * encoder behind both the UoT and SOCKS5 address formats, which differ only in their type codes.
 * `Decoder` buffers TCP bytes across `append` calls, splits out every complete payload and keeps
 * any trailing partial frame for the next call.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress

/**
 * KLUoTCodec 是 UDP-over-TCP 的传输层编解码器。
 *
 * 一个数据报编成一帧：2 字节大端长度前缀 + payload，payload 至多 65535 字节。
 *
 * v1（`sp.udp-over-tcp.arpa`）在每帧长度前带一个目标地址；v2
 * （`sp.v2.udp-over-tcp.arpa`）省掉这个地址，每帧只有长度和 payload。
 */
internal object KLUoTCodec {
    /** UoT v1 魔术地址。 */
    const val LEGACY_MAGIC_ADDRESS: String = "sp.udp-over-tcp.arpa"

    /** UoT v2 魔术地址。 */
    const val MAGIC_ADDRESS: String = "sp.v2.udp-over-tcp.arpa"

    /** 按版本返回 UoT 魔术地址。 */
    fun magicAddress(version: Int): String {
        // Any version other than 1 gets the v2 address.
        return if (version == 1) "sp.udp-over-tcp.arpa" else MAGIC_ADDRESS
    }

    /** 编码一个数据报为一个 UoT 帧（v1 带地址 + 2 字节大端长度 + payload）。 */
    fun encodeDatagram(version: Int, payload: ByteArray, host: String, port: Int): ByteArray? {
        // The length must fit in two bytes, so a 70000-byte payload returns null.
        if (payload.size > MAXIMUM_DATAGRAM) return null
        val out = ByteArrayOutputStream(payload.size + 24)
        if (version == 1) {
            // If the address cannot be encoded, the whole frame is null.
            out.write(uotAddress(host, port) ?: return null)
        }
        // Big-endian length, for example 300 bytes is written as 0x01 0x2C.
        out.write((payload.size ushr 8) and 0xFF)
        out.write(payload.size and 0xFF)
        out.write(payload)
        return out.toByteArray()
    }

    /** 按 SOCKS5 地址格式编码 [host] / [port]。 */
    fun socksAddress(host: String, port: Int): ByteArray? {
        return address(host, port, 0x01, 0x04, 0x03) // IPv4 / IPv6 / domain
    }

    /** 按 UoT 地址格式编码 [host] / [port]（v1 帧前缀）。 */
    fun uotAddress(host: String, port: Int): ByteArray? {
        return address(host, port, 0x00, 0x01, 0x02) // IPv4 / IPv6 / domain
    }

    /** 共享编址：[type][addr][port]；[ip4 / ip6 / domain] 是各格式的类型码。 */
    private fun address(host: String, port: Int, ip4: Int, ip6: Int, domain: Int): ByteArray? {
        // Ports outside 0..65535 are rejected with null.
        if (port < 0 || port >= 65536) return null
        // Bracketed literals such as "[::1]" are unwrapped so they are encoded as IPv6.
        val cleanHost = host.removePrefix("[").removeSuffix("]")
        val out = ByteArrayOutputStream(24)
        // A host that isIP rejects, or that fails to resolve, falls through to the domain branch.
        val ipBytes = if (KLUtils.isIP(cleanHost)) runCatching { InetAddress.getByName(cleanHost).address }.getOrNull() else null
        when {
            ipBytes != null && ipBytes.size == 4 -> { out.write(ip4); out.write(ipBytes) }
            ipBytes != null && ipBytes.size == 16 -> { out.write(ip6); out.write(ipBytes) }
            else -> {
                val bytes = cleanHost.toByteArray(Charsets.UTF_8)
                // The single length byte limits domains to 1..255 UTF-8 bytes, so an empty host
                // returns null.
                if (bytes.isEmpty() || bytes.size > 255) return null
                out.write(domain); out.write(bytes.size); out.write(bytes)
            }
        }
        // The port is written big-endian, for example 443 becomes 0x01 0xBB.
        out.write((port ushr 8) and 0xFF); out.write(port and 0xFF)
        return out.toByteArray()
    }

    /** 请求头：`[0x01][SOCKS5 address]`。 */
    fun requestHeader(host: String, port: Int): ByteArray? {
        val address = socksAddress(host, port) ?: return null
        return byteArrayOf(0x01) + address
    }

    /** 单个数据报 payload 的最大字节数。 */
    const val MAXIMUM_DATAGRAM = 65535

    /** 增量 UoT 帧解码器：喂入 TCP 字节，返回完整的 payload。 */
    class Decoder(private val version: Int) {
        private var buffer: ByteArray = ByteArray(0)

        /** 追加 [data] 并返回所有完整 payload（跳过 v1 的地址）。 */
        @Throws(IOException::class)
        fun append(data: ByteArray): List<ByteArray> {
            // The incoming data is copied, so later changes to the caller's array do not alter the
            // buffer.
            buffer = if (buffer.isEmpty()) data.copyOf() else buffer + data
            val result = ArrayList<ByteArray>()
            var offset = 0
            while (true) {
                val headerEnd: Int
                if (version == 1) {
                    // v1 在每个长度前加了地址；v2 直接只有长度。
                    val end = socksaddrLength(offset) ?: break
                    headerEnd = end
                    // This check also catches an address whose declared bytes run past the buffer,
                    // since headerEnd then lies beyond its end.
                    if (headerEnd + 2 > buffer.size) break
                } else {
                    headerEnd = offset
                    if (headerEnd + 2 > buffer.size) break
                }
                val len = ((buffer[headerEnd].toInt() and 0xFF) shl 8) or (buffer[headerEnd + 1].toInt() and 0xFF)
                val bodyStart = headerEnd + 2
                // An incomplete body leaves offset at the frame start, so the whole frame is
                // parsed again on the next call.
                if (bodyStart + len > buffer.size) break
                result += buffer.copyOfRange(bodyStart, bodyStart + len)
                // In v2, buffer 00 03 61 62 63 00 yields one 3-byte payload, and offset 5 leaves
                // the single 00 byte for later.
                offset = bodyStart + len
            }
            // Consumed frames are dropped; any remainder is kept for the next append.
            buffer = if (offset == 0) buffer else buffer.copyOfRange(offset, buffer.size)
            return result
        }

        /** 返回 v1 地址结束后的绝对偏移；数据不足时返回 null。 */
        private fun socksaddrLength(offset: Int): Int? {
            var cursor = offset
            // UoT 地址：[type][addr][port]；type IPv4=0x00，IPv6=0x01，域名=0x02。
            if (cursor >= buffer.size) return null
            // A type byte outside 0x00..0x02 makes append throw an IOException.
            val type = buffer[cursor].toInt() and 0xFF
            cursor++
            cursor += when (type) {
                0x00 -> 4 + 2
                0x01 -> 16 + 2
                0x02 -> {
                    if (cursor >= buffer.size) return null
                    val domainLen = buffer[cursor].toInt() and 0xFF
                    // The domain length byte, the domain bytes and the 2-byte port.
                    1 + domainLen + 2
                }
                else -> throw IOException("UoT: unknown address type $type")
            }
            return cursor
        }

        /**
         * Count of bytes still held while waiting for the rest of a frame.
         */
        val bufferedBytes: Int get() = buffer.size
    }
}
