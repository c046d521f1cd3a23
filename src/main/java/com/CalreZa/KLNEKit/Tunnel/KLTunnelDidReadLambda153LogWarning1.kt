/*
 * Warns that the upload buffer is full and the tunnel closes, giving the data length and the
 * pending upload size at invoke time.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidReadLambda153LogWarning1(
    private val data: ByteArray,
    private val tunnel: KLTunnel
) : () -> String {

    override operator fun invoke(): String =
        "TUN upload buffer full, closing tunnel len=${data.size} " +
            "pending=${tunnel.pendingProxyUpload.size}"
}
