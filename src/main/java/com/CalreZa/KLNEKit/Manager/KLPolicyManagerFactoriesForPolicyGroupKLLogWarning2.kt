/*
 * Builds a warning that a policy group's filter matched none of a provider's nodes.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup

class KLPolicyManagerFactoriesForPolicyGroupKLLogWarning2(
    private val policyGroup: KLPolicyGroup,
    private val providerName: String,
    private val providerPolicies: List<*>,
) : () -> String {
    override fun invoke(): String {
        // The node count is providerPolicies.size, so a provider with 12 entries reads "12 nodes".
        return "Policy group ${policyGroup.name} filter matched none of provider $providerName's " +
            "${providerPolicies.size} nodes"
    }
}
