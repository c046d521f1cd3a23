/*
 * Lazily builds the verbose line noting that a tunnel uses a pooled mux stream, with the factory
 * name and stream ID.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStream

internal class KLTunnelPooledStreamVerbose(
    private val factory: KLAdapterFactory,
    private val stream: KLMuxStream,
) : () -> String {
    override fun invoke(): String =
        "Tunnel using pooled mux stream for ${factory.name} (streamID=${stream.streamID})"
}
