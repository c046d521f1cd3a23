package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.Manager.KLLogWarning
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Writes the backend's reply packets to the TUN in order, on a thread of its own, so the lwIP loop
 * never waits on the device. At most maxPendingPackets wait; further packets are dropped and
 * counted. onDrained runs each time the last pending packet has been written.
 */
class KLTUNPacketOutputQueue(
    private val packetWriter: (ByteArray, Int) -> Unit,
    private val onDrained: () -> Unit = {},
    private val maxPendingPackets: Int = 4096,
) {
    private val lock = Any()
    private var pendingPackets = 0
    private var pendingBytes = 0L
    private var droppedPackets = 0L
    private var closed = false
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "KLTUNPacketOutputQueue").apply { isDaemon = true }
    }

    fun offer(packet: ByteArray, family: Int): Boolean {
        synchronized(lock) {
            if (closed || pendingPackets >= maxPendingPackets) {
                droppedPackets += 1
                return false
            }
            pendingPackets += 1
            pendingBytes += packet.size
        }
        return try {
            writer.execute(PacketWrite(packet, family))
            true
        } catch (error: RejectedExecutionException) {
            synchronized(lock) {
                pendingPackets -= 1
                pendingBytes -= packet.size
                droppedPackets += 1
            }
            false
        }
    }

    /**
     * Packets already offered are still written; later offers are refused.
     */
    fun close() {
        synchronized(lock) { closed = true }
        writer.shutdown()
    }

    fun snapshot(): KLTUNPacketOutputStats = synchronized(lock) {
        KLTUNPacketOutputStats(pendingPackets, pendingBytes, droppedPackets)
    }

    private inner class PacketWrite(
        private val packet: ByteArray,
        private val family: Int,
    ) : Runnable {
        override fun run() {
            try {
                packetWriter(packet, family)
            } catch (failure: Exception) {
                KLLogWarning { "TUN packet writer failed: ${failure.javaClass.simpleName}" }
            }
            val drained = synchronized(lock) {
                pendingPackets -= 1
                pendingBytes -= packet.size
                pendingPackets == 0
            }
            if (drained) onDrained()
        }
    }
}
