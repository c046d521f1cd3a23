/*
 * Keeps a failure cooldown per port, measured in caller-supplied times. Each failure blocks the
 * port for a period that grows with its consecutive-failure streak, a working report clears it,
 * and stale entries are pruned while marking.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022

import kotlin.math.min
import kotlin.math.pow

class KLSS2022UDPHopPortHealth {
    private val failedUntil = mutableMapOf<Int, Double>()
    private val streak = mutableMapOf<Int, Int>()
    private var sweptAt: Double = 0.0

    val trackedPortCount: Int get() = failedUntil.size

    fun isPortFailed(port: Int, now: Double): Boolean {
        return failedUntil[port]?.let { now < it } ?: false
    }

    fun markPortFailed(port: Int, now: Double) {
        // Repeated failures during one cooldown extend neither the expiry nor the streak.
        if (isPortFailed(port, now)) {
            return
        }

        forgetPortsRecoveredBy(now)

        val n = streak[port] ?: 0
        streak[port] = n + 1

        // Backoff doubles with each earlier consecutive failure, capped at COOLDOWN_LIMIT
        val delay = minOf(
            COOLDOWN_LIMIT,
            COOLDOWN * 2.0.pow(min(n, 8))
        )
        // For example, a third failure (n = 2) blocks for 120; from n = 4 on, the 300 cap applies.
        failedUntil[port] = now + delay
    }

    fun markPortWorking(port: Int) {
        failedUntil.remove(port)
        streak.remove(port)
    }

    private fun forgetPortsRecoveredBy(now: Double) {
        // Sweeps run at most once per COOLDOWN and forget ports whose expiry passed at least
        // COOLDOWN_LIMIT ago.
        if (now - sweptAt < COOLDOWN) {
            return
        }
        sweptAt = now

        val recovered = failedUntil.filterValues { it -> now - it >= COOLDOWN_LIMIT }.keys
        for (key in recovered) {
            failedUntil.remove(key)
            streak.remove(key)
        }
    }

    private companion object {
        const val COOLDOWN = 30.0
        const val COOLDOWN_LIMIT = 300.0
    }
}
