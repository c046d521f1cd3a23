/*
 * Returns the fixed trace text for skipping resolution because of a proxy rule.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidReceiveLambda77LogDeveloper3 : () -> String {

    override operator fun invoke(): String = "[RESOLVE] Not resolve due to proxy rule"
}
