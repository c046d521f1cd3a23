/*
 * Wraps the backend's pending-input drain as a no-argument function value.
 */
package com.CalreZa.KLNEKit.TUN.TCP

internal class InputPacketAsyncReference(
    private val receiver: KLLwIPTUNBackend,
) : () -> Unit {
    override fun invoke() {
        receiver.drainPendingInputPackets()
    }
}
