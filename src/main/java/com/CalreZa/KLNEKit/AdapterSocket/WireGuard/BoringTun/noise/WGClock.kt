package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

/**
 * Centralized clock used by the WireGuard tunnel for all timer-based decisions.
 *
 * Provides a mockable time source for deterministic testing of handshake retry
 * intervals, persistent keepalive, rekey timeouts, etc.
 *
 * By default the clock returns real elapsed time via [System.nanoTime].
 * Replacing [nowProvider] injects a controllable mock clock.
 */
internal object WGClock {
    /** Current time in continuous seconds. Mockable for tests. */
    @Volatile
    var nowProvider: () -> Double = { systemNow() }

    /** Query the current time. */
    fun now(): Double = nowProvider()

    /** Default implementation using [System.nanoTime]. */
    fun systemNow(): Double {
        // Converts monotonic nanoseconds to seconds; only differences between readings mean
        // anything, because nanoTime has no fixed origin.
        return System.nanoTime() / 1_000_000_000.0
    }

    /**
     * Execute [body] with a temporary time source, restoring the original
     * provider when done. Useful in tests:
     * ```
     * WGClock.withMockTime({ someDouble }) { tunnel.updateTimers() }
     * ```
     */
    inline fun <T> withMockTime(noinline provider: () -> Double, body: () -> T): T {
        // The provider is global, so every thread sees the mock while body runs; the finally block
        // restores the old provider even if body throws.
        val saved = nowProvider
        nowProvider = provider
        return try {
            body()
        } finally {
            nowProvider = saved
        }
    }
}
