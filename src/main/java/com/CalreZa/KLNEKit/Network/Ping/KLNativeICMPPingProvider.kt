/*
 * Sends one ICMP or ICMPv6 echo request through a native socket and waits for the matching echo
 * reply, measuring the round trip in milliseconds. ping resolves the host and builds the request
 * with echoRequest, then receiveMatchingReply reads packets until one passes isMatchingEchoReply
 * or the time runs out. Socket creation, identifiers, sequence numbers and the clock are
 * injectable. Exceptions while opening, sending or receiving become SystemError, the result
 * KLNativeFirstICMPPingProvider falls back on.
 */
package com.CalreZa.KLNEKit.Network.Ping

import com.CalreZa.KLNEKit.TUN.Packet.KLPacketChecksum
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger

internal class KLNativeICMPPingProvider(
    private val socketFactory: (InetAddress, Int) -> KLNativeICMPSocket = Companion::defaultSocket,
    private val identifierProvider: () -> Int = { DEFAULT_IDENTIFIER.getAndIncrement() and 0xffff },
    private val sequenceProvider: () -> Int = { DEFAULT_SEQUENCE.getAndIncrement() and 0xffff },
    private val monotonicMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) : KLICMPPingProvider {

    override fun ping(host: String, timeout: Int): KLPingResult {
        // Brackets are stripped so "[::1]" resolves as ::1; an unresolvable host yields
        // NotReachable with time -1 and opens no socket.
        val address = runCatching { InetAddress.getByName(host.trimBrackets()) }.getOrNull()
            ?: return KLPingResult(KLPingResultType.NotReachable, -1L)
        // Masked again because an injected provider may return values wider than the 16-bit ICMP
        // fields.
        val identifier = identifierProvider.invoke() and 0xffff
        val sequence = sequenceProvider.invoke() and 0xffff
        val request = echoRequest(address, identifier, sequence)

        return try {
            // The clock starts before the socket is created, so socket setup counts against the
            // timeout and into the elapsed time.
            val startMillis = monotonicMillis.invoke()
            val socket = socketFactory(address, timeout)
            try {
                socket.send(request)
                receiveMatchingReply(
                    socket = socket,
                    address = address,
                    identifier = identifier,
                    sequence = sequence,
                    startMillis = startMillis,
                    timeout = timeout,
                )
            } finally {
                socket.close()
            }
        } catch (ex: Exception) {
            KLPingResult(KLPingResultType.SystemError, -1L)
        }
    }

    private fun receiveMatchingReply(
        socket: KLNativeICMPSocket,
        address: InetAddress,
        identifier: Int,
        sequence: Int,
        startMillis: Long,
        timeout: Int,
    ): KLPingResult {
        while (true) {
            // The budget is recomputed on each pass, so skipped packets use up the same timeout:
            // with timeout 5000 and 1200 ms gone, the next receive waits at most 3800 ms.
            val remaining = timeout - ((monotonicMillis.invoke() - startMillis).coerceAtLeast(0L)).toInt()
            if (remaining <= 0) {
                return KLPingResult(KLPingResultType.Timeout, -1L)
            }

            val response = socket.receive(remaining) ?: return KLPingResult(KLPingResultType.Timeout, -1L)
            if (!isMatchingEchoReply(address, response, identifier, sequence)) {
                continue
            }
            val elapsed = (monotonicMillis.invoke() - startMillis).coerceAtLeast(0L)
            return KLPingResult(KLPingResultType.OK, elapsed)
        }
    }

    companion object {
        private const val ICMP_HEADER_LENGTH: Int = 8
        private const val ICMP_ECHO_REQUEST: Int = 8
        private const val ICMP_ECHO_REPLY: Int = 0
        private const val ICMPV6_ECHO_REQUEST: Int = 128
        private const val ICMPV6_ECHO_REPLY: Int = 129

        private val DEFAULT_IDENTIFIER = AtomicInteger((System.currentTimeMillis() and 0xffff).toInt())
        private val DEFAULT_SEQUENCE = AtomicInteger(1)

        private val PAYLOAD = "KLNEKit".encodeToByteArray()

        private fun defaultSocket(address: InetAddress, timeout: Int): KLNativeICMPSocket = KLUnixNativeICMPSocket(address)

        /**
         * Layout: type at byte 0, code 0 at byte 1, checksum at 2, identifier at 4, sequence at 6,
         * payload from 8. The IPv4 checksum is computed while bytes 2 and 3 are still zero; ICMPv6
         * requests leave it zero.
         */
        private fun echoRequest(address: InetAddress, identifier: Int, sequence: Int): ByteArray {
            val requestType = if (address is Inet6Address) ICMPV6_ECHO_REQUEST else ICMP_ECHO_REQUEST
            val request = ByteArray(ICMP_HEADER_LENGTH + PAYLOAD.size)
            request[0] = requestType.toByte()
            request[1] = 0
            write16(request, 4, identifier)
            write16(request, 6, sequence)
            PAYLOAD.copyInto(request, ICMP_HEADER_LENGTH)
            if (address !is Inet6Address) {
                write16(request, 2, KLPacketChecksum.internetChecksum(request))
            }
            return request
        }

        private fun isMatchingEchoReply(
            address: InetAddress,
            response: ByteArray,
            identifier: Int,
            sequence: Int,
        ): Boolean {
            icmpOffset(address, response)?.let { offset ->
                if (response.size < offset + ICMP_HEADER_LENGTH) {
                    return false
                }
                val expectedType = if (address is Inet6Address) ICMPV6_ECHO_REPLY else ICMP_ECHO_REPLY
                if ((response[offset].toInt() and 0xff) != expectedType) {
                    return false
                }
                if ((response[offset + 1].toInt() and 0xff) != 0) {
                    return false
                }
                if (read16(response, offset + 4) != identifier) {
                    return false
                }
                if (read16(response, offset + 6) != sequence) {
                    return false
                }
                if (address is Inet6Address) {
                    return true
                }
                // For IPv4, the checksum over the ICMP part, its stored checksum included, must
                // come out as 0; ICMPv6 replies skip this check.
                return KLPacketChecksum.internetChecksum(response, offset, response.size - offset) == 0
            }
            return false
        }

        private fun icmpOffset(address: InetAddress, response: ByteArray): Int? {
            val expectedType = if (address is Inet6Address) ICMPV6_ECHO_REPLY else ICMP_ECHO_REPLY
            // A buffer already starting with the expected reply type is taken as bare ICMP at
            // offset 0.
            if (response.size >= ICMP_HEADER_LENGTH && (response[0].toInt() and 0xff) == expectedType) {
                return 0
            }
            // IPv4 packet with header: skip the IP header when the protocol field is ICMP (1)
            if (response.size >= 28 && response[0].toInt().ushr(4) == 4) {
                // Header length is the low nibble times 4, so a first byte of 0x45 puts ICMP at
                // byte 20; the 28-byte minimum is 20 header bytes plus 8 ICMP bytes. IPv6 replies
                // match only without a leading header.
                val headerLength = (response[0].toInt() and 0xf) * 4
                if ((response[9].toInt() and 0xff) == 1 && response.size >= headerLength + ICMP_HEADER_LENGTH) {
                    return headerLength
                }
            }
            return null
        }

        private fun read16(data: ByteArray, offset: Int): Int {
            // Big-endian: bytes 0x12 0x34 read as 0x1234.
            return ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
        }

        private fun write16(data: ByteArray, offset: Int, value: Int) {
            data[offset] = ((value ushr 8) and 0xff).toByte()
            data[offset + 1] = (value and 0xff).toByte()
        }

        private fun String.trimBrackets(): String {
            val trimmed = this.trim()
            return if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                trimmed.substring(1, trimmed.length - 1)
            } else {
                trimmed
            }
        }
    }
}
