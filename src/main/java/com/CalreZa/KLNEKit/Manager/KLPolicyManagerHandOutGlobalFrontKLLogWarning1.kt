/*
 * Builds a warning that global-underlying-proxy names no policy, so every proxy node is refused
 * instead of dialled directly.
 */
package com.CalreZa.KLNEKit.Manager

class KLPolicyManagerHandOutGlobalFrontKLLogWarning1(private val name: String) : () -> String {
    override fun invoke(): String {
        return "global-underlying-proxy=$name names no policy; every proxy node is refused rather than dialled directly"
    }
}
