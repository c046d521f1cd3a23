/*
 * Reports that DNS failed for a UDP host and that the direction of the final rule decides the
 * flow.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule

class ResolveAndWriteLambda59Lambda55InfoLog1(
    private val host: String,
    private val finalRule: KLRule,
) : () -> String {
    override fun invoke(): String {
        val finalDirection = finalRule.direction
        return "UDP DNS failed for $host; FINAL,$finalDirection,dns-failed takes the flow"
    }
}
