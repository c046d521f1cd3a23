/*
 * Keeps one WGClock timestamp per TimerName, a handshake-attempt count and two want flags, and
 * turns them into TimerAction lists in evaluateTimers. Callers record events with set, which also
 * flips wantHandshake and wantKeepalive. evaluateTimers then checks cookie age, session age and
 * handshake timeout or retransmit, followed by the rekey, no-reply handshake and keepalive rules,
 * in that order. Several checks return early, so a pass reports only the first expiry or
 * retransmit decision it reaches.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

import kotlin.random.Random

/**
 * WireGuard timer state machine.
 */
class NoiseTimers(persistentKeepalive: Int = 0) {

    /**
     * Indexed by TimerName.ordinal. Null means the timer was never set or was cleared, and elapsed
     * then returns null.
     */
    private val timestamps = arrayOfNulls<Double?>(TimerName.count)

    private var persistentKeepalive: Int = persistentKeepalive

    private var handshakeAttempts: Int = 0

    /** Set when a packet is sent, cleared when one is received */
    private var wantHandshake = false

    /** Set when a packet is received, cleared when one is sent */
    private var wantKeepalive = false

    private fun currentTime(): Double = WGClock.now()

    /**
     * Clearing the stamp makes the next connected evaluateTimers pass emit a persistent keepalive
     * at once, unless that pass queues a handshake, and restarts the interval from then.
     */
    fun setPersistentKeepalive(persistentKeepalive: Int) {
        this.persistentKeepalive = persistentKeepalive
        clear(TimerName.timePersistentKeepalive)
    }

    fun clear(timer: TimerName) {
        timestamps[timer.ordinal] = null
    }

    fun clearAll() {
        for (i in timestamps.indices) {
            timestamps[i] = null
        }
        handshakeAttempts = 0
        wantKeepalive = false
        wantHandshake = false
    }

    fun isSet(timer: TimerName): Boolean = timestamps[timer.ordinal] != null

    /**
     * Sends and receives cancel each other: a sent packet arms the no-reply handshake check and
     * disarms the keepalive check, and a received packet does the reverse. Other timers only
     * record the time.
     */
    fun set(timer: TimerName) {
        timestamps[timer.ordinal] = currentTime()

        when (timer) {
            TimerName.timeLastPacketSent -> {
                wantHandshake = true
                wantKeepalive = false
            }
            TimerName.timeLastPacketReceived -> {
                wantKeepalive = true
                wantHandshake = false
            }
            else -> { }
        }
    }

    /**
     * Returns seconds since the timer was set, so a timer set at 100.0 and read at 112.5 gives
     * 12.5.
     */
    fun elapsed(timer: TimerName): Double? {
        val started = timestamps[timer.ordinal] ?: return null
        return currentTime() - started
    }

    fun resetHandshakeAttempts() {
        handshakeAttempts = 0
    }

    fun incrementHandshakeAttempts() {
        handshakeAttempts++
    }

    fun getCurrentHandshakeAttempts(): Int = handshakeAttempts

