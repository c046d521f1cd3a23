/*
 * Returns the fixed trace text for a write toward the proxy.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidReadLambda153LogDeveloping2 : () -> String {

    override operator fun invoke(): String = "Write To Proxy"
}
