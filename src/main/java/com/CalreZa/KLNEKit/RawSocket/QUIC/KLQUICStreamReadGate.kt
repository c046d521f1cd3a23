/*
 * Controls when a stream reader may take its next chunk. In on-demand mode, each awaitTurn spends
 * one credit added by grant and blocks while none are left. Otherwise awaitTurn passes freely
 * until close.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

internal class KLQUICStreamReadGate(onDemand: Boolean) {
    private val lock = java.lang.Object()
    private var onDemand = onDemand
    private var credits = 0
    private var closed = false

    @Throws(InterruptedException::class)
    fun awaitTurn(): Boolean {
        synchronized(lock) {
            while (onDemand && credits == 0 && !closed) {
                lock.wait()
            }
            // A closed gate returns false even when credits remain.
            if (closed) return false
            if (onDemand) credits--
            return true
        }
    }

    fun setOnDemand(enabled: Boolean) {
        synchronized(lock) {
            onDemand = enabled
            lock.notifyAll()
        }
    }

    fun grant() {
        synchronized(lock) {
            // Grants outside on-demand mode are dropped, and credits stop at 64, so any further
            // grants are lost.
            if (onDemand && credits < MAX_CREDITS) credits++
            lock.notifyAll()
        }
    }

    fun close() {
        synchronized(lock) {
            closed = true
            lock.notifyAll()
        }
    }

    private companion object {
        private const val MAX_CREDITS = 64
    }
}
