package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import java.util.concurrent.atomic.AtomicLong

/**
 * One staged runtime configuration generation.
 *
 * Its state only moves forward: it starts as [KLEngineContextState.Candidate] and can then be
 * marked active, draining or retired.
 */
internal class KLEngineContext(
    val generation: Long,
    val configuration: KLConfiguration,
    val configurationSHA1: String,
    val operationID: String,
    val reason: String,
) {
    val createdAtNanos: Long = System.nanoTime()

    // Stored as the enum ordinal so it only ever moves forward. Reads are lock-free.
    private val stateOrdinal = AtomicLong(KLEngineContextState.Candidate.ordinal.toLong())
    private val drainStartedNanosRef = AtomicLong(0L)

    /**
     * An ordinal outside the enum reads as Candidate instead of throwing.
     */
    val state: KLEngineContextState
        get() = KLEngineContextState.entries.getOrElse(stateOrdinal.get().toInt()) { KLEngineContextState.Candidate }

    /**
     * Only Active admits. Candidate, Draining and Retired do not.
     */
    val isAdmitting: Boolean
        get() = state == KLEngineContextState.Active

    /** Zero until [markDraining] first moves the context into draining. */
    val drainStartedNanos: Long
        get() = drainStartedNanosRef.get()

    fun markActive() {
        advanceTo(KLEngineContextState.Active)
    }

    fun markDraining() {
        if (advanceTo(KLEngineContextState.Draining)) {
            // Only the call that actually moved the state into draining records a start time, and
            // compareAndSet keeps the first value.
            drainStartedNanosRef.compareAndSet(0L, System.nanoTime())
        }
    }

    fun markRetired() {
        advanceTo(KLEngineContextState.Retired)
    }

    fun snapshot(): Map<String, Any?> {
        // Example: 2_500_000_000 ns since creation gives 2.5 seconds.
        val ageSeconds = (System.nanoTime() - createdAtNanos).toDouble() / 1_000_000_000.0
        return mapOf(
            "generation" to generation,
            "sha1" to configurationSHA1,
            "operationID" to operationID,
            "reason" to reason,
            "state" to state.name,
            "ageSeconds" to ageSeconds
        )
    }

    override fun toString(): String {
        val stateName = state.name
        val shortSHA1 = configurationSHA1.take(8)
        return "KLEngineContext(gen=$generation reason=$reason state=$stateName sha=$shortSHA1)"
    }

    private fun advanceTo(target: KLEngineContextState): Boolean {
        while (true) {
            val current = stateOrdinal.get()
            // Equal or earlier targets are refused. Repeated or backward marks return false and
            // change nothing, while Candidate may jump straight to Retired.
            if (target.ordinal <= current.toInt()) return false
            // A failed compareAndSet means another thread moved the state, so the loop rereads and
            // retries.
            if (stateOrdinal.compareAndSet(current, target.ordinal.toLong())) return true
        }
    }
}
