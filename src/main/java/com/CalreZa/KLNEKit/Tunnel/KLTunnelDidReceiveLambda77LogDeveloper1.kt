/*
 * Returns the fixed trace text for skipping resolution in all-proxy mode.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidReceiveLambda77LogDeveloper1 : () -> String {

    override operator fun invoke(): String = "[RESOLVE] Not resolve due to all proxy mode"
}
