/*
 * Traces an upload queued while adapterSocket is null, with the data length and the tunnel's
 * current pending upload size.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidReadLambda153LogDeveloper1(
    private val data: ByteArray,
    private val tunnel: KLTunnel
) : () -> String {

    override operator fun invoke(): String =
        "TUN upload queued: adapterSocket is null len=${data.size} " +
            "pending=${tunnel.pendingProxyUpload.size}"
}
