package com.CalreZa.KLNEKit.RawSocket.Mux

/**
 * A pooled multiplexing connection the pool manager hands streams out of. A connection counts as
 * dialled in network generation 0 and as available unless it says otherwise.
 */
interface KLPooledConnection {
    val endpointKey: String

    val activeStreamCount: Int

    val canAcceptMoreStreams: Boolean

    val networkGenerationAtDial: Long
        get() = 0L

    val isAvailable: Boolean
        get() = true

    fun openStream(): KLMuxStream?

    fun forceDisconnect()
}
