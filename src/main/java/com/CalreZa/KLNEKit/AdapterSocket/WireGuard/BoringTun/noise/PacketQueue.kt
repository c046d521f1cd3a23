/*
 * Holds up to capacity packets in FIFO order in a circular array. Head is the next slot to pop and
 * tail the next slot to fill. Because head equals tail both when empty and when full, count tells
 * the two apart.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

/**
 * Fixed-capacity ring buffer of pending packets.
 */
class PacketQueue(val capacity: Int = 256) {

    private val buffer = arrayOfNulls<ByteArray?>(capacity)
    private var head = 0
    private var tail = 0
    var count: Int = 0
        private set

    val isEmpty: Boolean get() = count == 0
    val isFull: Boolean get() = count == capacity

    /**
     * Returns false when the queue is full and leaves the packet out.
     */
    fun push(packet: ByteArray): Boolean {
        if (isFull) return false
        buffer[tail] = packet
        tail = (tail + 1) % capacity
        count++
        return true
    }

    fun pop(): ByteArray? {
        if (isEmpty) return null
        val packet = buffer[head]
        buffer[head] = null
        head = (head + 1) % capacity
        count--
        return packet
    }

    fun clear() {
        for (i in buffer.indices) {
            buffer[i] = null
        }
        head = 0
        tail = 0
        count = 0
    }
}
