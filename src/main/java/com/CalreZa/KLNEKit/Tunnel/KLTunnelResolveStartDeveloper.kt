/*
 * Returns the fixed developer line marking the start of resolution.
 */
package com.CalreZa.KLNEKit.Tunnel

internal class KLTunnelResolveStartDeveloper : () -> String {
    override fun invoke(): String = "[RESOLVE] Start"
}
