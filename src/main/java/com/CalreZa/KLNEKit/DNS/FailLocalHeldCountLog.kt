/*
 * Lazily reports how many held upstream addresses answered, with cacheHit fixed at 0.
 */
package com.CalreZa.KLNEKit.DNS

private class FailLocalHeldCountLog(private val heldIPs: List<*>) : () -> String {
    override fun invoke() = "DNS result source=upstream-held cacheHit=0 count=${heldIPs.size}"
}
