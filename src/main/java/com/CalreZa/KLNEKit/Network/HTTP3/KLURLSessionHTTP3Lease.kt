package com.CalreZa.KLNEKit.Network.HTTP3

/** Lease on a pooled HTTP/3 connection. */
internal class KLURLSessionHTTP3Lease(
    val target: KLURLSessionHTTP3Target,
    internal val keep: Boolean,
    internal var freshOnly: Boolean,
    internal val connectTimeoutMillis: Long,
    /** Callback for granting the lease. */
    internal var grant: Grant?
) {
    /**
     * Volatile makes a write from one thread visible to readers on other threads without locking.
     */
    @Volatile
    var client: KLHTTP3ClientFace? = null
        internal set

    /** Whether an existing connection was reused. */
    @Volatile
    var reused: Boolean = false
        internal set

    internal var connection: KLURLSessionHTTP3Pool.Connection? = null
    internal var generation: Long = 0L
    /**
     * Every lease starts WAITING, before any grant.
     */
    internal var state: KLURLSessionHTTP3Lease.State = State.WAITING

    internal var opening: Boolean = false

    internal var tcpAnswered: Boolean = false

    /** Set when HTTP/3 failed for this lease. */
    internal var http3Failed = false

    enum class State {
        WAITING,
        GRANTED,
        OVER
    }
}
