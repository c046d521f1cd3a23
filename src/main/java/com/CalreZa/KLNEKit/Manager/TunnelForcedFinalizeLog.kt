/*
 * Fixed message that tunnel shutdown needed forced finalization after the drain timeout.
 */
package com.CalreZa.KLNEKit.Manager

class TunnelForcedFinalizeLog : () -> String {
    override fun invoke() = "Tunnel shutdown required forced finalization after drain timeout"
}
