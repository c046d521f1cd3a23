/*
 * Returns the fixed trace text for a write toward the adapter.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDidReadLambda153LogDeveloping1 : () -> String {

    override operator fun invoke(): String = "Write To Adapter"
}
