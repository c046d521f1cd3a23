/*
 * Parses a raw byte buffer into a KLIPv4Packet by reading fixed IPv4 header offsets. It returns
 * null when the buffer is too short, is not version 4, has inconsistent lengths, or is a
 * fragmented UDP packet; that last case is also logged.
 */
package com.CalreZa.KLNEKit.TUN.Packet

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.net.InetAddress
import java.net.UnknownHostException

object KLIPv4PacketParser {

    @Throws(UnknownHostException::class)
    fun parse(
        packet: ByteArray
    ): KLIPv4Packet? {

        // 20 bytes is the smallest valid IPv4 header, which corresponds to an IHL of 5.
        if (packet.size < 20) return null

        val version = (packet[0].toInt() ushr 4) and 0x0F
        if (version != 4) return null

        // The low nibble of byte 0 counts 32-bit words. For example, 0x45 gives 5 × 4 = 20 bytes.
        val headerLength = (packet[0].toInt() and 0x0F) * 4
        if (headerLength < 20 || packet.size < headerLength) return null

        // Reads the big-endian total length from bytes 2–3. Any bytes after it are left out of
        // both payload and rawPacket.
        val totalLength = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
        if (totalLength < headerLength || packet.size < totalLength) {
            return null
        }

        // Bit 0x2000 is the more-fragments flag, and the low 13 bits are the fragment offset. A
        // value of 0x4000 (don't-fragment only) is not a fragment, while 0x2000 or any non-zero
        // offset is.
        val flagsAndFragmentOffset = ((packet[6].toInt() and 0xFF) shl 8) or (packet[7].toInt() and 0xFF)
        val moreFragments = (flagsAndFragmentOffset and 0x2000) != 0
        val fragmentOffset = flagsAndFragmentOffset and 0x1FFF
        val isFragment = moreFragments || fragmentOffset != 0

        val protocol = packet[9].toInt() and 0xFF
        // Protocol 17 means UDP. Fragments of other protocols are kept and flagged through
        // isFragment.
        if (isFragment && protocol == 17) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Drop fragmented IPv4 UDP packet" }, level)
            }
            return null
        }

        val sourceAddressBytes = packet.copyOfRange(12, 16)
        val destinationAddressBytes = packet.copyOfRange(16, 20)

        val payload = packet.copyOfRange(headerLength, totalLength)

        val ttl = packet[8].toInt() and 0xFF

        // getByAddress given 4 bytes performs no DNS lookup; it only formats the address as dotted
        // text.
        val sourceAddress: String = InetAddress.getByAddress(sourceAddressBytes).hostAddress
        val destinationAddress: String = InetAddress.getByAddress(destinationAddressBytes).hostAddress

        return KLIPv4Packet(
            version = version,
            headerLength = headerLength,
            totalLength = totalLength,
            protocol = protocol,
            ttl = ttl,
            sourceAddress = sourceAddress,
            destinationAddress = destinationAddress,
            sourceAddressBytes = sourceAddressBytes,
            destinationAddressBytes = destinationAddressBytes,
            payload = payload,
            rawPacket = packet.copyOf(totalLength),
            isFragment = isFragment
        )
    }
}
