package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import functions.Thunk

/**
 * Logs the group name only; the cause of the failure is not passed in.
 */
internal class PolicyGroupInitFailLog(
    private val policyGroup: KLPolicyGroup,
) : Thunk<String> {
    override fun invoke(): String = "Policy group (" + policyGroup.name + ") init fail"
}
