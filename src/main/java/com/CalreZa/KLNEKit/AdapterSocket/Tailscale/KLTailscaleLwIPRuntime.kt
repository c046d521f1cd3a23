/*
 * Routes TCP connections through lwIP contexts, sharing one context per netif config, and passes
 * the runtime's native callbacks back to the connection that owns each pcb or packet. connect
 * leases or reuses a ContextState and records the connection as pending under the returned pcb id.
 * lwipContextDidOpen then binds that pcb id to a connection and generation, and records the TCP
 * flow so that lwipContextDidOutput can find the owner of each outgoing packet. State is read and
 * changed inside contextRuntime.serialized or in blocks passed to contextRuntime.dispatch. A
 * context's lease is released once its last connection is detached.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import com.CalreZa.KLNEKit.Utils.KLLwIPContextConfig
import com.CalreZa.KLNEKit.Utils.KLLwIPContextListener
import com.CalreZa.KLNEKit.Utils.KLLwIPContextNative
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime
import java.net.InetAddress
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * The default uses the shared context runtime. ownsContextRuntimeForTesting decides whether
 * shutdownForTesting also shuts that runtime down.
 */
class KLTailscaleLwIPRuntime internal constructor(
    private val contextRuntime: KLLwIPContextRuntime = KLLwIPContextRuntime.shared,
    private val ownsContextRuntimeForTesting: Boolean = false,
) : KLLwIPContextListener {
    /**
     * contextFor reuses the entry for an equal config, so connections with the same config share
     * one lwIP context.
     */
    private val contextsByConfig = linkedMapOf<KLTailscaleLwIPNetifConfig, ContextState>()
    /**
     * Native callbacks identify their context only by id, so each callback starts with a lookup in
     * this map.
     */
    private val contextsById = linkedMapOf<Int, ContextState>()
    /**
     * Keyed by reference identity, so two connections that compare equal are still tracked apart.
     */
    private val connectionContexts = IdentityHashMap<KLTailscaleLwIPConnection, ContextState>()
    /**
     * Counts every lwipContextDidOutput call. Each such call then either increments exactly one of
     * the parse-failure and owner-miss counters, or increments the delivered counter.
     */
    private val outputCallbackCount = AtomicLong(0L)
    private val outputParseFailureCount = AtomicLong(0L)
    private val outputOwnerMissCount = AtomicLong(0L)
    private val outputDeliveredCount = AtomicLong(0L)
    private val outputRejectedCount = AtomicLong(0L)

    /**
     * Wraps a given native in a runtime that this instance owns, so shutdownForTesting also shuts
     * that runtime down.
     */
    internal constructor(native: KLLwIPContextNative) : this(KLLwIPContextRuntime(native), true)

    /**
     * Serves as the key for flowOwners. Addresses from lwipContextDidOpen are canonicalized before
     * use so they can equal the addresses parsed from outgoing packets.
     */
    data class TCPFlowKey(
        val version: Int,
        val sourceAddress: String,
        val sourcePort: Int,
        val destinationAddress: String,
        val destinationPort: Int,
    )

    /**
     * generation tells a reused pcb id apart from its earlier use. Calls and callbacks that carry
     * a different generation are ignored.
     */
    data class Binding(val connection: KLTailscaleLwIPConnection, val generation: Int)

    /**
     * Bookkeeping for one leased lwIP context. It is removed from both lookup maps together in
     * stopIfIdle.
     */
    class ContextState(val config: KLTailscaleLwIPNetifConfig, val lease: KLLwIPContextRuntime.Lease) {
        val connections: MutableSet<KLTailscaleLwIPConnection> =
            Collections.newSetFromMap(IdentityHashMap<KLTailscaleLwIPConnection, Boolean>())
        // Maps a pcb id to its connection from the moment the id is known, before or after the
        // open callback. This lets close and abort act before a binding exists.
        val pending = linkedMapOf<Int, KLTailscaleLwIPConnection>()
        val bindings = linkedMapOf<Int, Binding>()
        // Holds the owner of each flow whose packets lwipContextDidOutput has routed or
        // lwipContextDidOpen has recorded.
        val flowOwners = linkedMapOf<TCPFlowKey, KLTailscaleLwIPConnection>()

        // Connection currently inside tcpConnect; callbacks fired during the dial are routed to it.
        var activeDialConnection: KLTailscaleLwIPConnection? = null
    }

    internal val isAvailable: Boolean get() = contextRuntime.isAvailable

    /**
     * Returns the new pcb id, or a negative value. It returns -1 if the connection is already
     * attached, if IPv6 is requested but the config has no ipv6Address, or if no lease can be
     * acquired.
     */
    internal fun connect(
        connection: KLTailscaleLwIPConnection,
        config: KLTailscaleLwIPNetifConfig,
        remoteAddress: String,
        remotePort: Int,
        ipVersion: Int,
    ): Int = contextRuntime.serialized ct@{
        if (connectionContexts.containsKey(connection)) {return@ct -1}
        val localAddress = when (ipVersion == 6) {
            true -> config.ipv6Address ?: return@ct -1
            else -> config.ipv4Address
        }
        val state = contextFor(config) ?: return@ct -1
        state.connections += connection
        connectionContexts[connection] = state
        // The native dial can fire callbacks before it returns the pcb id. Setting the active dial
        // connection first lets those callbacks find this connection.
        state.activeDialConnection = connection
        val pcbId = try {
            // Passes 0 as the local port.
            contextRuntime.tcpConnect(state.lease, localAddress, 0, remoteAddress, remotePort, ipVersion)
        } catch (e: Throwable) {
            // Undoes the attachment and checks for idle at once, so a dial that throws does not
            // keep a context alive.
            detachConnection(state, connection)
            stopIfIdle(state)
            throw e
        } finally {
            state.activeDialConnection = null
        }
        if (pcbId < 0) {
            detachConnection(state, connection)
            stopIfIdle(state)
            return@ct pcbId
        }
        // A close callback fired during the dial may already have detached the connection. In that
        // case the id is not recorded as pending.
        if (state.connections.contains(connection)) {
            state.pending[pcbId] = connection
        }
        pcbId
    }

    /**
     * write, outputNow and acknowledgeRead each forward only when the pcb id is bound to this
     * exact connection with the same generation. Otherwise they return -1.
     */
    internal fun write(connection: KLTailscaleLwIPConnection, pcbId: Int, generation: Int, data: ByteArray): Int =
        contextRuntime.serialized ct@{
            val state = connectionContexts[connection] ?: return@ct -1
            val binding = state.bindings[pcbId] ?: return@ct -1
            if (binding.connection !== connection || binding.generation != generation) {return@ct -1}
            contextRuntime.tcpWrite(state.lease, pcbId, generation, data)
        }

    internal fun outputNow(connection: KLTailscaleLwIPConnection, pcbId: Int, generation: Int): Int =
        contextRuntime.serialized ct@{
            val state = connectionContexts[connection] ?: return@ct -1
            val binding = state.bindings[pcbId] ?: return@ct -1
            if (binding.connection !== connection || binding.generation != generation) {return@ct -1}
            contextRuntime.tcpOutput(state.lease, pcbId, generation)
        }

    internal fun acknowledgeRead(connection: KLTailscaleLwIPConnection, pcbId: Int, generation: Int, length: Int): Int =
        contextRuntime.serialized ct@{
            val state = connectionContexts[connection] ?: return@ct -1
            val binding = state.bindings[pcbId] ?: return@ct -1
            if (binding.connection !== connection || binding.generation != generation) {return@ct -1}
            contextRuntime.tcpReadAck(state.lease, pcbId, generation, length)
        }

    /**
     * The owner is found through the binding or, before open, through pending. A nonzero result
     * detaches at once; on a zero result the connection stays attached until lwipContextDidClose.
     */
    internal fun close(connection: KLTailscaleLwIPConnection, pcbId: Int, generation: Int?): Int =
        contextRuntime.serialized ct@{
            val state = connectionContexts[connection] ?: return@ct -1
            val owner = state.bindings[pcbId]?.connection ?: state.pending[pcbId]
            if (owner !== connection) {return@ct -1}
            val result = contextRuntime.tcpClose(state.lease, pcbId, generation)
            if (result != 0) {
                detachConnection(state, connection)
                // Puts the idle check in a dispatched block instead of releasing the lease inside
                // this call.
                scheduleStopIfIdle(state)
            }
            result
        }

    internal fun abort(connection: KLTailscaleLwIPConnection, pcbId: Int, generation: Int?): Int =
        contextRuntime.serialized ct@{
            val state = connectionContexts[connection] ?: return@ct -1
            val owner = state.bindings[pcbId]?.connection ?: state.pending[pcbId]
            if (owner !== connection) {return@ct -1}
            val result = contextRuntime.tcpAbort(state.lease, pcbId, generation)
            if (result != 0) {
                detachConnection(state, connection)
                scheduleStopIfIdle(state)
            }
            result
        }

    internal fun inputPacket(connection: KLTailscaleLwIPConnection, packet: ByteArray): Int =
        contextRuntime.serialized ct@{
            val state = connectionContexts[connection] ?: return@ct -1
            contextRuntime.inputPacket(state.lease, packet)
        }

    /**
     * completion runs exactly once. It runs in the block's finally when dispatch accepts the
     * block, and directly when dispatch returns false. If the connection was detached before the
     * block runs, the packet is dropped but completion still runs.
     */
    internal fun inputPacketAsync(connection: KLTailscaleLwIPConnection, packet: ByteArray, completion: () -> Unit) {
        if (!contextRuntime.dispatch {
                try {
                    val state = connectionContexts[connection] ?: return@dispatch
                    contextRuntime.inputPacket(state.lease, packet)
                } finally {
                    completion()
                }
            }) {
            completion()
        }
    }

    internal fun shutdownForTesting() {
        contextRuntime.serialized {
            connectionContexts.clear()
            // A set of the states, so each lease is released once.
            val states = contextsById.values.toSet()
            contextsById.clear()
            contextsByConfig.clear()
            for (state in states) {
                state.connections.clear()
                state.pending.clear()
                state.bindings.clear()
                state.flowOwners.clear()
                contextRuntime.release(state.lease)
            }
        }
        if (ownsContextRuntimeForTesting) {
            contextRuntime.shutdownForTesting()
        }
    }

    fun diagnosticsSnapshot() = contextRuntime.serialized {
        KLTailscaleLwIPDiagnostics(
            outputCallbackCount.get(),
            outputParseFailureCount.get(),
            outputOwnerMissCount.get(),
            outputDeliveredCount.get(),
            outputRejectedCount.get(),
            contextsById.size,
            connectionContexts.size,
        )
    }

    internal fun awaitIdleForTesting() {
        contextRuntime.awaitIdleForTesting()
    }

    /**
     * The connection comes from pending, or else from the connection now dialing, because the open
     * can arrive before connect has stored the pcb id.
     */
    override fun lwipContextDidOpen(
        contextId: Int,
        pcbId: Int,
        generation: Int,
        srcAddr: String,
        sourcePort: Int,
        dstAddr: String,
        destinationPort: Int,
        ipVersion: Int,
    ) {
        contextRuntime.serialized {
            val state = contextsById[contextId] ?: return@serialized
            val connection = state.pending[pcbId] ?: state.activeDialConnection ?: return@serialized
            if (!state.connections.contains(connection)) {return@serialized}
            // Writes the pcb id into pending even when it was found through activeDialConnection,
            // so close and abort can find the owner either way.
            state.pending[pcbId] = connection
            state.bindings[pcbId] = Binding(connection, generation)
            state.flowOwners[
                TCPFlowKey(
                    ipVersion,
                    canonicalAddress(srcAddr),
                    sourcePort,
                    canonicalAddress(dstAddr),
                    destinationPort,
                )
            ] = connection
            connection.lwipDidOpen(
                pcbId,
                generation,
                srcAddr,
                sourcePort,
                dstAddr,
                destinationPort,
                ipVersion,
            )
        }
    }

    /**
     * Data is delivered only when the generation matches and the bound connection is still
     * attached.
     */
    override fun lwipContextDidReceive(contextId: Int, pcbId: Int, generation: Int, data: ByteArray) {
        contextRuntime.serialized {
            val state = contextsById[contextId] ?: return@serialized
            val binding = state.bindings[pcbId] ?: return@serialized
            if (binding.generation == generation && state.connections.contains(binding.connection)) {
                binding.connection.lwipDidReceive(pcbId, generation, data)
            }
        }
    }

    /**
     * Returns 0 for any packet it drops, and otherwise the connection's own result.
     */
    override fun lwipContextDidOutput(contextId: Int, packet: ByteArray, ipVersion: Int): Int =
        contextRuntime.serialized {
            outputCallbackCount.incrementAndGet()
            val state = contextsById[contextId]
            if (state == null) {
                outputOwnerMissCount.incrementAndGet()
                return@serialized 0
            }
            val flow = parseTCPFlow(packet)
            if (flow == null) {
                outputParseFailureCount.incrementAndGet()
                return@serialized 0
            }
            // Falls back to the connection now dialing, which covers packets sent during
            // tcpConnect before the flow is recorded.
            val connection = state.flowOwners[flow] ?: state.activeDialConnection
            if (connection == null) {
                outputOwnerMissCount.incrementAndGet()
                return@serialized 0
            }
            if (!state.connections.contains(connection)) {
                outputOwnerMissCount.incrementAndGet()
                return@serialized 0
            }
            // Records the owner found through the fallback, so later packets of the same flow
            // resolve directly.
            state.flowOwners[flow] = connection
            val accepted = connection.lwipDidOutput(packet, flow.sourcePort)
            // Counted for every packet handed over, including those the connection rejects, which
            // are also counted in outputRejectedCount.
            outputDeliveredCount.incrementAndGet()
            if (accepted != 0) {outputRejectedCount.incrementAndGet()}
            accepted
        }

    override fun lwipContextDidWriteComplete(contextId: Int, pcbId: Int, generation: Int, length: Int) {
        contextRuntime.serialized {
            val state = contextsById[contextId] ?: return@serialized
            val binding = state.bindings[pcbId] ?: return@serialized
            if (binding.generation == generation && state.connections.contains(binding.connection)) {
                binding.connection.lwipDidWriteComplete(pcbId, generation, length)
            }
        }
    }

    override fun lwipContextDidClose(contextId: Int, pcbId: Int, generation: Int, reason: Int) {
        contextRuntime.serialized {
            val state = contextsById[contextId] ?: return@serialized
            val binding = state.bindings[pcbId]
            // When a binding exists with a different generation, the callback is stale and
            // ignored. With no binding, the owner is taken from pending or from the connection now
            // dialing.
            val connection = when {
                binding != null && binding.generation == generation -> binding.connection
                binding == null -> state.pending[pcbId] ?: state.activeDialConnection
                else -> null
            } ?: return@serialized
            state.pending.remove(pcbId)
            state.bindings.remove(pcbId)
            connection.lwipDidClose(pcbId, generation, reason)
            detachConnection(state, connection)
            scheduleStopIfIdle(state)
        }
    }

    /**
     * Acquires a lease with this runtime as the listener, and returns null when acquire does.
     */
    private fun contextFor(config: KLTailscaleLwIPNetifConfig): ContextState? {
        contextsByConfig[config]?.let { return it }
        val lease = contextRuntime.acquire(
            KLLwIPContextConfig(config.ipv4Address, ipv6Address = config.ipv6Address),
            this,
        ) ?: return null
        return ContextState(config, lease).also { state ->
            contextsByConfig[config] = state
            contextsById[lease.contextId] = state
        }
    }

    /**
     * Removes every pending, binding and flow entry that refers to the connection, by identity,
     * across the whole context.
     */
    private fun detachConnection(state: ContextState, connection: KLTailscaleLwIPConnection) {
        state.connections -= connection
        connectionContexts.remove(connection)
        state.pending.entries.removeIf { it.value === connection }
        state.bindings.entries.removeIf { it.value.connection === connection }
        state.flowOwners.entries.removeIf { it.value === connection }
    }

    private fun scheduleStopIfIdle(state: ContextState) {
        contextRuntime.dispatch { stopIfIdle(state) }
    }

    private fun stopIfIdle(state: ContextState) {
        // The identity check skips a state that was already stopped or replaced, for example when
        // two scheduled checks run for the same state.
        if (state.connections.isNotEmpty() || contextsById[state.lease.contextId] !== state) {return}
        contextsById.remove(state.lease.contextId)
        // The two-argument remove deletes the entry only while it still maps to this state.
        contextsByConfig.remove(state.config, state)
        state.pending.clear()
        state.bindings.clear()
        state.flowOwners.clear()
        contextRuntime.release(state.lease)
    }

    // Extracts the TCP 4-tuple from an outgoing IPv4 or IPv6 packet; null for anything else.
    private fun parseTCPFlow(packet: ByteArray): TCPFlowKey? {
        if (packet.isEmpty()) {return null}
        // Reads the high nibble of the first byte. For example, 0x45 gives version 4 and a header
        // length of 5 words, which is 20 bytes.
        val version = (packet[0].toInt() and 0xff) ushr 4
        when (version) {
            4 -> {
                // 40 bytes is the smallest IPv4 header plus the smallest TCP header. Byte 9 holds
                // the protocol, and 6 is TCP.
                if (packet.size < 40 || (packet[9].toInt() and 0xff) != 6) {return null}
                val headerLength = (packet[0].toInt() and 0x0f) * 4
                // With options the header is longer. For example, a length field of 6 gives 24
                // bytes, so the packet needs at least 44 bytes.
                if (headerLength < 20 || packet.size < headerLength + 20) {return null}
                // Source and destination addresses are at offsets 12 and 16. The ports are the
                // first four bytes of the TCP header.
                return TCPFlowKey(4, ipv4String(packet, 12), readPort(packet, headerLength), ipv4String(packet, 16), readPort(packet, headerLength + 2))
            }
            6 -> {
                val parsed = KLIPv6PacketParser.parse(packet) ?: return null
                // Fragments are skipped, and at least 20 bytes of TCP header must fit before
                // packetEnd.
                if (parsed.isFragment || parsed.transportProtocol != 6 || parsed.transportOffset + 20 > parsed.packetEnd) {return null}
                val transport = parsed.transportOffset
                return TCPFlowKey(6, parsed.sourceAddress, readPort(packet, transport), parsed.destinationAddress, readPort(packet, transport + 2))
            }
            else -> return null
        }
    }

    /**
     * For an IP literal, InetAddress gives the standard text form; for example, "::1" becomes
     * "0:0:0:0:0:0:0:1". If parsing throws, the lowercase input is used instead.
     */
    private fun canonicalAddress(address: String): String =
        runCatching { InetAddress.getByName(address).hostAddress }.getOrDefault(address.lowercase(Locale.ROOT))

    private fun ipv4String(packet: ByteArray, offset: Int): String = (0 until 4).joinToString(".") { (packet[offset + it].toInt() and 0xff).toString() }

    /**
     * Reads a big-endian 16-bit value. For example, the bytes 0x01 0xBB give 443.
     */
    private fun readPort(packet: ByteArray, offset: Int): Int = ((packet[offset].toInt() and 0xff) shl 8) or (packet[offset + 1].toInt() and 0xff)

    companion object {
        // Created on first use with the shared context runtime.
        val shared: KLTailscaleLwIPRuntime by lazy { KLTailscaleLwIPRuntime() }
    }
}
