/*
 * Delegates to forceCloseLine, so its text is built only when invoked.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidDisconnectLambda147LogDeveloper1(
    private val forceCloseLine: () -> String
) : () -> String {

    override operator fun invoke(): String = forceCloseLine()
}
