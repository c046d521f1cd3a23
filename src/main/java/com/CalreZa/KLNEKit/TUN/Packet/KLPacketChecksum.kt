/*
 * Computes 16-bit one's-complement checksums for raw bytes and for TCP and UDP segments over IPv4
 * and IPv6. Each transport method checks the address sizes with require, copies a pseudo-header
 * and the segment into one new array, and passes that array to internetChecksum. The UDP methods
 * then remap a zero result.
 */
package com.CalreZa.KLNEKit.TUN.Packet

object KLPacketChecksum {
    /**
     * Sums big-endian 16-bit words, pads an odd last byte with a zero low byte, folds carries back
     * in and complements. An empty range gives 0xffff, and a range already holding its correct
     * checksum gives 0.
     */
    fun internetChecksum(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): Int {
        var sum = 0L
        var index = offset
        val end = offset + length
        while (index + 1 < end) {
            sum += (((data[index].toInt() and 0xff) shl 8) or
                (data[index + 1].toInt() and 0xff)).toLong()
            index += 2
        }
        if (index < end) {
            sum += ((data[index].toInt() and 0xff) shl 8).toLong()
        }
        while (sum ushr 16 != 0L) {
            sum = (sum and 0xffff) + (sum ushr 16)
        }
        return (sum.inv() and 0xffff).toInt()
    }

    /**
     * The segment's own checksum field is summed as-is, so it must be zero to get the value to
     * store. The pseudo-header is source, destination, a zero byte, protocol 6 and a two-byte
     * segment length.
     */
    fun tcpIPv4Checksum(
        sourceIp: ByteArray,
        destinationIp: ByteArray,
        tcpSegment: ByteArray,
    ): Int {
        require(sourceIp.size == 4) { "IPv4 source must be 4 bytes" }
        require(destinationIp.size == 4) { "IPv4 destination must be 4 bytes" }
        val pseudoHeader = ByteArray(12 + tcpSegment.size)
        sourceIp.copyInto(pseudoHeader, 0)
        destinationIp.copyInto(pseudoHeader, 4)
        pseudoHeader[8] = 0 // reserved
        pseudoHeader[9] = 0x06 // IPPROTO_TCP
        pseudoHeader[10] = ((tcpSegment.size ushr 8) and 0xff).toByte()
        pseudoHeader[11] = (tcpSegment.size and 0xff).toByte()
        tcpSegment.copyInto(pseudoHeader, destinationOffset = 12)
        return internetChecksum(pseudoHeader)
    }

    /**
     * The 40-byte pseudo-header holds both addresses, a 4-byte segment length, three zero bytes
     * and protocol 6, so a 20-byte segment makes a 60-byte buffer.
     */
    fun tcpIPv6Checksum(
        sourceIp: ByteArray,
        destinationIp: ByteArray,
        tcpSegment: ByteArray,
    ): Int {
        require(sourceIp.size == 16) { "IPv6 source must be 16 bytes" }
        require(destinationIp.size == 16) { "IPv6 destination must be 16 bytes" }
        val pseudoHeader = ByteArray(40 + tcpSegment.size)
        sourceIp.copyInto(pseudoHeader, 0)
        destinationIp.copyInto(pseudoHeader, 16)
        pseudoHeader[32] = ((tcpSegment.size ushr 24) and 0xff).toByte()
        pseudoHeader[33] = ((tcpSegment.size ushr 16) and 0xff).toByte()
        pseudoHeader[34] = ((tcpSegment.size ushr 8) and 0xff).toByte()
        pseudoHeader[35] = (tcpSegment.size and 0xff).toByte()
        pseudoHeader[36] = 0
        pseudoHeader[37] = 0
        pseudoHeader[38] = 0
        pseudoHeader[39] = 0x06
        tcpSegment.copyInto(pseudoHeader, destinationOffset = 40)
        return internetChecksum(pseudoHeader)
    }

    /**
     * Uses the same layout as the TCP form, with protocol 0x11.
     */
    fun udpIPv4Checksum(
        sourceIp: ByteArray,
        destinationIp: ByteArray,
        udpSegment: ByteArray,
    ): Int {
        require(sourceIp.size == 4) { "IPv4 source must be 4 bytes" }
        require(destinationIp.size == 4) { "IPv4 destination must be 4 bytes" }
        val pseudoHeader = ByteArray(12 + udpSegment.size)
        sourceIp.copyInto(pseudoHeader, 0)
        destinationIp.copyInto(pseudoHeader, 4)
        pseudoHeader[8] = 0
        pseudoHeader[9] = 0x11
        pseudoHeader[10] = ((udpSegment.size ushr 8) and 0xff).toByte()
        pseudoHeader[11] = (udpSegment.size and 0xff).toByte()
        udpSegment.copyInto(pseudoHeader, destinationOffset = 12)
        val checksum = internetChecksum(pseudoHeader)
        // A computed 0 is sent as 0xffff because a zero UDP checksum means none was computed; both
        // values mean zero in one's-complement arithmetic.
        return if (checksum == 0) 0xffff else checksum
    }

    /**
     * IPv6 form, with the 40-byte pseudo-header and the same zero remapping.
     */
    fun udpIPv6Checksum(
        sourceIp: ByteArray,
        destinationIp: ByteArray,
        udpSegment: ByteArray,
    ): Int {
        require(sourceIp.size == 16) { "IPv6 source must be 16 bytes" }
        require(destinationIp.size == 16) { "IPv6 destination must be 16 bytes" }
        val pseudoHeader = ByteArray(40 + udpSegment.size)
        sourceIp.copyInto(pseudoHeader, 0)
        destinationIp.copyInto(pseudoHeader, 16)
        pseudoHeader[32] = ((udpSegment.size ushr 24) and 0xff).toByte()
        pseudoHeader[33] = ((udpSegment.size ushr 16) and 0xff).toByte()
        pseudoHeader[34] = ((udpSegment.size ushr 8) and 0xff).toByte()
        pseudoHeader[35] = (udpSegment.size and 0xff).toByte()
        pseudoHeader[36] = 0
        pseudoHeader[37] = 0
        pseudoHeader[38] = 0
        pseudoHeader[39] = 0x11
        udpSegment.copyInto(pseudoHeader, destinationOffset = 40)
        val checksum = internetChecksum(pseudoHeader)
        return if (checksum == 0) 0xffff else checksum
    }
}
