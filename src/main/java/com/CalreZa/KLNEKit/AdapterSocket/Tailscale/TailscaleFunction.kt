/*
 * A byte-array callback that passes three captured values plus the received bytes to one of three
 * static helpers, chosen by kind: a UDP DNS exchange, a control-client map record handler, or
 * sending cipher bytes to a peer.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

class TailscaleFunction(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : (ByteArray) -> Any? {
    /**
     * Any kind other than 0 or 1 falls through to the peer send.
     */
    override fun invoke(it: ByteArray): Any? = when (kind) {
        0 -> KLTailscaleExitDNS.exchangeViaUDPResolver(
            first as KLTailscaleExitDNS,
            second as KLTailscaleExitDNS.ResolverAddress,
            third as KLTailscaleRouteOptions,
            it
        )

        1 -> KLTailscaleControlClient.handleMapRecord(
            first as kotlin.jvm.internal.y_2,
            second as KLTailscaleControlClient,
            third as kotlin.jvm.internal.z_2,
            it
        )

        else -> KLTailscaleEngine.sendCipherToPeer(
            first as KLTailscaleMagicSock,
            second as KLTailscalePeer,
            third as String,
            it
        )
    }
}
