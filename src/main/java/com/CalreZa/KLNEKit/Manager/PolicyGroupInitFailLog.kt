/*
 * Formats an init-failure message for a policy group, reading its name only when invoked.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup

internal class PolicyGroupInitFailLog(
    private val policyGroup: KLPolicyGroup,
) : () -> String {
    override fun invoke(): String = "Policy group (" + policyGroup.name + ") init fail"
}
