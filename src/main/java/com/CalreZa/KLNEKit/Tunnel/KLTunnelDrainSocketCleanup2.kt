package com.CalreZa.KLNEKit.Tunnel

// Bound reference to the tunnel's checkStatus, run after socket cleanup.
private class KLTunnelDrainSocketCleanup2(
    private val receiver: KLTunnel
) : () -> Unit {

    /**
     * Holds a strong reference to the tunnel, so the tunnel stays reachable as long as this
     * callback is held.
     */
    override operator fun invoke() = receiver.checkStatus()
}
