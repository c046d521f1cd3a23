/*
 * Builds a policy parse failure message on invocation, with the reason followed by a period and
 * the policy name.
 */
package com.CalreZa.KLNEKit.Configurations

class RequireUsableTransportOptionsWarning(private val reason: String, private val policy: KLPolicy) : () -> String {
    override fun invoke(): String = "Policy parser fail: $reason. Policy: ${policy.name}"
}
