package com.CalreZa.KLNEKit.AdapterSocket.Hysteria2

/**
 * Reassembles fragmented Hysteria2 UDP messages. Fragments are grouped by session id and packet
 * id; a packet is handed back once every fragment id below its count has arrived.
 */
class KLHysteria2UDPDefragmenter {
    private class Packet(val count: Int, val atMillis: Long) {
        val parts = arrayOfNulls<ByteArray>(count)
        var received = 0
        var bytes = 0
    }

    private val lock = Any()
    private val packets = LinkedHashMap<Long, Packet>()

    /**
     * The whole payload once [fragId] completes the packet, otherwise null. A fragment whose count
     * differs from the one the packet started with restarts it, so do a repeated fragment id and
     * a packet older than [LIFETIME_MILLIS].
     */
    fun feed(
        payload: ByteArray,
        sessionId: Int,
        packetId: Int,
        fragId: Int,
        fragCount: Int,
        nowMillis: Long,
    ): ByteArray? {
        if (fragCount <= 0 || fragId !in 0 until fragCount) return null
        val key = (sessionId.toLong() shl 16) or (packetId.toLong() and 0xFFFF)
        synchronized(lock) {
            packets.values.removeIf { nowMillis - it.atMillis > LIFETIME_MILLIS }
            var packet = packets[key]
            if (packet != null && (packet.count != fragCount || packet.parts[fragId] != null)) {
                packets.remove(key)
                packet = null
            }
            if (packet == null) {
                // The oldest pending packet makes room for a new one.
                if (packets.size >= MAXIMUM_PENDING_PACKETS) {
                    packets.keys.firstOrNull()?.let { packets.remove(it) }
                }
                packet = Packet(fragCount, nowMillis)
                packets[key] = packet
            }
            if (payload.size > MAXIMUM_PACKET_BYTES - packet.bytes) {
                packets.remove(key)
                return null
            }
            packet.parts[fragId] = payload
            packet.received += 1
            packet.bytes += payload.size
            if (packet.received < packet.count) return null
            packets.remove(key)
            val whole = ByteArray(packet.bytes)
            var offset = 0
            for (part in packet.parts) {
                part!!.copyInto(whole, offset)
                offset += part.size
            }
            return whole
        }
    }

    /** Drops the pending fragments of a session that has ended. */
    fun removeSession(sessionId: Int) {
        synchronized(lock) {
            packets.keys.removeIf { (it shr 16).toInt() == sessionId }
        }
    }

    private companion object {
        const val LIFETIME_MILLIS = 5_000L
        const val MAXIMUM_PENDING_PACKETS = 64
        const val MAXIMUM_PACKET_BYTES = 65_535
    }
}
