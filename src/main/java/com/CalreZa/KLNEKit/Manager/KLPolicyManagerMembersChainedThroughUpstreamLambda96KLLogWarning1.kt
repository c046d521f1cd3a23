/*
 * Builds a warning that a policy group member could not be chained through the named upstream and
 * is refused instead of dialled directly.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup

class KLPolicyManagerMembersChainedThroughUpstreamLambda96KLLogWarning1(
    private val policyGroup: KLPolicyGroup,
    private val source: KLPolicy,
    private val upstream: String,
) : () -> String {
    override fun invoke(): String {
        return "Policy group ${policyGroup.name}: member ${source.name} could not be chained through $upstream; it is refused rather than dialled directly"
    }
}
