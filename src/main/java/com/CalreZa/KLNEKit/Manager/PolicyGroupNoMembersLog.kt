/*
 * Builds, on invoke, a message that the named policy group is empty and that references to it fail
 * closed.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup

internal class PolicyGroupNoMembersLog(
    private val policyGroup: KLPolicyGroup,
) : () -> String {
    override fun invoke(): String =
        "Policy group (${policyGroup.name}) has no members; references to it fail closed"
}
