/*
 * Builds a warning listing, comma-joined, the policies that global-underlying-proxy cannot apply
 * to because their transport cannot be chained.
 */
package com.CalreZa.KLNEKit.Manager

class KLPolicyManagerHandOutGlobalFrontKLLogWarning2(private val name: String, private val unchainable: List<*>) : () -> String {
    override fun invoke(): String {
        return "global-underlying-proxy=$name does not apply to ${unchainable.joinToString(", ")}: its transport cannot be carried by another policy"
    }
}
