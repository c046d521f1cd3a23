/*
 * Tries the native provider first and, only on SystemError, creates a fallback provider and
 * repeats the ping with it; timeouts and unreachable results are returned as they are.
 */
package com.CalreZa.KLNEKit.Network.Ping

internal class KLNativeFirstICMPPingProvider(
    private val nativeProvider: KLICMPPingProvider,
    private val fallbackProviderFactory: () -> KLICMPPingProvider,
) : KLICMPPingProvider {
    override fun ping(host: String, timeout: Int): KLPingResult {
        val result = nativeProvider.ping(host, timeout)
        if (result.type != KLPingResultType.SystemError) {
            return result
        }
        return fallbackProviderFactory.invoke().ping(host, timeout)
    }
}
