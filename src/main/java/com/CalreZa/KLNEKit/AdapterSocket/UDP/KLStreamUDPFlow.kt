package com.CalreZa.KLNEKit.AdapterSocket.UDP

/**
 * One forwarded application's flow.
 *
 * [stream] is the stream connection the flow writes through.
 * The adapter changes [pending] and [pendingBytes] while holding the flow's lock.
 */
internal class KLStreamUDPFlow(val stream: KLStreamUDPStreamSocket) {
    @Volatile var closed = false
    /**
     * Set once held datagrams are drained. From then on, writes go straight to the stream.
     */
    @Volatile var forwarding = false
    val pending = mutableListOf<KLStreamUDPPending>()
    var pendingBytes = 0
}
