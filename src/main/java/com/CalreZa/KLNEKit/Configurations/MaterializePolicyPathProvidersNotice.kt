/*
 * Builds a notice, evaluated only when invoked, that a policy group's policy-path became a proxy
 * provider; both names are redacted to 64 characters.
 */
package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Manager.KLLogManager
import kotlin.jvm.internal.Ref

/** Policy-path materialization notices retain redacted group/provider identity. */
internal class MaterializePolicyPathProvidersNotice(
    private val group: KLPolicyGroup,
    private val providerName: Ref.ObjectRef<String>
) : () -> String {
    /**
     * The provider name is read from the ref at call time, so later assignments show up.
     */
    override fun invoke(): String =
        "Policy group ${KLLogManager.redactedString(group.name, 64)} policy-path materialized as proxy provider ${KLLogManager.redactedString(providerName.element, 64)}"
}
