/*
 * Supplies the stream-based UDP adapter with per-flow stream sockets. Each new flow gets a
 * KLUoTStream built from the version, the stream socket builder, the underlying proxy factory, the
 * adapter's name and the flow's endpoints.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket

internal class KLShadowsocksUoTUDPAdapter(
    private val version: Int,
    private val streamSocketBuilder: () -> KLAdapterSocket?,
) : KLStreamUDPAdapter(LABEL) {
    override fun newStreamSocket(fromHost: String, fromPort: Int, toHost: String, toPort: Int): KLStreamUDPStreamSocket {
        return KLUoTStream(
            version,
            streamSocketBuilder,
            underlyingProxyFactory,
            name,
            fromHost,
            fromPort,
            toHost,
            toPort,
        )
    }

    companion object {
        const val LABEL = "ss-uot"
    }
}
