package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter

/**
 * One relay owner's UDP reuse slot: keeps a single relay bound to the
 * leaf it was built for, and backs off rebuilding after failures over
 * the same leaf.
 */
internal class KLRelayUDPSlot(private val ownerName: () -> String) {

    // Consecutive failures over failedLeaf.
    private var failStreak = 0

    /**
     * Set on a failure and cleared when the hold-off lapses or the leaf changes. failStreak
     * survives the lapse.
     */
    private var failed = false

    private var failedAtNanos = 0L

    // The leaf the last failure happened over.
    private var failedLeaf: KLAdapterFactory? = null

    private var relay: KLBaseUDPAdapter? = null

    /**
     * Passed to streakAfterFailure with the failure time. It is not cleared on retire or
     * disconnect.
     */
    private var relayBuiltAtNanos: Long? = null

    // The leaf the installed relay was built for.
    private var relayLeaf: KLAdapterFactory? = null

    private val lock = Any()

    // ============================ internal methods

    /** Removes the installed relay and hands it to the caller. */
    fun retire(): KLBaseUDPAdapter? = synchronized(lock) {
        val dying = relay
        relay = null
        relayLeaf = null
        dying
    }

    /** Records the installed relay's disconnect as a failure over its leaf. */
    fun relayDidDisconnect(adapter: KLBaseUDPAdapter) {
        synchronized(lock) {
            // Only the installed relay counts. A disconnect from an already replaced or retired
            // relay is ignored.
            if (adapter === relay) {
                // The relay's own close time is preferred, so the backoff is measured from when it
                // actually closed.
                failedLocked(relayLeaf, adapter.relayClosedAtNanos ?: KLUDPRelayBackoff.now())
                relay = null
                relayLeaf = null
            }
        }
    }

    /**
     * Returns the relay for [leaf]. A relay built for another leaf, or a
     * closed one, is dropped; a new one is built unless a recent failure
     * over the same leaf holds the rebuild off.
     */
    fun relayFor(leaf: KLAdapterFactory, build: () -> KLBaseUDPAdapter?): KLBaseUDPAdapter? {
        var dying: KLBaseUDPAdapter? = null
        val delegate = synchronized(lock) {
            val existing = relay
            if (existing != null) {
                var stale: KLBaseUDPAdapter? = existing
                // Same leaf and still open keeps the relay. Same leaf but closed records a failure
                // and drops it. Another leaf drops it without recording a failure.
                if (relayLeaf === leaf) {
                    if (existing.relayClosed) {
                        failedLocked(leaf, existing.relayClosedAtNanos ?: KLUDPRelayBackoff.now())
                    } else {
                        stale = null
                    }
                }
                if (stale != null) {
                    relay = null
                    relayLeaf = null
                }
                dying = stale
            }
            // build() runs under the lock, so concurrent callers never build two relays for the
            // slot.
            if (relay == null && !heldOffLocked(leaf)) {
                // The time is taken before build(), so the relay's recorded age includes its setup
                // time.
                val builtAt = KLUDPRelayBackoff.now()
                // A null build leaves the slot empty and records no failure.
                build()?.let {
                    relay = it
                    relayLeaf = leaf
                    relayBuiltAtNanos = builtAt
                }
            }
            relay
        }
        // The stale relay is disconnected outside the lock.
        dying?.let {
            try {
                it.disconnect()
            } catch (e: Throwable) {
                // The stale relay is dropped either way.
            }
        }
        return delegate
    }

    // ============================ private methods

    // Caller holds the lock. A failure over a different leaf starts a new streak.
    private fun failedLocked(failedLeaf: KLAdapterFactory?, failedAtNanos: Long) {
        if (failedLeaf !== this.failedLeaf) {
            failStreak = 0
        }
        failed = true
        this.failedLeaf = failedLeaf
        val backoff = KLUDPRelayBackoff
        failStreak = backoff.streakAfterFailure(failStreak, relayBuiltAtNanos, failedAtNanos)
        this.failedAtNanos = failedAtNanos
        // A first failure is not logged. Logging starts from the second consecutive failure.
        if (failStreak > 1) {
            backoff.logFailure(ownerName(), failStreak, backoff.retryDelayNanosForStreak(failStreak))
        }
    }

    // Caller holds the lock. A changed leaf clears the failure state.
    private fun heldOffLocked(leaf: KLAdapterFactory): Boolean {
        if (!failed) return false
        if (failedLeaf !== leaf) {
            failed = false
            failedLeaf = null
            failStreak = 0
            return false
        }
        val backoff = KLUDPRelayBackoff
        if (backoff.isHeldOff(failedAtNanos, failStreak, backoff.now())) return true
        // Once the hold-off lapses, the streak and failedLeaf are kept. A new failure over the
        // same leaf continues the streak.
        failed = false
        return false
    }
}
