/*
 * Picks the destination port for each UDP send of a session that hops across a KLSS2022UDPHopping
 * range at random intervals. portForSendAt drives it: it falls back when the current port is
 * failed or silent after a hop, or hops once nextHopAt passes. Reply and send-failure notices
 * update the shared port health and the silence counters. Ports left by a move keep accepting
 * replies for the hopping grace time.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022

import java.security.SecureRandom

class KLSS2022UDPHopSession(
    private val hopping: KLSS2022UDPHopping,
    private val health: KLSS2022UDPHopPortHealth,
    now: Double,
    random: ((Int) -> Int)? = null
) {

    var currentPort: Int
        private set

    /**
     * Retired ports whose grace has ended are pruned first, so the result is the current port plus
     * ports still accepting replies.
     */
    fun portsInUseAt(now: Double): Set<Int> {
        retired.entries.removeAll { isExpiredAt(now, it) }
        return retired.keys.toSet() + currentPort
    }

    private var confirmedPort: Int = 0

    val portsUsed: List<Int>
        get() = usedPorts.toList()

    var nextHopAt: Double
        private set
    var hops: Int = 0
        private set
    var fallbacks: Int = 0
        private set

    var openPorts: (() -> Set<Int>?)? = null

    // Ports left behind by a hop, mapped to the time until which replies from them are still accepted
    private val retired: MutableMap<Int, Double> = mutableMapOf()

    /**
     * Zero means no hop is active; it starts that way and fallBackAt resets it, so send counting
     * and silence checks only follow a hop.
     */
    private var hopAt: Double = 0.0
    private var lastReplyAt: Double = 0.0
    private var sentSinceHop: Int = 0
    private var repliesSinceHop: Int = 0
    private var answeredBeforeHop: Boolean = false
    private var hasReplied: Boolean = false
    private val random: (Int) -> Int
    private val usedPorts = mutableSetOf<Int>()

    init {
        // An injected function must return a value in 0 until its argument; it drives port picks
        // and interval draws.
        this.random = random ?: { modulus: Int ->
            secureRandom.nextInt(modulus)
        }
        currentPort = hopping.basePort
        nextHopAt = now + drawInterval()
    }

    fun noteAuthenticatedReplyFromPort(port: Int, at: Double) {
        lastReplyAt = at
        hasReplied = true
        confirmedPort = port
        health.markPortWorking(port)
        // Only replies on the current port after a hop clear the silence check.
        if (port == currentPort && hopAt > 0) {
            repliesSinceHop++
        }
    }

    fun noteSendFailedOnPort(port: Int, now: Double) {
        health.markPortFailed(port, now)
    }

    fun portForSendAt(now: Double): Int {
        if (health.isPortFailed(currentPort, now)) {
            fallBackAt(now)
        }
        // A port that answered before the hop but stays silent afterwards is treated as failed
        else if (hopAt > 0 && answeredBeforeHop && repliesSinceHop == 0 && sentSinceHop >= SILENCE_SENDS
            && (
                now - hopAt >= SILENCE_WINDOW
                || (now >= nextHopAt && now - hopAt >= SHORT_SILENCE_WINDOW)
            )
        ) {
            // For example, after two sends since a hop with no reply, this triggers at 3 seconds
            // after the hop, or at 1 second if the next hop is already due.
            health.markPortFailed(currentPort, now)
            fallBackAt(now)
        } else if (now >= nextHopAt) {
            hopAt(now)
        }
        if (hopAt > 0) {
            sentSinceHop++
        }

        if (!usedPorts.contains(currentPort)) {
            // Evict the oldest recorded port once the limit is reached
            if (usedPorts.size >= PORTS_USED_LIMIT) {
                // mutableSetOf keeps insertion order, so first() is the earliest recorded port.
                usedPorts.remove(usedPorts.first())
            }
            usedPorts.add(currentPort)
        }
        return currentPort
    }

    fun acceptsReplyFromPort(port: Int, at: Double): Boolean {
        if (port == currentPort) {
            return true
        }
        // Other ports are accepted only while their retired grace time has not passed.
        return retired[port]?.let { at < it } ?: false
    }

    private fun fallBackAt(now: Double) {
        hopAt = 0.0
        nextHopAt = now + drawInterval()
        val open = openPortSet()
        // Candidates in order: the last port that replied, the base port, the lowest usable open
        // port, then the first usable port of the range; each must differ from the current port
        // and not be failed.
        val recovered = when {
            confirmedPort > 0
            && confirmedPort != currentPort
            && !health.isPortFailed(confirmedPort, now)
            && (open == null || open.contains(confirmedPort)) -> confirmedPort
            hopping.basePort != currentPort && !health.isPortFailed(hopping.basePort, now) -> hopping.basePort
            open != null -> open.firstOrNull { isUsable(it, now) } ?: 0
            else -> usablePortWalkingFrom(0, now)
        }
        // With no usable port the session stays put, though hopAt is already cleared and a new
        // interval drawn.
        if (recovered == 0) {
            return
        }
        moveToPort(recovered, now)
        fallbacks++
    }

    private fun hopAt(now: Double) {
        nextHopAt = now + drawInterval()
        val chosen = randomUsablePort(now, openPortSet())
        // When no port is usable, the hop is skipped, but nextHopAt has already moved forward.
        if (chosen == 0) {
            return
        }
        // Taken before moving: later silence counts as failure only if a reply came within
        // ANSWERED_WINDOW before the hop.
        answeredBeforeHop = hasReplied && now - lastReplyAt <= ANSWERED_WINDOW
        moveToPort(chosen, now)
        hopAt = now
        sentSinceHop = 0
        repliesSinceHop = 0
        hops++
    }

    private fun randomUsablePort(now: Double, open: List<Int>?): Int {
        if (open != null) {
            val usable = open.filter { isUsable(it, now) }
            if (usable.isEmpty()) {
                return 0
            }
            return usable[random(usable.size)]
        }

        val count = hopping.count
        // Up to 16 random picks, then a walk from a random offset, so a usable port is found if
        // any exists.
        for (i in 0 until 16) {
            val port = hopping.portAt(random(count))
            if (isUsable(port, now)) {
                return port
            }
        }

        return usablePortWalkingFrom(random(count), now)
    }

    private fun usablePortWalkingFrom(offset: Int, now: Double): Int {
        val count = hopping.count
        for (i in 0 until count) {
            val port = hopping.portAt((offset + i) % count)
            if (isUsable(port, now)) {
                return port
            }
        }
        return 0
    }

    private fun isUsable(port: Int, now: Double): Boolean {
        return port != currentPort && !health.isPortFailed(port, now)
    }

    private fun moveToPort(port: Int, now: Double) {
        if (hopping.grace > 0) {
            // The old port is kept for replies only with a positive grace; past RETIRED_LIMIT, the
            // entry expiring soonest is evicted.
            retired[currentPort] = now + hopping.grace
            while (retired.size > RETIRED_LIMIT) {
                val oldest = retired.minByOrNull { it.value }
                if (oldest == null) break
                retired.remove(oldest.key)
            }
        }
        // The target may itself be retired; removing it keeps it from being both current and
        // retired.
        retired.remove(port)
        currentPort = port
    }

    private fun openPortSet(): List<Int>? {
        val provider = openPorts ?: return null
        val set = provider() ?: return null
        // The base port is always included, and sorting makes the fallback pick the lowest usable
        // open port.
        return (set + hopping.basePort).sorted()
    }

    private fun drawInterval(): Double {
        val span = hopping.maximumInterval - hopping.minimumInterval
        if (span <= 0) {
            return hopping.minimumInterval
        }
        // Draws uniformly in millionths of the span; for example, minimum 10, maximum 20 and a
        // draw of 250000 give 12.5.
        return hopping.minimumInterval + span * (random(1_000_001).toDouble() / 1_000_000.0)
    }

    private fun isExpiredAt(now: Double, entry: Map.Entry<Int, Double>): Boolean {
        return now >= entry.value
    }

    private companion object {
        const val ANSWERED_WINDOW = 5.0

        const val RETIRED_LIMIT = 4

        const val PORTS_USED_LIMIT = 64
        const val SILENCE_WINDOW = 3.0

        const val SHORT_SILENCE_WINDOW = 1.0
        const val SILENCE_SENDS = 2

        val secureRandom = SecureRandom()

    }
}
