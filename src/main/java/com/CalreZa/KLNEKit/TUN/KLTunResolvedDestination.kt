/*
 * Carries a resolved TUN destination: host, optional address, and where it came from.
 */
package com.CalreZa.KLNEKit.TUN

data class KLTunResolvedDestination(
    val host: String,
    val ipAddress: String?,
    val source: KLTunDestinationSource,
) {
    val oriIsIP: Boolean
        get() = source == KLTunDestinationSource.DirectIp || source == KLTunDestinationSource.Reserved
}
