package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

/**
 * The policy name is the only field this reads from the policy.
 */
class KLPolicyManagerBuildFactoryKLLogWarning5(private val policy: KLPolicy) : () -> String {
    override fun invoke(): String {
        return "Trojan policy ${policy.name} has no tls=true; it connects without TLS"
    }
}
