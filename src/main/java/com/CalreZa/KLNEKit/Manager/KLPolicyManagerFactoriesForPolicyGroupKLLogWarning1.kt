/*
 * Builds a warning that a proxy provider, identified only by its name string, has no available
 * policy for the given policy group.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup

class KLPolicyManagerFactoriesForPolicyGroupKLLogWarning1(
    private val providerName: String,
    private val policyGroup: KLPolicyGroup,
) : () -> String {
    override fun invoke(): String {
        return "Proxy provider $providerName has no available policy for group ${policyGroup.name}"
    }
}
