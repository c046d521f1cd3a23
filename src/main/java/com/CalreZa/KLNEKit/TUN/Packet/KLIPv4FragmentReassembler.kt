/*
 * Rebuilds fragmented IPv4 UDP datagrams into whole packets and passes other packets through
 * unchanged or drops malformed ones by returning null. processPacket validates the header, derives
 * a key from the address bytes, identification and protocol, and hands a copy of the payload to
 * acceptFragmentLocked under a single lock. Fragments are buffered per key until they cover every
 * byte from offset zero to the end marked by the last fragment, and then the header is rewritten
 * and returned. Entries and total buffered bytes are capped, and stale entries are expired on each
 * packet and by a periodic sweep on a shared daemon thread, which is cancelled whenever no entries
 * remain.
 */
package com.CalreZa.KLNEKit.TUN.Packet

import java.util.TreeMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * With scheduleSweeps false, expiry only happens inside processPacket or
 * sweepExpiredFragmentsForTesting, and nowNanos lets the clock be replaced.
 */
internal class KLIPv4FragmentReassembler(
    private val nowNanos: () -> Long = System::nanoTime,
    private val scheduleSweeps: Boolean = true
) {
    private companion object {
        const val IPV4_BASE_HEADER_LENGTH = 20
        const val MAXIMUM_DATAGRAM_LENGTH = 65535
        const val IPPROTO_UDP = 17

        const val DEFAULT_REASSEMBLY_TIMEOUT_MILLIS = 30L * 1000L
        const val MAXIMUM_REASSEMBLY_ENTRIES = 256
        const val MAXIMUM_REASSEMBLY_BYTES = 4 * 1024 * 1024
        const val MINIMUM_SWEEP_INTERVAL_MILLIS = 50L
        /**
         * The companion object holds this executor, so every reassembler instance shares one
         * daemon thread, which does not keep the JVM alive.
         */
        val SWEEP_EXECUTOR: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "KL.IPv4.Reassembly").apply { isDaemon = true }
            }
    }

    /**
     * Compares by content, so two separate copies of the same address bytes find the same map
     * entry.
     */
    class ByteArrayKey(private val bytes: ByteArray) {
        override fun equals(other: Any?): Boolean {
            val key = other as? ByteArrayKey ?: return false
            return bytes.contentEquals(key.bytes)
        }

        @Suppress("EqualsOrHashCode")
        override fun hashCode(): Int {
            return bytes.contentHashCode()
        }
    }

    /**
     * addresses holds the eight bytes at offsets 12 to 20, the source and destination addresses
     * together.
     */
    data class FragmentKey(
        val addresses: ByteArrayKey,
        val identification: Int,
        val protocol: Int
    )

    class FragmentEntry(
        val prefix: ByteArray
    ) {
        /**
         * Keyed by payload byte offset and kept sorted, so the completeness check and the copy
         * both walk fragments in order.
         */
        val parts: TreeMap<Int, ByteArray> = TreeMap()
        /**
         * Stays -1 until a fragment without the more-fragments flag fixes the datagram's payload
         * length.
         */
        var totalFragmentLength: Int = -1
        var lastUpdatedNanos: Long = 0
        /**
         * Subtracted from the outer bufferedBytes when the entry is removed.
         */
        var bufferedBytes: Int = 0
    }

    private val lock = Any()
    private val entries = LinkedHashMap<FragmentKey, FragmentEntry>()
    private var bufferedBytes: Int = 0
    private var sweepFuture: ScheduledFuture<*>? = null
    @Volatile
    var reassemblyTimeoutMillis: Long = DEFAULT_REASSEMBLY_TIMEOUT_MILLIS
        set(value) {
            require(value > 0) { "reassemblyTimeoutMillis must be positive" }
            synchronized(lock) {
                field = value
                cancelSweepLocked()
                ensureSweepScheduledLocked()
            }
        }

    internal val bufferedBytesForTesting: Int
        get() = synchronized(lock) { bufferedBytes }

    internal val entryCountForTesting: Int
        get() = synchronized(lock) { entries.size }

    fun processPacket(packet: ByteArray): ByteArray? {
        if (packet.size < IPV4_BASE_HEADER_LENGTH) return null
        val version = packet[0].toInt().ushr(4) and 0x0F
        if (version != 4) return packet

        // The header length field counts 32-bit words, so a first byte of 0x45 gives 5 * 4 = 20
        // bytes.
        val headerLength = (packet[0].toInt() and 0x0F) * 4
        if (headerLength < IPV4_BASE_HEADER_LENGTH || packet.size < headerLength) return null
        val totalLength = read16(packet, 2)
        // Bytes past totalLength, such as link padding, are ignored because the fragment is copied
        // only up to totalLength.
        if (totalLength < headerLength || totalLength > packet.size) return null

        val flagsAndOffset = read16(packet, 6)
        val moreFragments = flagsAndOffset and 0x2000 != 0
        // The offset field counts 8-byte units; a value of 185 gives byte offset 1480.
        val fragmentByteOffset = (flagsAndOffset and 0x1FFF) * 8
        if (!moreFragments && fragmentByteOffset == 0) return packet
        // Only UDP fragments are reassembled; fragments of other protocols are returned as they
        // arrived.
        if (packet[9].toInt() and 0xFF != IPPROTO_UDP) return packet

        val payloadLength = totalLength - headerLength
        if (payloadLength <= 0 || fragmentByteOffset + payloadLength > MAXIMUM_DATAGRAM_LENGTH) return null

        val key = FragmentKey(
            ByteArrayKey(packet.copyOfRange(12, 20)),
            read16(packet, 4),
            packet[9].toInt() and 0xFF
        )
        // The prefix clears total length, fragment offset, the more-fragments flag and the
        // checksum but keeps the top two flag bits, so fragments of one datagram compare equal
        // only if every other header byte, such as TTL, matches.
        val prefix = packet.copyOfRange(0, headerLength)
        write16(prefix, 2, 0)
        write16(prefix, 6, flagsAndOffset and 0xC000)
        write16(prefix, 10, 0)
        val fragment = packet.copyOfRange(headerLength, totalLength)

        synchronized(lock) {
            expireEntriesLocked(nowNanos())
            return acceptFragmentLocked(
                fragment = fragment,
                prefix = prefix,
                key = key,
                offset = fragmentByteOffset,
                moreFragments = moreFragments,
                nowNanos = nowNanos()
            )
        }
    }

    fun removeAllFragments() {
        synchronized(lock) {
            entries.clear()
            bufferedBytes = 0
            cancelSweepLocked()
        }
    }

    private fun acceptFragmentLocked(
        fragment: ByteArray,
        prefix: ByteArray,
        key: FragmentKey,
        offset: Int,
        moreFragments: Boolean,
        nowNanos: Long
    ): ByteArray? {
        // A new entry takes the prefix of whichever fragment arrives first.
        val entry = entries.getOrPut(key) { FragmentEntry(prefix) }
        if (!entry.prefix.contentEquals(prefix)) {
            removeEntryLocked(key)
            return null
        }
        val endOffset = offset + fragment.size
        // Once the end is known, a fragment extending past it, or a more-fragments fragment
        // reaching it, drops the datagram; with a total of 3000, a flagged fragment covering 1480
        // to 3000 is rejected.
        if (
            entry.totalFragmentLength >= 0 &&
            (endOffset > entry.totalFragmentLength || (moreFragments && endOffset >= entry.totalFragmentLength))
        ) {
            removeEntryLocked(key)
            return null
        }
        // An exact duplicate only refreshes the timestamp, while any partial overlap discards
        // everything buffered for the key.
        for ((existingOffset, existing) in entry.parts) {
            val existingEnd = existingOffset + existing.size
            if (offset == existingOffset && endOffset == existingEnd && fragment.contentEquals(existing)) {
                entry.lastUpdatedNanos = nowNanos
                return null
            }
            if (!(offset >= existingEnd || existingOffset >= endOffset)) {
                removeEntryLocked(key)
                return null
            }
        }

        entry.parts[offset] = fragment
        entry.bufferedBytes += fragment.size
        bufferedBytes += fragment.size
        entry.lastUpdatedNanos = nowNanos
        // A second last fragment with a different end, or an earlier part lying past this end,
        // discards the entry.
        if (!moreFragments) {
            if (entry.totalFragmentLength >= 0 && entry.totalFragmentLength != endOffset) {
                removeEntryLocked(key)
                return null
            }
            if (entry.parts.any { it.key + it.value.size > endOffset }) {
                removeEntryLocked(key)
                return null
            }
            entry.totalFragmentLength = endOffset
        }
        ensureSweepScheduledLocked()
        // Trimming can evict this very key, so the entry is looked up again before assembly.
        trimEntriesLocked(key)
        val activeEntry = entries[key] ?: return null
        if (activeEntry.totalFragmentLength < 0 || !activeEntry.parts.containsKey(0)) return null

        // Parts 0 (1480 bytes), 1480 (1480) and 2960 (40) advance expectedOffset to 3000, which
        // must equal the total; any gap returns null and keeps waiting.
        var expectedOffset = 0
        for ((fragmentOffset, fragmentBytes) in activeEntry.parts) {
            if (fragmentOffset != expectedOffset) return null
            expectedOffset += fragmentBytes.size
        }
        if (expectedOffset != activeEntry.totalFragmentLength) return null
        // The payload check in processPacket ignores the header, so a header of up to 60 bytes can
        // still push the result past 65535.
        if (activeEntry.prefix.size + expectedOffset > MAXIMUM_DATAGRAM_LENGTH) {
            removeEntryLocked(key)
            return null
        }

        val packet = ByteArray(activeEntry.prefix.size + expectedOffset)
        activeEntry.prefix.copyInto(packet, 0, 0, activeEntry.prefix.size)
        var packetOffset = activeEntry.prefix.size
        for (part in activeEntry.parts.values) {
            part.copyInto(packet, packetOffset, 0, part.size)
            packetOffset += part.size
        }
        // The checksum field is zeroed before the sum so its old value does not enter the
        // calculation.
        write16(packet, 2, packet.size)
        write16(packet, 6, read16(packet, 6) and 0xC000)
        write16(packet, 10, 0)
        write16(packet, 10, headerChecksum(packet, activeEntry.prefix.size))
        removeEntryLocked(key)
        return packet
    }

    private fun expireEntriesLocked(nowNanos: Long) {
        val timeoutNanos = reassemblyTimeoutMillis * 1_000_000L
        // filter builds a new map, so removing entries during forEach does not change the
        // collection being iterated.
        entries.filter { (_, entry) -> nowNanos - entry.lastUpdatedNanos >= timeoutNanos }
            .keys
            .forEach(::removeEntryLocked)
    }

    /**
     * Evicts the least recently updated entry other than protectedKey; protectedKey goes only when
     * it is the sole entry left, and the loop then stops.
     */
    private fun trimEntriesLocked(protectedKey: FragmentKey) {
        while (entries.size > MAXIMUM_REASSEMBLY_ENTRIES || bufferedBytes > MAXIMUM_REASSEMBLY_BYTES) {
            val candidate = entries.entries
                .asSequence()
                .filter { it.key != protectedKey || entries.size <= 1 }
                .minByOrNull { it.value.lastUpdatedNanos }
                ?.key
                ?: protectedKey
            removeEntryLocked(candidate)
            if (candidate == protectedKey) break
        }
    }

    private fun removeEntryLocked(key: FragmentKey) {
        val removed = entries.remove(key) ?: return
        // The clamp keeps the total counter from going negative.
        bufferedBytes = (bufferedBytes - removed.bufferedBytes).coerceAtLeast(0)
        if (entries.isEmpty()) cancelSweepLocked()
    }

    private fun cancelSweepLocked() {
        sweepFuture?.cancel(false)
        sweepFuture = null
    }

    private fun ensureSweepScheduledLocked() {
        if (!scheduleSweeps || entries.isEmpty() || sweepFuture != null) return
        // The default 30000 ms timeout sweeps every 7500 ms; a 100 ms timeout would give 25,
        // raised to 50.
        val interval = (reassemblyTimeoutMillis / 4).coerceAtLeast(MINIMUM_SWEEP_INTERVAL_MILLIS)
        sweepFuture = SWEEP_EXECUTOR.scheduleAtFixedRate(
            { sweepExpiredFragments() },
            interval,
            interval,
            TimeUnit.MILLISECONDS
        )
    }

    internal fun sweepExpiredFragmentsForTesting() {
        sweepExpiredFragments()
    }

    /**
     * Runs on the executor thread, so it takes the same lock as processPacket.
     */
    private fun sweepExpiredFragments() {
        synchronized(lock) {
            expireEntriesLocked(nowNanos())
            if (entries.isEmpty()) cancelSweepLocked()
        }
    }

    private fun read16(bytes: ByteArray, offset: Int): Int {
        return ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
    }

    private fun write16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = ((value ushr 8) and 0xFF).toByte()
        bytes[offset + 1] = (value and 0xFF).toByte()
    }

    /**
     * Sums 16-bit words and folds carries back into the low 16 bits, giving the one's-complement
     * checksum; headerLength is always a multiple of 4, so no odd byte is left over.
     */
    private fun headerChecksum(bytes: ByteArray, headerLength: Int): Int {
        var sum = 0
        var offset = 0
        while (offset < headerLength) {
            sum += read16(bytes, offset)
            offset += 2
        }
        while ((sum ushr 16) != 0) {
            sum = (sum and 0xFFFF) + (sum ushr 16)
        }
        return sum.inv() and 0xFFFF
    }
}
