/*
 * Delegates to disconnectLine and builds the text only when this is invoked.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidDisconnectLambda147LogDeveloper2(
    private val disconnectLine: () -> String
) : () -> String {

    override operator fun invoke(): String = disconnectLine()
}
