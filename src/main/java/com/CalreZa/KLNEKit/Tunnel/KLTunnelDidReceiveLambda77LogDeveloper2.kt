/*
 * Returns the fixed trace text for keeping the session's original IP.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidReceiveLambda77LogDeveloper2 : () -> String {

    override operator fun invoke(): String = "[RESOLVE] Use origin IP"
}
