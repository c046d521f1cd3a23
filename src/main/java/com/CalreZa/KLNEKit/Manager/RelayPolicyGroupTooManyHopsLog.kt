/*
 * Builds, on invoke, a fail-closed message for a relay group. It reads only hops.size, while the
 * limit 8 is fixed text, so 9 hops read "has 9 hops, more than 8".
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup

internal class RelayPolicyGroupTooManyHopsLog(
    private val policyGroup: KLPolicyGroup,
    private val hops: List<*>,
) : () -> String {
    override fun invoke(): String =
        "Relay policy group (${policyGroup.name}) has ${hops.size} hops, " +
            "more than 8; references to it fail closed"
}
