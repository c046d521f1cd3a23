/*
 * Builds, on invoke, a message that the group's type parses but has no runtime support, reading
 * policyGroup.type only then.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup

internal class PolicyGroupTypeUnsupportedLog(
    private val policyGroup: KLPolicyGroup,
) : () -> String {
    override fun invoke(): String =
        "Policy group type ${policyGroup.type} is parsed but not supported by Kotlin runtime"
}
