/*
 * Singleton function object that delegates to enumerateTailscaleLocalAddresses on each call,
 * without caching the result.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal object EnumerateTailscaleLocalAddresses : () -> List<String> {
    override fun invoke(): List<String> = enumerateTailscaleLocalAddresses()
}
