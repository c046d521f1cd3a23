package com.CalreZa.KLNEKit.TUN.Packet

import java.util.TreeMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Reassembles fragmented IPv6 packets, keeping separate state per flow namespace
 * and limiting the number of entries and buffered payload bytes.
 */
class KLIPv6FragmentReassembler(
    private val nowNanos: () -> Long = { System.nanoTime() },
    private val scheduleSweeps: Boolean = true,
) {
    /**
     * Called outside the lock with the first fragment and the namespace
     * of each entry that timed out.
     */
    @Volatile
    var onReassemblyTimeout: ((packet: ByteArray, namespace: String?) -> Unit)? = null

    /**
     * Time after which incomplete entries are dropped; must be positive.
     */
    var reassemblyTimeoutMillis: Long
        get() = timeoutMillis
        set(value) {
            require(value > 0) { "reassemblyTimeoutMillis must be positive" }
            // Rescheduling makes the new interval take effect. A sweep only restarts if entries
            // exist.
            synchronized(lock) {
                timeoutMillis = value
                cancelSweepLocked()
                ensureSweepScheduledLocked()
            }
        }

    private val lock = Any()
    private val entries = LinkedHashMap<FragmentKey, FragmentEntry>()
    private var bufferedBytes = 0       // payload bytes held across all entries
    private var sweepFuture: ScheduledFuture<*>? = null  // periodic timeout sweep
    // Volatile because the getter reads it without the lock.
    @Volatile private var timeoutMillis = DEFAULT_REASSEMBLY_TIMEOUT_MILLIS

    // Identifies one datagram being reassembled
    data class FragmentKey(
        val namespace: String,              // flow namespace
        val addresses: ByteArrayKey,        // source address + destination address
        val identifier: Long,               // Fragment Identifier
        val protocol: Int,                  // Transport Protocol
    )

    /**
     * State of one datagram being reassembled.
     */
    class FragmentEntry(
        val prefix: ByteArray,              // IPv6 header and extension headers before the Fragment header
        val previousNextHeaderOffset: Int,   // offset of the next-header byte that points at the Fragment header
        val nextHeader: Int,                // upper-layer protocol
        val flowNamespace: String?,         // flow namespace
    ) {
        /**
         * Sorted by offset, so the contiguity check and assembly walk fragments in order.
         */
        val parts = TreeMap<Int, ByteArray>()  // fragment payloads by offset
        var bufferedBytes = 0               // payload bytes held by this entry
        var totalFragmentLength = -1        // total payload length once the last fragment is seen, -1 before
        var lastUpdatedNanos = 0L           // time of the last accepted fragment, used for timeouts
        var firstFragmentPacket: ByteArray? = null  // copy of the offset-0 fragment, reported on timeout
    }

    // Byte array compared by content
    class ByteArrayKey(private val bytes: ByteArray) {
        /**
         * A ByteArray would compare by identity, so equal addresses would never match as a key.
         */
        override fun equals(other: Any?): Boolean =
            other is ByteArrayKey && bytes.contentEquals(other.bytes)

        override fun hashCode(): Int = bytes.contentHashCode()
    }

    /**
     * First fragment of an entry that timed out.
     */
    data class TimedOutFragment(
        val packet: ByteArray,
        val namespace: String?,
    )

    @Suppress("ReturnCount", "CyclomaticComplexMethod", "NestedBlockDepth")
    /**
     * Handles one packet.
     *
     * Non-IPv6 and unfragmented packets are returned unchanged, atomic fragments
     * are returned without their Fragment header, and fragments are buffered
     * until their datagram is complete.
     *
     * @param packet IPv6 packet
     * @param flowNamespace namespace that keeps reassembly state apart between flows
     * @return the packet to forward, or null if nothing is ready or the packet was dropped
     */
    fun processPacket(
        packet: ByteArray,
        flowNamespace: String? = null,
    ): ByteArray? {
        // Empty packet
        if (packet.isEmpty()) return null

        // Not IPv6 (version != 6): pass through
        if (packet[0].toInt().shr(4) and 0x0f != 6) return packet

        // Unparseable IPv6 packet is dropped
        val parsed = KLIPv6PacketParser.parse(packet) ?: return null

        // No Fragment header: pass through
        if (!parsed.hasFragmentHeader) return packet

        // Atomic fragment: strip the Fragment header
        if (!parsed.isFragment) return removeAtomicFragment(packet, parsed)

        // Reject empty fragments
        val payloadLength = parsed.packetEnd - parsed.fragmentPayloadOffset
        if (payloadLength <= 0) return null

        // Every fragment but the last must carry a multiple of 8 bytes
        if (parsed.moreFragments && (payloadLength.toInt() and 0x07) != 0) return null

        // Payload longer than the maximum
        if (payloadLength > MAXIMUM_FRAGMENTABLE_LENGTH) return null

        // fragmentOffset + payloadLength must not exceed the maximum (65535)
        if (parsed.fragmentOffset > MAXIMUM_FRAGMENTABLE_LENGTH - payloadLength) return null

        // Key: flow namespace, source and destination address, fragment identifier and protocol
        val key = FragmentKey(
            namespace = flowNamespace.orEmpty(),
            addresses = ByteArrayKey(packet.copyOfRange(8, 40)),
            identifier = parsed.fragmentIdentifier,
            protocol = parsed.transportProtocol,
        )

        // Headers before the Fragment header, with the payload length cleared
        val prefix = packet.copyOfRange(0, parsed.fragmentHeaderOffset)
        /**
         * Clearing the payload length lets prefixes of fragments with different sizes compare
         * equal in the header check below.
         */
        prefix[4] = 0
        prefix[5] = 0

        // Fragment payload after the Fragment header
        val fragmentPayload = packet.copyOfRange(parsed.fragmentPayloadOffset, parsed.packetEnd)
        val timedOutFragments = mutableListOf<TimedOutFragment>()

        // Expire old entries and add this fragment under the lock
        val reassembledPacket = synchronized(lock) {
            expireEntriesLocked(nowNanos(), timedOutFragments)
            // Expiry runs first, so a stale entry is dropped before this fragment can refresh it.
            acceptFragmentLocked(packet, fragmentPayload, prefix, key, parsed, flowNamespace, nowNanos())
        }

        // Timeout callbacks run outside the lock
        fireTimeouts(timedOutFragments)

        return reassembledPacket
    }

    // Drops all entries and stops the sweep
    fun removeAllFragments() {
        synchronized(lock) {
            // Cleared entries produce no timeout callbacks.
            entries.clear()
            bufferedBytes = 0
            cancelSweepLocked()
        }
    }

    // For tests
    internal fun getBufferedBytesForTesting(): Int = synchronized(lock) { bufferedBytes }
    internal fun getEntryCountForTesting(): Int = synchronized(lock) { entries.size }

    // Runs a sweep for tests
    internal fun sweepExpiredFragmentsForTesting() {
        sweepExpiredFragments()
    }

    /**
     * Removes the Fragment header from an atomic fragment and updates the payload length.
     *
     * @param packet packet containing the atomic fragment
     * @param parsed parsed headers of the packet
     * @return the packet without its Fragment header, or null if the headers are malformed
     * or the result is too long
     */
    private fun removeAtomicFragment(packet: ByteArray, parsed: KLIPv6Packet): ByteArray? {
        // The whole 8-byte Fragment header must lie inside the packet.
        if (parsed.fragmentHeaderOffset + 8 > parsed.packetEnd) return null

        // The next-header byte to patch must precede the Fragment header
        if (parsed.previousNextHeaderOffset >= parsed.fragmentHeaderOffset) return null

        // The Fragment header is 8 bytes, so the result is 8 bytes shorter than the packet.
        val withoutFragmentHeader = ByteArray(parsed.packetEnd - 8).also {
            // Headers before the Fragment header
            System.arraycopy(packet, 0, it, 0, parsed.fragmentHeaderOffset)
            // Payload after the Fragment header
            System.arraycopy(
                packet,
                parsed.fragmentPayloadOffset,
                it,
                parsed.fragmentHeaderOffset,
                parsed.packetEnd - parsed.fragmentPayloadOffset,
            )
            // Previous next header takes the Fragment header's next header
            it[parsed.previousNextHeaderOffset] = packet[parsed.fragmentHeaderOffset]
        }

        // Payload length excludes the 40-byte IPv6 header
        val payloadLength = withoutFragmentHeader.size - 40
        if (payloadLength > MAXIMUM_FRAGMENTABLE_LENGTH) return null
        // A 96-byte packet becomes 88 bytes, with a payload length of 48.
        write16(withoutFragmentHeader, 4, payloadLength)
        return withoutFragmentHeader
    }

    private fun write16(packet: ByteArray, offset: Int, value: Int) {
        packet[offset] = ((value ushr 8) and 0xff).toByte()
        packet[offset + 1] = (value and 0xff).toByte()
    }

    private fun acceptFragmentLocked(
        packet: ByteArray,
        fragmentPayload: ByteArray,
        prefix: ByteArray,
        key: FragmentKey,
        parsed: KLIPv6Packet,
        flowNamespace: String?,
        now: Long,
    ): ByteArray? {
        // Get or create the entry
        val entry = entries[key] ?: FragmentEntry(
            prefix,
            parsed.previousNextHeaderOffset,
            parsed.transportProtocol,
            flowNamespace,
        ).also {
            // The first fragment to arrive fixes the expected headers for all later ones.
            entries[key] = it
        }

        // Headers that differ from earlier fragments drop the entry
        if (
            !entry.prefix.contentEquals(prefix) ||
            entry.previousNextHeaderOffset != parsed.previousNextHeaderOffset ||
            entry.nextHeader != parsed.transportProtocol
        ) {
            removeEntryLocked(key)
            return null
        }

        val startOffset = parsed.fragmentOffset
        val endOffset = startOffset + fragmentPayload.size
        // A fragment beyond the known total length drops the entry
        if (
            entry.totalFragmentLength >= 0 &&
            (endOffset > entry.totalFragmentLength || parsed.moreFragments && endOffset >= entry.totalFragmentLength)
        ) {
            removeEntryLocked(key)
            return null
        }

        // Exact duplicates are ignored; overlaps drop the entry
        for ((offset, payload) in entry.parts) {
            val otherEndOffset = offset + payload.size
            // A repeated fragment only refreshes the timestamp, so bufferedBytes is not counted
            // twice.
            if (startOffset == offset && endOffset == otherEndOffset && fragmentPayload.contentEquals(payload)) {
                // Duplicate fragment
                entry.lastUpdatedNanos = now
                return null
            }
            // The ranges are half-open, so [0,8) and [8,16) touch but do not overlap.
            if (startOffset < otherEndOffset && offset < endOffset) {
                // Overlapping fragment
                removeEntryLocked(key)
                return null
            }
        }

        // Store the payload
        entry.parts[startOffset] = fragmentPayload
        // Keep a copy of the first fragment for timeout reports
        if (startOffset == 0) entry.firstFragmentPacket = packet.copyOf()
        entry.bufferedBytes += fragmentPayload.size
        bufferedBytes += fragmentPayload.size
        entry.lastUpdatedNanos = now

        // The last fragment fixes the total length
        if (!parsed.moreFragments) {
            // Conflicting total length
            if (entry.totalFragmentLength >= 0 && entry.totalFragmentLength != endOffset) {
                removeEntryLocked(key)
                return null
            }
            // Stored fragments must not extend past the end
            if (entry.parts.any { (offset, payload) -> offset + payload.size > endOffset }) {
                removeEntryLocked(key)
                return null
            }
            entry.totalFragmentLength = endOffset
        }

        // Start the sweep if needed
        ensureSweepScheduledLocked()

        // Enforce entry and byte limits
        trimEntriesLocked(key)

        // Complete only if the entry remains, the last fragment is known and offset 0 is present
        val finished = entries[key] ?: return null
        // The datagram stays pending until the last fragment has fixed the total and offset 0 has
        // arrived.
        if (finished.totalFragmentLength < 0 || !finished.parts.containsKey(0)) return null

        // Fragments must be contiguous
        var expectedOffset = 0
        for ((offset, payload) in finished.parts) {
            if (offset != expectedOffset) return null
            expectedOffset += payload.size
        }
        if (expectedOffset != finished.totalFragmentLength) return null

        // Prefix must hold at least the 40-byte IPv6 header
        if (finished.prefix.size < 40) {
            removeEntryLocked(key)
            return null
        }

        // Next-header offset must lie within the prefix
        val nextHeaderOffset = finished.previousNextHeaderOffset
        val nextHeaderPrefixLength = finished.prefix.size
        if (nextHeaderOffset < 0 || nextHeaderOffset >= nextHeaderPrefixLength) {
            removeEntryLocked(key)
            return null
        }

        // Extension headers in the prefix plus the reassembled data. A 40-byte prefix with parts
        // of 1480 and 520 bytes gives 2000.
        val upperPayloadLength = finished.prefix.size - 40 + expectedOffset
        // Payload length must fit the 16-bit field
        if (upperPayloadLength > MAXIMUM_FRAGMENTABLE_LENGTH) {
            removeEntryLocked(key)
            return null
        }

        // Build the reassembled packet
        val result = ByteArray(finished.prefix.size + expectedOffset).also {
            System.arraycopy(finished.prefix, 0, it, 0, finished.prefix.size)
            // Point the previous next header at the upper-layer protocol
            it[finished.previousNextHeaderOffset] = finished.nextHeader.toByte()
            var offset = finished.prefix.size
            // Append payloads in order
            for (payload in finished.parts.values) {
                System.arraycopy(payload, 0, it, offset, payload.size)
                offset += payload.size
            }
        }
        write16(result, 4, upperPayloadLength)
        // The entry is removed once the packet is built, so a late repeat fragment starts a new
        // entry.
        removeEntryLocked(key)
        return result
    }

    private fun expireEntriesLocked(now: Long, timedOutFragments: MutableList<TimedOutFragment>) {
        val timeout = reassemblyTimeoutMillis * 1_000_000L
        // The keys are copied to a list before removal, so the map is not changed while being
        // iterated. An entry idle for exactly the timeout expires: 30000 ms is 3e10 ns.
        entries.filterValues { now - it.lastUpdatedNanos >= timeout }.keys.toList().forEach { key ->
            entries[key]?.firstFragmentPacket?.let {
                // At most 16 entries are reported per call. Further expired entries are removed
                // without a report.
                if (timedOutFragments.size < MAXIMUM_TIMEOUT_SIGNALS_PER_SWEEP) {
                    timedOutFragments.add(TimedOutFragment(it, entries[key]?.flowNamespace))
                }
            }
            removeEntryLocked(key)
        }
    }

    private fun trimEntriesLocked(preservedKey: FragmentKey) {
        // Evicts the least recently updated entry other than the one just touched. If only that
        // entry is left and the limits still fail, it is dropped as well and the loop ends.
        while (entries.size > MAXIMUM_REASSEMBLY_ENTRIES || bufferedBytes > MAXIMUM_REASSEMBLY_BYTES) {
            val candidateKey = entries.entries.asSequence()
                .filterNot { it.key == preservedKey }
                .minByOrNull { it.value.lastUpdatedNanos }?.key
                ?: preservedKey
            removeEntryLocked(candidateKey)
            if (candidateKey == preservedKey) return
        }
    }

    private fun removeEntryLocked(key: FragmentKey) {
        val entry = entries.remove(key) ?: return
        // This keeps the global count from going negative.
        bufferedBytes = (bufferedBytes - entry.bufferedBytes).coerceAtLeast(0)
        if (entries.isEmpty()) cancelSweepLocked()
    }

    private fun ensureSweepScheduledLocked() {
        // No sweep runs when sweeps are disabled, when nothing is buffered, or when one is already
        // scheduled.
        if (!scheduleSweeps || entries.isEmpty() || sweepFuture != null) return
        // Sweeps run at a quarter of the timeout but no more often than every 50 ms. 30000 ms
        // gives 7500 ms, and 100 ms gives 50 ms.
        val interval = (reassemblyTimeoutMillis / 4).coerceAtLeast(MINIMUM_SWEEP_INTERVAL_MILLIS)
        sweepFuture = SWEEP_EXECUTOR.scheduleAtFixedRate(
            { sweepExpiredFragments() },
            interval,
            interval,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun cancelSweepLocked() {
        // A sweep already running is not interrupted.
        sweepFuture?.cancel(false)
        sweepFuture = null
    }

    /**
     * Removes expired entries and reports them to the timeout callback.
     */
    private fun sweepExpiredFragments() {
        val timedOutFragments = mutableListOf<TimedOutFragment>()
        synchronized(lock) {
            expireEntriesLocked(nowNanos(), timedOutFragments)
            // This also cancels the sweep when it fires with no entries at all.
            if (entries.isEmpty()) cancelSweepLocked()
        }
        fireTimeouts(timedOutFragments)
    }

    // Invokes the callback for each timed-out fragment; exceptions are ignored
    private fun fireTimeouts(fragments: List<TimedOutFragment>) {
        val callback = onReassemblyTimeout ?: return
        fragments.forEach {
            // One failing callback does not stop the rest. On the sweep thread, an exception
            // escaping a fixed-rate task would suppress all later runs.
            runCatching { callback(it.packet, it.namespace) }
        }
    }

    private companion object {
        // Maximum reassembled payload length
        const val MAXIMUM_FRAGMENTABLE_LENGTH = 65_535

        // Default reassembly timeout
        const val DEFAULT_REASSEMBLY_TIMEOUT_MILLIS = 30_000L

        // Minimum sweep interval
        const val MINIMUM_SWEEP_INTERVAL_MILLIS = 50L

        // Maximum timeout callbacks per sweep
        const val MAXIMUM_TIMEOUT_SIGNALS_PER_SWEEP = 16

        // Maximum number of reassembly entries
        const val MAXIMUM_REASSEMBLY_ENTRIES = 256

        // Maximum buffered payload bytes (4 MiB)
        const val MAXIMUM_REASSEMBLY_BYTES = 4 * 1024 * 1024

        // Shared daemon thread for timeout sweeps
        val SWEEP_EXECUTOR = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KL.IPv6.Reassembly").apply { isDaemon = true }
        }
    }
}
