/*
 * Delegates to forceCloseLine, producing the same text at warning level.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidDisconnectLambda147LogWarning1(
    private val forceCloseLine: () -> String
) : () -> String {

    override operator fun invoke(): String = forceCloseLine()
}
