/*
 * Builds, on invoke, a warning that a policy's underlying-proxy target is not registered yet,
 * reading policy.tranOptions.underlyingProxy only then.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

internal class UnderlyingProxyUpstreamPendingLog(
    private val policy: KLPolicy,
) : () -> String {
    override fun invoke(): String =
        "Policy ${policy.name} sets underlying-proxy=${policy.tranOptions.underlyingProxy}, " +
            "but the upstream target is not registered yet. " +
            "The final chain resolver will fail closed if it remains unresolved."
}