    /**
     * Evaluate all timers and return actions to perform.
     */
    fun evaluateTimers(
        connected: Boolean,
        hasPrivateKeyAndPeerKey: Boolean,
        isInitiator: Boolean,
        hasDeallocatedHandshakeCookie: Boolean,
    ): List<TimerAction> {
        val actions = mutableListOf<TimerAction>()
        val now = currentTime()
        timestamps[TimerName.timeCurrent.ordinal] = now

        // Clear cookie after 120s
        if (hasDeallocatedHandshakeCookie) {
            val elapsed = elapsed(TimerName.timeCookieReceived)
            if (elapsed != null && elapsed >= WireGuardConstants.cookieExpirationTime) {
                actions += TimerAction.clearCookie
            }
        }

        // Check session expiration (540s)
        val sessionElapsed = elapsed(TimerName.timeSessionEstablished)
        // Expiry overrides every later check: the pass stops here, carrying at most a clearCookie
        // action added before it.
        if (sessionElapsed != null && sessionElapsed >= 540.0) {
            actions += TimerAction.connectionExpired
            return actions
        }

        if (isInitiator) {
            // Check if handshake has timed out (90s)
            val handshakeElapsed = elapsed(TimerName.timeLastHandshakeStarted)
            if (handshakeElapsed != null) {
                if (handshakeElapsed >= WireGuardConstants.rekeyAttemptTime) {
                    actions += TimerAction.connectionExpired
                    return actions
                }

                // Check if handshake should be retransmitted (with jitter)
                val jitter = Random.nextDouble(0.0, 0.333)
                // Jitter is drawn fresh on each pass from [0, 0.333), so the retransmit threshold
                // varies slightly between calls.
                if (handshakeElapsed >= WireGuardConstants.rekeyTimeout + jitter) {
                    actions += TimerAction.sendHandshakeInitiation
                    return actions
                }
            }
        } else {
            // Both rekey rules require the session stamp to be older than the matching data stamp,
            // so traffic from before the current session is ignored. Each rule adds its own
            // action, so the list can hold sendHandshakeInitiation twice.
            if (hasPrivateKeyAndPeerKey && connected) {
                // Rekey when data was sent on a session older than 120s
                val lastDataSent = timestamps[TimerName.timeLastDataPacketSent.ordinal]
                val establishedAt = timestamps[TimerName.timeSessionEstablished.ordinal]
                if (sessionElapsed != null && lastDataSent != null
                    && establishedAt != null && establishedAt < lastDataSent
                    && sessionElapsed >= WireGuardConstants.rekeyAfterTime) {
                    actions += TimerAction.sendHandshakeInitiation
                }

                // Rekey when data was received on a session older than 165s
                val lastDataReceived = timestamps[TimerName.timeLastDataPacketReceived.ordinal]
                if (sessionElapsed != null && lastDataReceived != null
                    && establishedAt != null && establishedAt < lastDataReceived
                    && sessionElapsed >= 165.0) {
                    actions += TimerAction.sendHandshakeInitiation
                }
            }

            // Handshake when sent data got no reply for 15s
            val lastSent = timestamps[TimerName.timeLastDataPacketSent.ordinal]
            // Delta runs from the last received packet, or from the last data send if nothing was
            // ever received. For example, sent at 100, received at 90 and now 105 gives 15, which
            // triggers a handshake.
            if (lastSent != null && wantHandshake) {
                val lastReceived = timestamps[TimerName.timeLastPacketReceived.ordinal]
                if (lastReceived == null || lastSent > lastReceived) {
                    val delta = now - (lastReceived ?: lastSent)
                    if (delta >= 15.0) {
                        // Clearing the flag asks for the handshake only once per unanswered send,
                        // until set records another sent packet.
                        wantHandshake = false
                        actions += TimerAction.sendHandshakeInitiation
                    }
                }
            }

            // Keepalives are skipped in any pass that already queued a handshake initiation.
            if (!actions.contains(TimerAction.sendHandshakeInitiation)) {
                // Keepalive when received data got no reply for 10s
                val lastReceived = timestamps[TimerName.timeLastDataPacketReceived.ordinal]
                if (lastReceived != null && wantKeepalive) {
                    val lastPacketSent = timestamps[TimerName.timeLastPacketSent.ordinal]
                    // Example: data received at 50, last packet sent at 40 and now 60 give a delta
                    // of 20, which sends a keepalive once it meets keepaliveTimeout.
                    if (lastPacketSent == null || lastReceived > lastPacketSent) {
                        val delta = now - (lastPacketSent ?: lastReceived)
                        if (delta >= WireGuardConstants.keepaliveTimeout) {
                            wantKeepalive = false
                            actions += TimerAction.sendKeepalive
                        }
                    }
                }

                // Send persistent keepalive
                if (persistentKeepalive > 0 && connected) {
                    // The elapsed seconds are compared with the interval, and the stamp is reset
                    // to now each time a keepalive is emitted.
                    val keepaliveElapsed = elapsed(TimerName.timePersistentKeepalive)
                    if (keepaliveElapsed != null && keepaliveElapsed >= persistentKeepalive) {
                        timestamps[TimerName.timePersistentKeepalive.ordinal] = now
                        actions += TimerAction.sendPersistentKeepalive
                    } else if (!isSet(TimerName.timePersistentKeepalive)) {
                        timestamps[TimerName.timePersistentKeepalive.ordinal] = now
                        actions += TimerAction.sendPersistentKeepalive
                    }
                }
            }
        }

        return actions
    }
}
