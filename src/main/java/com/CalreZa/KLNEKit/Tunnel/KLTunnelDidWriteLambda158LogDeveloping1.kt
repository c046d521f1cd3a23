/*
 * Returns the fixed trace text for a read from the adapter.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidWriteLambda158LogDeveloping1 : () -> String {

    override operator fun invoke(): String = "Read From Adapter"
}
