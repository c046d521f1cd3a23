/*
 * Lazily builds the warning for a failed pooled adapter creation, naming the factory and the
 * error's message.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory

internal class KLTunnelPooledAdapterFailedWarning(
    private val factory: KLAdapterFactory,
    private val error: Throwable,
) : () -> String {
    override fun invoke(): String =
        "Failed to create pooled adapter for ${factory.name}: ${error.message}"
}
