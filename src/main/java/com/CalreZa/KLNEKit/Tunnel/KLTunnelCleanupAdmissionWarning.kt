/*
 * Lazily builds the warning naming an adapter factory rejected after cleanup admission ran out.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory

internal class KLTunnelCleanupAdmissionWarning(
    private val factory: KLAdapterFactory,
) : () -> String {
    override fun invoke(): String =
        "Tunnel cleanup admission exhausted; rejecting adapter factory ${factory.name}"
}
