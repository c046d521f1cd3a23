/*
 * Keeps an address prefix with its host bits cleared and tests whether a raw address falls inside
 * it. parse splits the text at the slash and resolves the address part with InetAddress.getByName,
 * so a non-literal host triggers a name lookup. It then clears host bits through maskAddress and
 * attaches the given kind. matches compares whole bytes first and then the leading bits of the
 * partial byte.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.net.InetAddress

/// CIDR ⇄ 二进制 IP 前缀。覆盖 IPv4（4 字节）与 IPv6（16 字节），位运算掩码匹配。
class KLTailscaleIPPrefix(
    /// 主机位已归零的二进制地址（IPv4=4 字节，IPv6=16 字节）。
    val bytes: ByteArray,
    /// `/N` 中的 N。
    val prefixLength: Int,
    /// IPv4 还是 IPv6。
    val isIPv4: Boolean,
    val kind: KLTSRouteKind,
) {
    fun matches(target: ByteArray): Boolean {
        // An IPv4 target never matches an IPv6 prefix, or the reverse.
        if (target.size != bytes.size) return false
        val fullBytes = prefixLength / 8
        val rem = prefixLength % 8
        for (i in 0 until minOf(fullBytes, bytes.size)) {
            if (bytes[i] != target[i]) return false
        }
        // With prefix length 0, no bytes are compared, so any address of the same family matches.
        if (rem == 0) return true
        // A prefix longer than the address compares every byte exactly.
        if (fullBytes >= bytes.size) return true
        val mask = (0xff shl (8 - rem)).toByte()
        return (bytes[fullBytes].toInt() and mask.toInt() and 0xff) ==
            (target[fullBytes].toInt() and mask.toInt() and 0xff)
    }

    companion object {
        /// 解析失败返 `null`。
        fun parse(cidr: String, kind: KLTSRouteKind): KLTailscaleIPPrefix? {
            val parts = cidr.split("/")
            // Text without a slash, or with more than one, is rejected.
            if (parts.size != 2) return null
            val prefix = parts[1].toIntOrNull() ?: return null
            val addr = runCatching { InetAddress.getByName(parts[0]) }.getOrNull() ?: return null
            val raw = addr.address
            val isIPv4 = raw.size == 4
            val masked = maskAddress(raw, prefix)
            return KLTailscaleIPPrefix(masked, prefix, isIPv4, kind)
        }

        /// 把 prefix 之后的 host 位清零。
        private fun maskAddress(bs: ByteArray, prefixLen: Int): ByteArray {
            val out = bs.copyOf()
            val totalBytes = prefixLen / 8
            val rem = prefixLen % 8
            for (i in out.indices) {
                if (i < totalBytes) continue
                if (i == totalBytes && rem > 0) {
                    val mask = (0xff shl (8 - rem)).toByte()
                    out[i] = (out[i].toInt() and mask.toInt()).toByte()
                } else {
                    out[i] = 0
                }
            }
            return out
        }
    }
}
