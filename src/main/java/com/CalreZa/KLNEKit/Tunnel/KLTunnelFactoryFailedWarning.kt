/*
 * Lazily builds the warning for a factory that failed before scheduling a callback; a null error
 * message prints as "null".
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory

internal class KLTunnelFactoryFailedWarning(
    private val factory: KLAdapterFactory,
    private val error: Throwable,
) : () -> String {
    override fun invoke(): String =
        "Adapter factory ${factory.name} failed before scheduling a callback: ${error.message}"
}
