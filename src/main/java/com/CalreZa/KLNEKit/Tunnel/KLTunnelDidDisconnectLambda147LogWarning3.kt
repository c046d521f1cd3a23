/*
 * Delegates to disconnectLine, producing the same text at warning level.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidDisconnectLambda147LogWarning3(
    private val disconnectLine: () -> String
) : () -> String {

    override operator fun invoke(): String = disconnectLine()
}
