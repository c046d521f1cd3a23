/*
 * Returns the fixed trace text for a read from the proxy.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidWriteLambda158LogDeveloping2 : () -> String {

    override operator fun invoke(): String = "Read From Proxy"
}
