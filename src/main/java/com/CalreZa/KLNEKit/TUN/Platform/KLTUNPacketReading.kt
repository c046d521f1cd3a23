package com.CalreZa.KLNEKit.TUN.Platform

import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/** Fills [buffer] from [offset] to its end; EOF first throws, naming [what]. */
internal fun readFullyOrThrow(input: InputStream, buffer: ByteArray, offset: Int, what: String) {
    var filled = offset
    while (filled < buffer.size) {
        val read = input.read(buffer, filled, buffer.size - filled)
        if (read < 0) throw EOFException("Unexpected EOF while reading $what")
        filled += read
    }
}

/**
 * Reads the rest of one IP packet whose first byte was already read: the length comes from the
 * IPv4 total length or the IPv6 payload length (plus its 40-byte header).
 */
internal fun readIpPacketAfterFirstByte(input: InputStream, firstByte: Int, what: String): ByteArray {
    val headerLength = when (firstByte ushr 4) {
        4 -> 4
        6 -> 6
        else -> throw IOException("Unsupported IP version ${firstByte ushr 4} in $what packet")
    }
    val header = ByteArray(headerLength)
    header[0] = firstByte.toByte()
    readFullyOrThrow(input, header, 1, "$what packet header")
    val length = if (headerLength == 4) {
        ((header[2].toInt() and 0xff) shl 8) or (header[3].toInt() and 0xff)
    } else {
        40 + (((header[4].toInt() and 0xff) shl 8) or (header[5].toInt() and 0xff))
    }
    val packet = header.copyOf(length)
    readFullyOrThrow(input, packet, headerLength, "$what packet")
    return packet
}
